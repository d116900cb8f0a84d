package net.minecraft.world.level.chunk;

/** Stand-in for Minecraft's {@code ChunkSource}: every chunk is there (levels keep their blocks themselves). */
public class ChunkSource {
}
