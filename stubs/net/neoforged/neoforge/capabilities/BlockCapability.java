// Stand-in for NeoForge's BlockCapability: keeps the providers registered per block entity type and
// answers a lookup for a block entity, as the game does when a computer looks for a peripheral.
package net.neoforged.neoforge.capabilities;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

import org.jetbrains.annotations.Nullable;

public class BlockCapability<T, C> {
    private final Map<BlockEntityType<?>, ICapabilityProvider<?, C, T>> providers = new HashMap<>();

    <BE extends BlockEntity> void register(BlockEntityType<BE> type, ICapabilityProvider<? super BE, C, T> provider) {
        // Replaces any earlier provider; NeoForge keeps all and tries each.
        providers.put(type, provider);
    }

    @SuppressWarnings("unchecked")
    public @Nullable T getCapability(BlockEntity blockEntity, @Nullable C context) {
        ICapabilityProvider<BlockEntity, C, T> provider =
                (ICapabilityProvider<BlockEntity, C, T>) providers.get(blockEntity.getType());
        return provider == null ? null : provider.getCapability(blockEntity, context);
    }
}
