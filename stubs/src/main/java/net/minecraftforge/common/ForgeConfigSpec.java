package net.minecraftforge.common;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraftforge.fml.config.IConfigSpec;

/**
 * Stand-in for Forge's {@code ForgeConfigSpec}: a builder of values that start at their default
 * and can be set and read, each under its dotted path. {@link #load} reads a config file's
 * {@code [section]} and {@code key = value} lines into them; nothing is written.
 */
public class ForgeConfigSpec implements IConfigSpec<ForgeConfigSpec> {
    private final Map<String, ConfigValue<?>> values;

    private ForgeConfigSpec(Map<String, ConfigValue<?>> values) { this.values = values; }

    /**
     * Reads the file, if there is one, as Forge does when the config loads: a value that parses and
     * is in range replaces the default, any other keeps it. Returns the number of values read.
     */
    public int load(Path file) {
        if (!Files.isRegularFile(file)) return 0;
        List<String> lines;
        try {
            lines = Files.readAllLines(file);
        } catch (IOException e) {
            return 0;
        }
        String section = "";
        int read = 0;
        for (String raw : lines) {
            String line = raw.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.startsWith("[") && line.endsWith("]")) {
                section = line.substring(1, line.length() - 1).strip() + ".";
                continue;
            }
            int eq = line.indexOf('=');
            if (eq < 0) continue;
            ConfigValue<?> v = values.get(section + line.substring(0, eq).strip());
            if (v != null && v.read(line.substring(eq + 1).strip())) read++;
        }
        return read;
    }

    public static class Builder {
        private final List<String> path = new ArrayList<>();
        private final Map<String, ConfigValue<?>> values = new LinkedHashMap<>();

        public Builder comment(String... comment) { return this; }
        public Builder push(String name) { path.add(name); return this; }
        public Builder pop() { path.remove(path.size() - 1); return this; }

        private <V extends ConfigValue<?>> V add(String name, V value) {
            values.put(path.isEmpty() ? name : String.join(".", path) + "." + name, value);
            return value;
        }
        public BooleanValue define(String name, boolean defaultValue) { return add(name, new BooleanValue(defaultValue)); }
        public IntValue defineInRange(String name, int defaultValue, int min, int max) { return add(name, new IntValue(defaultValue, min, max)); }
        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) { return add(name, new DoubleValue(defaultValue, min, max)); }
        public ForgeConfigSpec build() { return new ForgeConfigSpec(new LinkedHashMap<>(values)); }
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

        /** Sets the value from a file's text; false (value kept) when it doesn't parse or fit. */
        boolean read(String text) { return false; }

        boolean read(String text, Function<String, T> parse, Predicate<T> fits) {
            try {
                T parsed = parse.apply(text);
                if (!fits.test(parsed)) return false;
                value = parsed;
                return true;
            } catch (RuntimeException e) {
                return false;
            }
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(boolean defaultValue) { super(defaultValue); }

        @Override boolean read(String text) {
            return read(text, t -> switch (t) { case "true" -> true; case "false" -> false; default -> throw new IllegalArgumentException(t); }, v -> true);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        private final int min, max;

        IntValue(int defaultValue, int min, int max) { super(defaultValue); this.min = min; this.max = max; }

        @Override boolean read(String text) { return read(text, Integer::valueOf, v -> v >= min && v <= max); }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        private final double min, max;

        DoubleValue(double defaultValue, double min, double max) { super(defaultValue); this.min = min; this.max = max; }

        @Override boolean read(String text) { return read(text, Double::valueOf, v -> v >= min && v <= max); }
    }
}
