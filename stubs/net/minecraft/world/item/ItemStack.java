// Stand-in for Minecraft's ItemStack: one item, or EMPTY.
package net.minecraft.world.item;

public class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null);

    private final Item item;

    public ItemStack(Item item) {
        this.item = item;
    }

    /**
     * EMPTY gives null here; Minecraft gives air.
     */
    public Item getItem() {
        return item;
    }

    public boolean isEmpty() {
        return item == null;
    }
}
