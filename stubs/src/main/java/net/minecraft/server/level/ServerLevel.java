package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.storage.DimensionDataStorage;

/**
 * Stand-in for Minecraft's {@code ServerLevel}: the server side of a level. {@link #tick} advances
 * the clocks, runs the block ticks that are due and ticks every live entity. Villages are not
 * generated: the host marks where one stands with {@link #markVillage}.
 */
public class ServerLevel extends Level implements ServerLevelAccessor {
    private final MinecraftServer server;
    private final long seed;
    private final ServerChunkCache chunkSource = new ServerChunkCache();
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();
    private final List<ScheduledTick> blockTicks = new ArrayList<>();
    private final Set<Long> villageChunks = new HashSet<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, long seed) {
        super(dimension, false);
        this.server = server;
        this.seed = seed;
    }

    @Override public MinecraftServer getServer() { return server; }
    @Override public ServerLevel getLevel() { return this; }
    public long getSeed() { return seed; }
    public DimensionDataStorage getDataStorage() { return dataStorage; }
    @Override public ServerChunkCache getChunkSource() { return chunkSource; }

    @Override public List<ServerPlayer> players() { return getPlayersOf(ServerPlayer.class); }
    public Entity getEntity(UUID id) {
        for (Entity e : liveEntities()) if (e.getUUID().equals(id)) return e;
        return null;
    }
    public Iterable<Entity> getAllEntities() { return liveEntities(); }

    /** Particles are not drawn: nobody is sent any. */
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
                                                         double dx, double dy, double dz, double speed) { return 0; }
    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer to, T particle, boolean force, double x, double y, double z,
                                                             int count, double dx, double dy, double dz, double speed) { return false; }

    @Override public void scheduleTick(BlockPos pos, Block block, int delay) {
        blockTicks.add(new ScheduledTick(pos.immutable(), block, getGameTime() + delay));
    }

    /** One game tick: clocks, due block ticks (if the block is still there), then each live entity. */
    public void tick() {
        tickTime();
        List<ScheduledTick> due = new ArrayList<>();
        for (Iterator<ScheduledTick> it = blockTicks.iterator(); it.hasNext(); ) {
            ScheduledTick t = it.next();
            if (t.at <= getGameTime()) { due.add(t); it.remove(); }
        }
        for (ScheduledTick t : due) {
            BlockState state = getBlockState(t.pos);
            if (state.is(t.block)) state.tick(this, t.pos, random);
        }
        // The project's EntityTickMixin redirects each entity tick to Bridge.tickEntity; the
        // stand-in cannot weave it, so it calls the same hook here.
        for (Entity e : liveEntities()) if (!e.isRemoved()) jp.valrotix.nf.shim.Bridge.tickEntity(e);
    }

    /** Marks the chunk column around the position as part of a village (host plumbing). */
    public void markVillage(BlockPos pos) { villageChunks.add(ChunkPos.asLong(pos)); }
    public boolean isVillage(BlockPos pos) { return villageChunks.contains(ChunkPos.asLong(pos)); }
    /** The centre of the nearest marked village chunk within the radius (in chunks), for village tags; null otherwise. */
    public BlockPos findNearestMapStructure(TagKey<Structure> tag, BlockPos from, int radius, boolean skipKnown) {
        if (!tag.location().getPath().contains("village")) return null;
        BlockPos best = null;
        double bestSq = Math.pow(radius * 16.0, 2);
        for (long c : villageChunks) {
            BlockPos p = new BlockPos(((int) c << 4) + 8, from.getY(), ((int) (c >> 32) << 4) + 8);
            double d = p.distSqr(from);
            if (d <= bestSq) { bestSq = d; best = p; }
        }
        return best;
    }

    private record ScheduledTick(BlockPos pos, Block block, long at) {}
}
