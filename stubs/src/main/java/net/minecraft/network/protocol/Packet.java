package net.minecraft.network.protocol;

/** Stand-in for Minecraft's {@code Packet}: a message to the other side (here a plain record, never encoded). */
public interface Packet<T> {
}
