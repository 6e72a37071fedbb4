// Stand-in for NeoForge's FML ModConfig: only the config type that the mod registers.
package net.neoforged.fml.config;

public class ModConfig {
    public enum Type { COMMON }
}
