package net.minecraft.core.component;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.nbt.Tag;

/**
 * Stand-in for Minecraft's {@code DataComponentType}: the key of one kind of item data. It
 * may carry a pair of functions that write its value to NBT and read it back (used when a
 * stack is saved); types without them are not saved.
 */
public final class DataComponentType<T> {
    private static final Map<String, DataComponentType<?>> BY_NAME = new ConcurrentHashMap<>();
    private final String name;
    private final Function<T, Tag> save;
    private final Function<Tag, T> load;

    public DataComponentType(String name, Function<T, Tag> save, Function<Tag, T> load) {
        this.name = name;
        this.save = save;
        this.load = load;
        BY_NAME.put(name, this);
    }

    /** The type created under this name, or null. */
    public static DataComponentType<?> byName(String name) { return BY_NAME.get(name); }

    public String name() { return name; }

    public boolean isTransient() { return save == null; }

    public Tag save(Object value) {
        @SuppressWarnings("unchecked") T t = (T) value;
        return save.apply(t);
    }

    public T load(Tag tag) { return load.apply(tag); }

    @Override public String toString() { return name; }
}
