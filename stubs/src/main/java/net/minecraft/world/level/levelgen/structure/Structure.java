package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.HolderSet;
import net.minecraft.world.level.biome.Biome;

/** Stand-in for Minecraft's {@code Structure}: a structure kind and the biomes it may be in. */
public class Structure {
    private final HolderSet<Biome> biomes;

    public Structure(HolderSet<Biome> biomes) { this.biomes = biomes; }

    public HolderSet<Biome> biomes() { return biomes; }
}
