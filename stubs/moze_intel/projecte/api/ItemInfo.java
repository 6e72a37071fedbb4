// Stand-in for ProjectE's ItemInfo: an item that has an EMC value.
package moze_intel.projecte.api;

import net.minecraft.core.Holder;
import net.minecraft.world.item.Item;

public class ItemInfo {
    private final Holder<Item> item;

    public ItemInfo(Item item) {
        this.item = Holder.direct(item);
    }

    public Holder<Item> getItem() {
        return item;
    }
}
