package net.minecraft.world.level.chunk;

import it.unimi.dsi.fastutil.longs.LongSet;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/** Stand-in for Minecraft's {@code LevelChunk}: a view of one 16x16 column of a level (no structures are generated). */
public class LevelChunk {
    private final Level level;
    private final ChunkPos pos;

    public LevelChunk(Level level, ChunkPos pos) { this.level = level; this.pos = pos; }

    public ChunkPos getPos() { return pos; }
    public Map<BlockPos, BlockEntity> getBlockEntities() { return level.blockEntitiesIn(pos); }
    /**
     * Both structure maps are always empty here; Minecraft's LevelChunk returns the references and
     * starts recorded for the chunk.
     */
    public Map<Structure, LongSet> getAllReferences() { return Map.of(); }
    public Map<Structure, StructureStart> getAllStarts() { return Map.of(); }
}
