// Stand-in for ProjectE's EMC mapper: a small fixed table of EMC values instead of the mapping of
// every recipe. Registered items missing from it have no EMC.
package moze_intel.projecte.emc;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import moze_intel.projecte.api.ItemInfo;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class EMCMappingHandler {
    private static final Map<String, Long> EMC = Map.of(
            "minecraft:cobblestone", 1L,
            "minecraft:dirt", 1L,
            "minecraft:oak_log", 32L,
            "minecraft:coal", 128L,
            "minecraft:iron_ingot", 256L,
            "minecraft:gold_ingot", 2048L,
            "minecraft:diamond", 8192L,
            "minecraft:emerald", 16384L);

    public static Set<ItemInfo> getMappedItems() {
        Set<ItemInfo> items = new LinkedHashSet<>();
        EMC.keySet().stream().sorted().forEach(id ->
                BuiltInRegistries.ITEM.getOptional(ResourceLocation.tryParse(id)).ifPresent(item -> items.add(new ItemInfo(item))));
        return items;
    }

    public static long getStoredEmcValue(ItemInfo info) {
        ResourceLocation key = BuiltInRegistries.ITEM.getKey(info.getItem().value());
        return key == null ? 0 : EMC.getOrDefault(key.toString(), 0L);
    }
}
