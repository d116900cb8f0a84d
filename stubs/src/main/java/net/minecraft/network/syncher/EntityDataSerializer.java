package net.minecraft.network.syncher;

/** Stand-in for Minecraft's {@code EntityDataSerializer}: a marker for the value type (no wire format). */
public interface EntityDataSerializer<T> {
    static <T> EntityDataSerializer<T> simple() { return new EntityDataSerializer<>() {}; }
}
