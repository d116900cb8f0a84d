package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;

/** Stand-in for Minecraft's {@code BiomeSource}: every place has the one plain biome. */
public class BiomeSource {
    private static final Holder<Biome> PLAIN = Holder.direct(new Biome());

    public Holder<Biome> getNoiseBiome(int qx, int qy, int qz, Climate.Sampler sampler) { return PLAIN; }
}
