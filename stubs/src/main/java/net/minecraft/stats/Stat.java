package net.minecraft.stats;

/** Stand-in for Minecraft's {@code Stat}: a statistic of a type for one value. */
public class Stat<T> {
    private final StatType<T> type;
    private final T value;

    protected Stat(StatType<T> type, T value) {
        this.type = type;
        this.value = value;
    }

    public StatType<T> getType() { return type; }
    public T getValue() { return value; }

    @Override public String toString() { return type + ":" + value; }
}
