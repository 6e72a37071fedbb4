// Stand-in for NeoForge's ICapabilityProvider: makes a capability for an object and a context.
package net.neoforged.neoforge.capabilities;

import org.jetbrains.annotations.Nullable;

@FunctionalInterface
public interface ICapabilityProvider<O, C, T> {
    @Nullable T getCapability(O object, @Nullable C context);
}
