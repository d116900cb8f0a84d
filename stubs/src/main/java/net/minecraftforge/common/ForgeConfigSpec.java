package net.minecraftforge.common;

import java.util.function.Supplier;

import net.minecraftforge.fml.config.IConfigSpec;

/**
 * Stand-in for Forge's {@code ForgeConfigSpec}: a builder of values that start at their default
 * and can be set and read. Nothing is written to or read from a file.
 */
public class ForgeConfigSpec implements IConfigSpec<ForgeConfigSpec> {
    private ForgeConfigSpec() {}

    public static class Builder {
        public Builder comment(String... comment) { return this; }
        public Builder push(String name) { return this; }
        public Builder pop() { return this; }

        public BooleanValue define(String name, boolean defaultValue) { return new BooleanValue(defaultValue); }
        public IntValue defineInRange(String name, int defaultValue, int min, int max) { return new IntValue(defaultValue); }
        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) { return new DoubleValue(defaultValue); }
        public ForgeConfigSpec build() { return new ForgeConfigSpec(); }
    }

    /** A value held in memory: its default until set. */
    public static class ConfigValue<T> implements Supplier<T> {
        private final T defaultValue;
        private T value;

        ConfigValue(T defaultValue) {
            this.defaultValue = defaultValue;
            this.value = defaultValue;
        }

        @Override public T get() { return value; }
        public T getDefault() { return defaultValue; }
        public void set(T value) { this.value = value; }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(boolean defaultValue) { super(defaultValue); }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(int defaultValue) { super(defaultValue); }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(double defaultValue) { super(defaultValue); }
    }
}
