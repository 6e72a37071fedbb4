// Stand-in for ProjectE's IEMCProxy: answers from the EMC table of EMCMappingHandler; an item sells
// for its full value.
package moze_intel.projecte.api.proxy;

import moze_intel.projecte.api.ItemInfo;
import moze_intel.projecte.emc.EMCMappingHandler;

import net.minecraft.world.item.ItemStack;

public interface IEMCProxy {
    IEMCProxy INSTANCE = new IEMCProxy() { };

    default long getValue(ItemStack stack) {
        return stack.isEmpty() ? 0 : EMCMappingHandler.getStoredEmcValue(new ItemInfo(stack.getItem()));
    }

    default boolean hasValue(ItemStack stack) {
        return getValue(stack) > 0;
    }

    default long getSellValue(ItemStack stack) {
        return getValue(stack);
    }
}
