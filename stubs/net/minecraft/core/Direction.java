// Stand-in for Minecraft's Direction, the side a capability is asked from (only its type is used).
package net.minecraft.core;

/**
 * No sides here, unlike Minecraft's six.
 */
public enum Direction {
}
