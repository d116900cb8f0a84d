package net.minecraft.world.level.biome;

/** Stand-in for Minecraft's {@code Biome}: a biome, with nothing in it. */
public class Biome {
}
