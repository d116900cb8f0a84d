package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.biome.Climate;

/** Stand-in for Minecraft's {@code RandomState}: world-generation noise (none here). */
public class RandomState {
    private final Climate.Sampler sampler = new Climate.Sampler();

    public Climate.Sampler sampler() { return sampler; }
}
