package net.minecraft.core;

/** Stand-in for Minecraft's {@code QuartPos}: biome (4-block) coordinates. */
public final class QuartPos {
    private QuartPos() {}

    public static int fromBlock(int block) { return block >> 2; }
}
