package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.List;
import java.util.Locale;

/** Stand-in for Minecraft's {@code EnumProperty}: some or all constants of an enum, named in lower case. */
public class EnumProperty<T extends Enum<T>> extends Property<T> {
    private final List<T> values;

    protected EnumProperty(String name, Class<T> clazz, List<T> values) { super(name, clazz); this.values = List.copyOf(values); }

    public static <T extends Enum<T>> EnumProperty<T> create(String name, Class<T> clazz) {
        return new EnumProperty<>(name, clazz, List.of(clazz.getEnumConstants()));
    }
    @SafeVarargs
    public static <T extends Enum<T>> EnumProperty<T> create(String name, Class<T> clazz, T... values) {
        return new EnumProperty<>(name, clazz, List.of(values));
    }
    @Override public Collection<T> getPossibleValues() { return values; }
    /**
     * Lower-cases the constant name here; Minecraft's EnumProperty returns each constant's
     * getSerializedName instead.
     */
    @Override public String getName(T value) { return value.name().toLowerCase(Locale.ROOT); }
}
