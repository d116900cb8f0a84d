package net.minecraft.world.level.biome;

/** Stand-in for Minecraft's {@code Climate}: only the sampler type. */
public class Climate {
    /** Samples climate noise (nothing to sample here). */
    public static class Sampler {}
}
