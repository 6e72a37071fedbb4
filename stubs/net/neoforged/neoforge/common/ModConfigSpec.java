// Stand-in for NeoForge's ModConfigSpec: values live in memory, start at their defaults, and a
// ranged value stays within its range. No config file is read or written.
package net.neoforged.neoforge.common;

import java.util.function.Function;

import org.apache.commons.lang3.tuple.Pair;

public class ModConfigSpec {

    public static class Builder {
        public <T> Pair<T, ModConfigSpec> configure(Function<Builder, T> consumer) {
            T config = consumer.apply(this);
            return Pair.of(config, new ModConfigSpec());
        }

        public Builder push(String path) { return this; }

        public Builder pop() { return this; }

        public Builder comment(String comment) { return this; }

        public BooleanValue define(String path, boolean defaultValue) {
            return new BooleanValue(defaultValue);
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return new DoubleValue(defaultValue, min, max);
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return new IntValue(defaultValue, min, max);
        }
    }

    public static class ConfigValue<T extends Comparable<T>> {
        private final T min;
        private final T max;
        private T value;

        ConfigValue(T defaultValue, T min, T max) {
            this.min = min;
            this.max = max;
            set(defaultValue);
        }

        /**
         * Gives the default before any load, where NeoForge throws because no config is loaded
         * yet.
         */
        public T get() { return value; }

        public void set(T newValue) {
            // Clamps here; NeoForge's set stores the value as given and corrects ranges when the
            // file loads.
            if (min != null && newValue.compareTo(min) < 0) newValue = min;
            if (max != null && newValue.compareTo(max) > 0) newValue = max;
            value = newValue;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(boolean defaultValue) { super(defaultValue, null, null); }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(double defaultValue, double min, double max) { super(defaultValue, min, max); }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(int defaultValue, int min, int max) { super(defaultValue, min, max); }
    }
}
