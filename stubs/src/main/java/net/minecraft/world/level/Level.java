package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.level.ExplosionEvent;

/**
 * Stand-in for Minecraft's {@code Level}: a world whose blocks are a map from position to state
 * (air where unset) and whose entities are a list of live entities. Sounds and particles do
 * nothing to the world, an explosion only breaks blocks; there is no lighting, physics or generation.
 */
public abstract class Level implements LevelAccessor, LevelHeightAccessor {
    public static final ResourceKey<Level> OVERWORLD = dim("overworld"), NETHER = dim("the_nether"), END = dim("the_end");
    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    private final ServerLevelData levelData = new ServerLevelData();
    private final GameRules gameRules = new GameRules();
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private final ChunkSource chunkSource = new ChunkSource();
    private Difficulty difficulty = Difficulty.NORMAL;
    private DamageSources damageSources;

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) { this.dimension = dimension; this.isClientSide = isClientSide; }

    private static ResourceKey<Level> dim(String name) { return ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace(name)); }

    public boolean isClientSide() { return isClientSide; }
    public ResourceKey<Level> dimension() { return dimension; }
    @Override public RandomSource getRandom() { return random; }
    /**
     * Always null here; a Minecraft server level returns its server.
     */
    public MinecraftServer getServer() { return null; }
    public LevelData getLevelData() { return levelData; }
    public GameRules getGameRules() { return gameRules; }
    public Difficulty getDifficulty() { return difficulty; }
    /**
     * Inhabited time is fixed at zero and moon brightness at half, where Minecraft reads both from
     * the chunk and the moon phase.
     */
    public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) { return new DifficultyInstance(difficulty, getGameTime(), 0L, 0.5F); }
    public DamageSources damageSources() {
        if (damageSources == null) damageSources = new DamageSources();
        return damageSources;
    }
    public RegistryAccess registryAccess() { return RegistryAccess.INSTANCE; }
    public <T> HolderLookup<T> holderLookup(ResourceKey<? extends Registry<? extends T>> key) { return registryAccess().lookupOrThrow(key); }

    // Time and weather
    public long getGameTime() { return levelData.getGameTime(); }
    public long getDayTime() { return levelData.getDayTime(); }
    public void setDayTime(long t) { levelData.setDayTime(t); }
    /** Advances the game clock and the day clock by one tick. */
    protected void tickTime() {
        // The day clock moves every tick here, even when the daylight-cycle game rule is off,
        // which stops it in Minecraft.
        levelData.setGameTime(levelData.getGameTime() + 1);
        levelData.setDayTime(levelData.getDayTime() + 1);
    }
    public boolean isRaining() { return levelData.isRaining(); }
    /**
     * Judged from the day clock alone (ticks 13000 to 22999 of each 24000), where Minecraft uses
     * sky darkness and counts no night in fixed-time dimensions.
     */
    public boolean isNight() { long t = getDayTime() % 24000L; return t >= 13000L && t < 23000L; }
    public BlockPos getSharedSpawnPos() { return levelData.getSpawnPos(); }

    // Blocks
    @Override public int getMinBuildHeight() { return -64; }
    /**
     * Heights and sea level are fixed at the overworld's for every dimension, where Minecraft
     * takes them from the dimension.
     */
    @Override public int getMaxBuildHeight() { return 320; }
    public int getSeaLevel() { return 63; }
    public boolean isOutsideBuildHeight(int y) { return y < getMinBuildHeight() || y >= getMaxBuildHeight(); }
    public boolean isOutsideBuildHeight(BlockPos pos) { return isOutsideBuildHeight(pos.getY()); }
    /**
     * Every chunk counts as loaded and ticking, where Minecraft asks its chunk source.
     */
    public boolean hasChunk(int cx, int cz) { return true; }
    public boolean hasChunkAt(BlockPos pos) { return true; }
    public boolean isLoaded(BlockPos pos) { return true; }
    public boolean areEntitiesLoaded(long chunk) { return true; }
    public boolean isPositionEntityTicking(BlockPos pos) { return true; }
    public ChunkSource getChunkSource() { return chunkSource; }
    /**
     * Makes a fresh chunk object on each call, where Minecraft hands back the loaded one.
     */
    public LevelChunk getChunk(int cx, int cz) { return new LevelChunk(this, new ChunkPos(cx, cz)); }

    @Override public BlockState getBlockState(BlockPos pos) {
        BlockState s = blocks.get(pos);
        return s != null ? s : Blocks.AIR.defaultBlockState();
    }
    public boolean isEmptyBlock(BlockPos pos) { return getBlockState(pos).isAir(); }
    /**
     * Sets the state, calling the old block's onRemove and the new one's onPlace; air clears the
     * entry. A new block of another kind drops the old block entity and makes its own, if it has one.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        // Flags are ignored: no neighbour updates, shape updates or client sync follow, which
        // Minecraft performs as the flags ask.
        if (isOutsideBuildHeight(pos)) return false;
        BlockPos key = pos.immutable();
        BlockState old = getBlockState(key);
        if (old == state) return false;
        if (state.isAir()) blocks.remove(key); else blocks.put(key, state);
        if (!old.is(state.getBlock())) {
            blockEntities.remove(key);
            if (state.getBlock() instanceof EntityBlock eb) setBlockEntity(eb.newBlockEntity(key, state));
        }
        old.onRemove(this, key, state, false);
        state.onPlace(this, key, old, false);
        return true;
    }
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) { return setBlock(pos, state, flags); }
    /**
     * Always leaves air, where Minecraft leaves the fluid's own block, so removing a waterlogged
     * block gives water there.
     */
    public boolean removeBlock(BlockPos pos, boolean moving) { return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL); }
    /** Breaks the block (no drops are made by the stand-in). */
    public boolean destroyBlock(BlockPos pos, boolean drop) { return destroyBlock(pos, drop, null); }
    /**
     * Besides making no drops, shows no break effect and ignores the breaker.
     */
    public boolean destroyBlock(BlockPos pos, boolean drop, Entity breaker) {
        return !getBlockState(pos).isAir() && setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }
    @Override public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }
    public void setBlockEntity(BlockEntity be) {
        be.setLevel(this);
        blockEntities.put(be.getBlockPos().immutable(), be);
    }
    /** The block entities whose positions fall in the given chunk. */
    public Map<BlockPos, BlockEntity> blockEntitiesIn(ChunkPos chunk) {
        Map<BlockPos, BlockEntity> out = new LinkedHashMap<>();
        blockEntities.forEach((p, be) -> { if (p.getX() >> 4 == chunk.x && p.getZ() >> 4 == chunk.z) out.put(p, be); });
        return out;
    }

    /** One above the highest block of the column that counts for the kind of surface. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int y = getMaxBuildHeight() - 1; y >= getMinBuildHeight(); y--) {
            BlockState s = blocks.get(p.set(x, y, z));
            if (s != null && counts(type, s)) return y + 1;
        }
        return getMinBuildHeight();
    }
    private static boolean counts(Heightmap.Types type, BlockState s) {
        return switch (type) {
            case WORLD_SURFACE, WORLD_SURFACE_WG -> !s.isAir();
            case OCEAN_FLOOR, OCEAN_FLOOR_WG -> s.blocksMotion();
            case MOTION_BLOCKING -> s.blocksMotion() || !s.getFluidState().isEmpty();
            case MOTION_BLOCKING_NO_LEAVES -> (s.blocksMotion() || !s.getFluidState().isEmpty()) && !(s.getBlock() instanceof LeavesBlock);
        };
    }
    /**
     * Compares with the motion-blocking height rather than sky light, so a block that lets light
     * through but blocks motion, such as glass, hides the sky here.
     */
    public boolean canSeeSky(BlockPos pos) { return pos.getY() >= getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ()); }

    /** True when no block's collision box overlaps the box. */
    public boolean noCollision(AABB box) {
        // Only blocks whose cells the box touches are checked; Minecraft also looks one block
        // further out for shapes taller than a block, such as fences, and checks entities and the
        // world border.
        int x0 = (int) Math.floor(box.minX), y0 = (int) Math.floor(box.minY), z0 = (int) Math.floor(box.minZ);
        int x1 = (int) Math.floor(box.maxX), y1 = (int) Math.floor(box.maxY), z1 = (int) Math.floor(box.maxZ);
        for (BlockPos p : BlockPos.betweenClosed(new BlockPos(x0, y0, z0), new BlockPos(x1, y1, z1))) {
            BlockState s = blocks.get(p);
            if (s == null) continue;
            for (AABB b : s.getCollisionShape(this, p).toAabbs()) if (b.move(p).intersects(box)) return false;
        }
        return true;
    }
    public boolean noCollision(Entity entity, AABB box) { return noCollision(box); }
    /**
     * The first block shape the segment enters (the collision shape for {@code COLLIDER}, else the
     * outline), walking the blocks it passes in order; a miss at the ray's end. Fluids don't stop it.
     */
    @Override public BlockHitResult clip(ClipContext ctx) {
        Vec3 from = ctx.getFrom(), to = ctx.getTo(), d = to.subtract(from);
        int[] at = {(int) Math.floor(from.x), (int) Math.floor(from.y), (int) Math.floor(from.z)}, step = new int[3];
        double[] o = {from.x, from.y, from.z}, dd = {d.x, d.y, d.z}, next = new double[3], delta = new double[3];
        for (int i = 0; i < 3; i++) {
            step[i] = dd[i] > 0 ? 1 : dd[i] < 0 ? -1 : 0;
            delta[i] = step[i] == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dd[i]);
            next[i] = step[i] == 0 ? Double.MAX_VALUE : (step[i] > 0 ? at[i] + 1 - o[i] : o[i] - at[i]) * delta[i];
        }
        for (int n = (int) (Math.abs(d.x) + Math.abs(d.y) + Math.abs(d.z)) + 3; n > 0; n--) {
            BlockPos pos = new BlockPos(at[0], at[1], at[2]);
            BlockState state = getBlockState(pos);
            if (!state.isAir()) {
                Vec3 hit = null;
                AABB box = null;
                for (AABB b : (ctx.block() == ClipContext.Block.COLLIDER ? state.getCollisionShape(this, pos) : state.getShape(this, pos)).toAabbs()) {
                    AABB placed = b.move(pos);
                    Vec3 h = placed.clip(from, to).orElse(null);
                    if (h != null && (hit == null || from.distanceToSqr(h) < from.distanceToSqr(hit))) { hit = h; box = placed; }
                }
                if (hit != null) return new BlockHitResult(hit, face(box, hit, d), pos, false);
            }
            int i = next[0] <= next[1] && next[0] <= next[2] ? 0 : next[1] <= next[2] ? 1 : 2;
            if (next[i] > 1) break;
            at[i] += step[i];
            next[i] += delta[i];
        }
        Vec3 back = from.subtract(to);
        return BlockHitResult.miss(to, net.minecraft.core.Direction.getNearest(back.x, back.y, back.z), BlockPos.containing(to));
    }
    /** The face of the box the point lies on; for a ray that starts inside, the face toward its start. */
    private static net.minecraft.core.Direction face(AABB box, Vec3 p, Vec3 d) {
        double e = 1.0E-7;
        if (Math.abs(p.x - box.minX) < e && d.x > 0) return net.minecraft.core.Direction.WEST;
        if (Math.abs(p.x - box.maxX) < e && d.x < 0) return net.minecraft.core.Direction.EAST;
        if (Math.abs(p.y - box.minY) < e && d.y > 0) return net.minecraft.core.Direction.DOWN;
        if (Math.abs(p.y - box.maxY) < e && d.y < 0) return net.minecraft.core.Direction.UP;
        if (Math.abs(p.z - box.minZ) < e && d.z > 0) return net.minecraft.core.Direction.NORTH;
        if (Math.abs(p.z - box.maxZ) < e && d.z < 0) return net.minecraft.core.Direction.SOUTH;
        return net.minecraft.core.Direction.getNearest(-d.x, -d.y, -d.z);
    }

    // Entities
    /** Adds the entity to this level (and sets its level); false if it is already here. */
    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved() || entities.containsKey(entity.getId())) return false;
        entity.setLevel(this);
        // Forge's EntityJoinLevelEvent: a canceled join leaves the entity out.
        if (MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this, false))) return false;
        entities.put(entity.getId(), entity);
        return true;
    }
    /** The live entities, dropping removed ones from the list first. */
    protected List<Entity> liveEntities() {
        for (Iterator<Entity> it = entities.values().iterator(); it.hasNext(); ) if (it.next().isRemoved()) it.remove();
        return new ArrayList<>(entities.values());
    }
    public Entity getEntity(int id) {
        Entity e = entities.get(id);
        return e == null || e.isRemoved() ? null : e;
    }
    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : liveEntities()) if (e != except && e.getBoundingBox().intersects(box) && filter.test(e)) out.add(e);
        return out;
    }
    public List<Entity> getEntities(Entity except, AABB box) { return getEntities(except, box, e -> true); }
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : liveEntities()) {
            if (type.isInstance(e) && e.getBoundingBox().intersects(box)) {
                T t = type.cast(e);
                if (filter.test(t)) out.add(t);
            }
        }
        return out;
    }
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) { return getEntitiesOfClass(type, box, e -> true); }
    public List<? extends Player> players() { return getPlayersOf(Player.class); }
    protected <P extends Player> List<P> getPlayersOf(Class<P> type) {
        List<P> out = new ArrayList<>();
        for (Entity e : liveEntities()) if (type.isInstance(e)) out.add(type.cast(e));
        return out;
    }
    public Player getNearestPlayer(double x, double y, double z, double maxDist, Predicate<Entity> filter) {
        Player best = null;
        double bestSq = maxDist < 0 ? Double.MAX_VALUE : maxDist * maxDist;
        for (Player p : players()) {
            double d = p.distanceToSqr(x, y, z);
            if (d < bestSq && (filter == null || filter.test(p))) { bestSq = d; best = p; }
        }
        return best;
    }
    /** With {@code noCreative}, creative-mode players are skipped; spectators always are. */
    public Player getNearestPlayer(double x, double y, double z, double maxDist, boolean noCreative) {
        return getNearestPlayer(x, y, z, maxDist, e -> !e.isSpectator() && !(noCreative && e instanceof Player p && p.isCreative()));
    }
    public Player getNearestPlayer(Entity from, double maxDist) { return getNearestPlayer(from.getX(), from.getY(), from.getZ(), maxDist, false); }

    // What players would see or hear: nothing to do here.
    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    public void playSound(Player except, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {}
    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    public void playSound(Player except, Entity at, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {}
    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {}
    public void broadcastEntityEvent(Entity entity, byte event) {}
    public void blockEvent(BlockPos pos, Block block, int type, int data) {}
    public void sendBlockUpdated(BlockPos pos, BlockState old, BlockState now, int flags) {}
    public void gameEvent(Entity source, Holder<GameEvent> event, BlockPos pos) {}
    /** Block ticks run only on a server level. */
    public void scheduleTick(BlockPos pos, Block block, int delay) {}

    public Explosion explode(Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        return explode(source, null, null, x, y, z, radius, false, interaction);
    }
    public Explosion explode(Entity source, double x, double y, double z, float radius, boolean fire, ExplosionInteraction interaction) {
        return explode(source, null, null, x, y, z, radius, fire, interaction);
    }
    /**
     * The explosion's part on blocks: where the interaction breaks blocks (BLOCK, MOB, TNT), every
     * non-air block within the radius whose blast resistance the blast can overcome ((resistance
     * + 0.3) * 0.3 below the radius; no rays are cast) is listed, Forge's Detonate event may take
     * positions off the list, and what is left is broken. No entity is hurt.
     */
    public Explosion explode(Entity source, DamageSource damage, ExplosionDamageCalculator calc, double x, double y, double z,
                             float radius, boolean fire, ExplosionInteraction interaction) {
        Explosion explosion = new Explosion(this, source, damage, x, y, z, radius, fire);
        if (isClientSide) return explosion;
        List<BlockPos> affected = new ArrayList<>();
        // MOB breaks blocks even when mobGriefing is off, where Minecraft then keeps them; the
        // calculator and damage source play no part.
        if (interaction == ExplosionInteraction.BLOCK || interaction == ExplosionInteraction.MOB || interaction == ExplosionInteraction.TNT) {
            int r = (int) Math.ceil(radius);
            BlockPos center = BlockPos.containing(x, y, z);
            for (BlockPos p : BlockPos.betweenClosed(center.offset(-r, -r, -r), center.offset(r, r, r))) {
                BlockState s = getBlockState(p);
                if (!s.isAir() && Vec3.atCenterOf(p).distanceTo(explosion.center()) <= radius
                        && (s.getBlock().getExplosionResistance() + 0.3F) * 0.3F < radius) {
                    affected.add(p.immutable());
                }
            }
        }
        // The event gets an empty entity list, since no entity is caught.
        MinecraftForge.EVENT_BUS.post(new ExplosionEvent.Detonate(this, explosion, affected, new ArrayList<>()));
        // No fire is placed even when fire is true.
        for (BlockPos p : affected) destroyBlock(p, true, source);
        return explosion;
    }

    /** Stand-in for {@code Level.ExplosionInteraction}: what an explosion may break. */
    public enum ExplosionInteraction { NONE, BLOCK, MOB, TNT, TRIGGER }
}
