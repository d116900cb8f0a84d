package net.minecraft.world.level.chunk;

/** Stand-in for Minecraft's {@code ChunkGeneratorStructureState}: where structures would be placed (none are). */
public class ChunkGeneratorStructureState {
}
