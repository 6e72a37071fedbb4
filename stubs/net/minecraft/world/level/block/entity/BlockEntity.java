// Stand-in for Minecraft's BlockEntity: a placed block's entity, knowing its type.
package net.minecraft.world.level.block.entity;

public class BlockEntity {
    private final BlockEntityType<?> type;

    public BlockEntity(BlockEntityType<?> type) {
        this.type = type;
    }

    public BlockEntityType<?> getType() {
        return type;
    }
}
