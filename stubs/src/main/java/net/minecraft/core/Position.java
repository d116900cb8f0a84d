package net.minecraft.core;

/** Stand-in for Minecraft's {@code Position}: a point in double coordinates. */
public interface Position {
    double x();
    double y();
    double z();
}
