// Stand-in for Minecraft's BuiltInRegistries: a short fixed list of items, with the bank's money.
package net.minecraft.core.registries;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.world.item.Item;

public class BuiltInRegistries {
    /**
     * Holds only these ids, with no minecraft:air; banksystem:money comes from the bank mod in the
     * real game.
     */
    public static final Registry<Item> ITEM = new Registry<>(items(
            "minecraft:cobblestone", "minecraft:dirt", "minecraft:coal", "minecraft:oak_log",
            "minecraft:iron_ingot", "minecraft:gold_ingot", "minecraft:diamond", "minecraft:emerald",
            "minecraft:bedrock", "minecraft:barrier", "minecraft:command_block", "minecraft:spawner",
            "banksystem:money"));

    private static Map<String, Item> items(String... ids) {
        Map<String, Item> items = new LinkedHashMap<>();
        for (String id : ids) items.put(id, new Item());
        return items;
    }
}
