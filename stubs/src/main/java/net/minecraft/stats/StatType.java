package net.minecraft.stats;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for Minecraft's {@code StatType}: a family of statistics, one per value. */
public class StatType<T> {
    private final String name;
    private final Map<T, Stat<T>> map = new ConcurrentHashMap<>();

    public StatType(String name) { this.name = name; }

    /** The one statistic of this type for the value. */
    public Stat<T> get(T value) { return map.computeIfAbsent(value, v -> new Stat<>(this, v)); }

    public boolean contains(T value) { return map.containsKey(value); }

    @Override public String toString() { return name; }
}
