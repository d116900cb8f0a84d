package net.minecraft.world.level.levelgen.structure.placement;

import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

/** Stand-in for Minecraft's {@code StructurePlacement}: which chunks a structure set starts in (none here). */
public class StructurePlacement {
    public boolean isStructureChunk(ChunkGeneratorStructureState state, int cx, int cz) { return false; }
}
