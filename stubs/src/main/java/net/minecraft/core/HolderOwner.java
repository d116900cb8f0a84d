package net.minecraft.core;

/** Stand-in for Minecraft's {@code HolderOwner}: what a holder belongs to; a holder serializes only in its own. */
public interface HolderOwner<T> {
    default boolean canSerializeIn(HolderOwner<T> owner) { return owner == this; }
}
