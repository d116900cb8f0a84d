package net.minecraft.network.syncher;

/** Stand-in for Minecraft's {@code EntityDataAccessor}: an id and its serializer. */
public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer) {
    public int getId() { return id; }
}
