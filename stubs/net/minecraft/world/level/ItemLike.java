// Stand-in for Minecraft's ItemLike (only its name is used).
package net.minecraft.world.level;

public interface ItemLike {
}
