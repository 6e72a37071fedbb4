// Stand-in for Minecraft's registries: a fixed map of ids to entries.
package net.minecraft.core;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public class Registry<T> {
    private final Map<ResourceLocation, T> entries = new HashMap<>();
    private final Map<T, ResourceLocation> keys = new HashMap<>();

    public Registry(Map<String, T> entries) {
        entries.forEach((id, value) -> {
            ResourceLocation key = ResourceLocation.tryParse(id);
            this.entries.put(key, value);
            this.keys.put(value, key);
        });
    }

    /**
     * A value that was never registered gives null here, while Minecraft's item registry gives its
     * default key, minecraft:air.
     */
    public ResourceLocation getKey(T value) {
        return keys.get(value);
    }

    public Optional<T> getOptional(ResourceLocation key) {
        return Optional.ofNullable(entries.get(key));
    }

    public boolean containsKey(ResourceLocation key) {
        return entries.containsKey(key);
    }
}
