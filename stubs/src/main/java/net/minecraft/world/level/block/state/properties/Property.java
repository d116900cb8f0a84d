package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.Optional;

/** Stand-in for Minecraft's {@code Property}: a named block-state property and its possible values. */
public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> clazz;

    /**
     * Equality is identity here; Minecraft's Property compares name and value class.
     */
    protected Property(String name, Class<T> clazz) { this.name = name; this.clazz = clazz; }

    public String getName() { return name; }
    public Class<T> getValueClass() { return clazz; }
    public abstract Collection<T> getPossibleValues();
    public String getName(T value) { return value.toString(); }
    public Optional<T> getValue(String text) {
        return getPossibleValues().stream().filter(v -> getName(v).equals(text)).findFirst();
    }

    @Override public String toString() { return getClass().getSimpleName() + "{name=" + name + ", values=" + getPossibleValues() + "}"; }
}
