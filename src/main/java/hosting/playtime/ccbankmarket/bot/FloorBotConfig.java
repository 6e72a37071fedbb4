/*
 * Declares the NeoForge config section that FloorBot.syncFromConfig reads and FloorBot's setters
 * write back to. The static block runs the builder once, producing CONFIG, which holds the value
 * handles, and SPEC, the spec they belong to; the constructor defines each key with its default
 * and, for numbers, an allowed range.
 */
package hosting.playtime.ccbankmarket.bot;

import net.neoforged.neoforge.common.ModConfigSpec;

import org.apache.commons.lang3.tuple.Pair;

public class FloorBotConfig {
    public static final ModConfigSpec SPEC;
    public static final FloorBotConfig CONFIG;

    static {
        // configure passes the builder to the private constructor and returns the new instance
        // paired with the built spec.
        final Pair<FloorBotConfig, ModConfigSpec> pair = new ModConfigSpec.Builder().configure(FloorBotConfig::new);
        CONFIG = pair.getLeft();
        SPEC = pair.getRight();
    }

    public final ModConfigSpec.BooleanValue enabled;
    public final ModConfigSpec.DoubleValue floorPercentage;
    public final ModConfigSpec.DoubleValue ceilingPercentage;
    public final ModConfigSpec.BooleanValue autoSell;
    public final ModConfigSpec.IntValue maxOrderAmount;
    public final ModConfigSpec.IntValue updateIntervalSeconds;

    private FloorBotConfig(ModConfigSpec.Builder builder) {
        // push and pop place every key defined between them inside a floorbot section.
        builder.push("floorbot");
        
        enabled = builder
                .comment("Enable FloorBot (auto market maker)")
                .define("enabled", true);
        
        floorPercentage = builder
                .comment("Buy price as percentage of EMC (0.10 = 10%)")
                .defineInRange("floorPercentage", 0.10, 0.01, 1.0);
        
        ceilingPercentage = builder
                .comment("Sell price as percentage of EMC (1.0 = 100%)")
                .defineInRange("ceilingPercentage", 1.0, 0.01, 10.0);
        
        autoSell = builder
                .comment("Auto-sell bought items at ceiling price")
                .define("autoSell", true);
        
        maxOrderAmount = builder
                .comment("Max items per order")
                .defineInRange("maxOrderAmount", 1000, 1, 100000);
        
        updateIntervalSeconds = builder
                .comment("Seconds between order updates")
                .defineInRange("updateIntervalSeconds", 30, 5, 300);
        
        builder.pop();
    }
}
