// Stand-in for Minecraft's Item: an entry of BuiltInRegistries.ITEM.
package net.minecraft.world.item;

import net.minecraft.world.level.ItemLike;

public class Item implements ItemLike {
}
