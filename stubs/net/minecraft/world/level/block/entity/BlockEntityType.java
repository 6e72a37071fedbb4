// Stand-in for Minecraft's BlockEntityType: creates the entities of its type when a block is placed.
package net.minecraft.world.level.block.entity;

import java.util.function.Function;

public class BlockEntityType<T extends BlockEntity> {
    private final Function<BlockEntityType<T>, T> factory;

    public BlockEntityType(Function<BlockEntityType<T>, T> factory) {
        this.factory = factory;
    }

    public T create() {
        return factory.apply(this);
    }
}
