/*
 * Builds small shacks in a band up to RING blocks outside rectangular areas registered in the
 * overworld, spreading the work over server ticks. add stores each area as a Ring in per-level
 * saved data. tick runs every second tick and walks each player's nearby loaded chunks that fall
 * inside a ring's band. Each chunk is marked done before plot is called, and at most two chunks
 * are handled per tick. plot measures the chunk's distance from the ring and uses hashed bits to
 * decide whether to build, and with what size, materials and ruin, then writes blocks through set
 * and may spawn a civilian or a scavenger.
 */
package jp.valrotix.sandevistan.city;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.tick.LevelTickEvent;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Scatters shacks in a band around each registered ring area.
 *
 * Driven by level ticks: loaded chunks near players and within RING blocks of
 * a ring's bounds are built once each (a persisted set tracks them), at most
 * two chunks per tick.
 */
@EventBusSubscriber(modid = "sandevistan")
public final class Outskirts {
    private Outskirts() {}

    /** Width of the outskirts band in blocks, outside the ring's bounds. */
    static final int RING = 72;

    /**
     * Bounds are block coordinates, with x1 and z1 treated as exclusive by dist. done holds the
     * packed chunk keys built by tick, so each chunk is decided only once.
     */
    static final class Ring {
        int x0, z0, x1, z1;
        long seed;
        final Set<Long> done = new HashSet<>();
    }

    /**
     * Per-level persisted list of rings, written under "Rings" with each ring's bounds, seed and
     * done keys, and read back by load.
     */
    public static final class Data extends SavedData {
        private static final Factory<Data> FACTORY =
                new Factory<>(Data::new, (tag, lookup) -> load(tag), null);
        final List<Ring> rings = new ArrayList<>();

        static Data get(ServerLevel level) {
            // Returns the stored instance, so callers change it in place and must call setDirty
            // for the change to be saved.
            return level.getDataStorage().computeIfAbsent(FACTORY, "sandevistan_outskirts");
        }

        private static Data load(CompoundTag tag) {
            Data data = new Data();
            for (Tag element : tag.getList("Rings", Tag.TAG_COMPOUND)) {
                CompoundTag t = (CompoundTag) element;
                Ring ring = new Ring();
                ring.x0 = t.getInt("X0");
                ring.z0 = t.getInt("Z0");
                ring.x1 = t.getInt("X1");
                ring.z1 = t.getInt("Z1");
                ring.seed = t.getLong("Seed");
                // Restores the packed chunk keys so that chunks already handled are not rebuilt
                // after a restart.
                for (long c : t.getLongArray("Done")) ring.done.add(c);
                data.rings.add(ring);
            }
            return data;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookup) {
            ListTag list = new ListTag();
            for (Ring ring : rings) {
                CompoundTag t = new CompoundTag();
                t.putInt("X0", ring.x0);
                t.putInt("Z0", ring.z0);
                t.putInt("X1", ring.x1);
                t.putInt("Z1", ring.z1);
                t.putLong("Seed", ring.seed);
                t.putLongArray("Done", ring.done.stream().mapToLong(Long::longValue).toArray());
                list.add(t);
            }
            tag.put("Rings", list);
            return tag;
        }
    }

    /** Register an area whose surroundings get outskirts. */
    static void add(ServerLevel level, int x0, int z0, int x1, int z1, long seed) {
        // There is no duplicate check: registering the same area twice gives two rings with
        // separate done sets, and each may build in the same chunks.
        Data data = Data.get(level);
        Ring ring = new Ring();
        ring.x0 = x0;
        ring.z0 = z0;
        ring.x1 = x1;
        ring.z1 = z1;
        ring.seed = seed;
        data.rings.add(ring);
        data.setDirty();
    }

    @SubscribeEvent
    public static void tick(LevelTickEvent.Post post) {
        // Client-side levels are ignored; blocks are only placed on the server.
        if (!(post.getLevel() instanceof ServerLevel level)) return;
        // Runs in the overworld only, on odd game times, so once every two ticks.
        if (level.dimension() != Level.OVERWORLD || level.getGameTime() % 2 != 1) return;

        Data data = Data.get(level);
        // The budget is shared by all players and rings; once it is spent, the whole tick returns.
        int budget = 2; // chunks per tick, across all players

        for (ServerPlayer player : level.players()) {
            int pcx = player.getBlockX() >> 4;
            int pcz = player.getBlockZ() >> 4;
            // Two chunks beyond the view distance.
            int radius = level.getServer().getPlayerList().getViewDistance() + 2;
            for (Ring ring : data.rings) {
                // chunk range of this ring's band within the player's view
                int rx0 = Math.max(pcx - radius, (ring.x0 - RING) >> 4);
                int rx1 = Math.min(pcx + radius, (ring.x1 + RING) >> 4);
                int rz0 = Math.max(pcz - radius, (ring.z0 - RING) >> 4);
                int rz1 = Math.min(pcz + radius, (ring.z1 + RING) >> 4);
                for (int cx = rx0; cx <= rx1 && budget > 0; cx++) {
                    for (int cz = rz0; cz <= rz1 && budget > 0; cz++) {
                        // cx goes in the high 32 bits and cz in the low 32 bits. The mask stops a
                        // negative cz from overwriting cx: cx = 1, cz = -1 gives
                        // 0x00000001FFFFFFFF.
                        long key = ((long) cx << 32) ^ (cz & 0xFFFFFFFFL);
                        // Unloaded chunks are left out of done, so they are retried on a later
                        // tick.
                        if (ring.done.contains(key) || !level.hasChunk(cx, cz)) continue;
                        // The chunk is marked done even when plot then declines to build, so
                        // rejected chunks are never retried.
                        ring.done.add(key);
                        data.setDirty();
                        plot(level, ring, cx, cz);
                        budget--;
                    }
                }
                if (budget <= 0) return;
            }
        }
    }

    /** Chebyshev distance in blocks from the ring's bounds to a chunk's centre. */
    private static int dist(Ring ring, int cx, int cz) {
        // Measures from the chunk centre. Example: bounds x0 = 0, x1 = 160 and cx = 12 give x =
        // 200 and dx = max(0 - 200, 200 - 159, 0) = 41.
        int x = (cx << 4) + 8, z = (cz << 4) + 8;
        int dx = Math.max(Math.max(ring.x0 - x, x - (ring.x1 - 1)), 0);
        int dz = Math.max(Math.max(ring.z0 - z, z - (ring.z1 - 1)), 0);
        return Math.max(dx, dz);
    }

    private static final BlockState[] WALLS = {
            Blocks.BRICKS.defaultBlockState(), Blocks.MOSSY_COBBLESTONE.defaultBlockState(),
            Blocks.SPRUCE_PLANKS.defaultBlockState(), Blocks.TERRACOTTA.defaultBlockState(),
            Blocks.CRACKED_STONE_BRICKS.defaultBlockState(), Blocks.ANDESITE.defaultBlockState(),
            Blocks.BROWN_TERRACOTTA.defaultBlockState(), Blocks.STRIPPED_OAK_LOG.defaultBlockState(),
    };
    private static final BlockState[] ROOFS = {
            Blocks.OXIDIZED_CUT_COPPER.defaultBlockState(), Blocks.WEATHERED_CUT_COPPER.defaultBlockState(),
            Blocks.DARK_OAK_PLANKS.defaultBlockState(), Blocks.EXPOSED_CUT_COPPER.defaultBlockState(),
            Blocks.MUD_BRICKS.defaultBlockState(),
    };

    /** One shack: ground fill, floor, walls with a door and windows, roof,
     *  ladder between storeys and the occasional furnishing. Sparser, lower
     *  and more often ruined the further it is from the ring's bounds. */
    static void plot(ServerLevel level, Ring ring, int cx, int cz) {
        int dist = dist(ring, cx, cz);
        // Inside the bounds the distance is 0, so this skips the area itself and chunks within 10
        // blocks of it, as well as chunks outside the band.
        if (dist <= 10 || dist > RING) return;
        // Separate bit ranges of h drive each choice below, so one value settles the whole shack.
        long h = CityLayout.hash(ring.seed, cx, cz);
        // t lies in (10/72, 1]. With dist = 36, t = 0.5, so the shack is built only when h mod 100
        // is below 60.
        double t = Math.min(1.0, dist / (double) RING);
        // build chance falls from about 85% to 35% with distance
        if (Math.floorMod(h, 100) >= (long) (85 - 50 * t)) return;

        // Near shacks (t < 0.35) are 9 to 11 blocks wide and the rest are 7. For example, t = 0.2
        // with a floorMod of 2 gives 7 + 2 + 2 = 11.
        int size = 7 + (t < 0.35 ? Math.floorMod(h >> 8, 3) : 0) + (t < 0.35 ? 2 : 0);
        int storeys = t < 0.35 ? 2 + Math.floorMod(h >> 12, 2) : (t < 0.7 ? 1 + Math.floorMod(h >> 12, 2) : 1);
        // Keeps the footprint inside the chunk: size 11 allows offsets 2..3 and size 7 allows
        // offsets 2..7, so the footprint always ends by local block 13.
        int ox = (cx << 4) + 2 + Math.floorMod(h >> 16, Math.max(1, 13 - size));
        int oz = (cz << 4) + 2 + Math.floorMod(h >> 20, Math.max(1, 13 - size));
        // Ground height is read at the footprint centre, and the floor goes one block below it.
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, ox + size / 2, oz + size / 2);
        if (!level.getFluidState(new BlockPos(ox + size / 2, y - 1, oz + size / 2)).isEmpty()) return; // no water-standing
        BlockState wall = WALLS[Math.floorMod(h >> 24, WALLS.length)];
        BlockState roof = ROOFS[Math.floorMod(h >> 28, ROOFS.length)];
        // A tower shack is only possible at t > 0.6, on one value in three. It gets broken walls
        // and a patchy roof, with cobwebs and no lantern or rooftop bars.
        boolean tower = t > 0.6 && Math.floorMod(h >> 32, 3) == 0;
        // Four blocks per storey, so interior platforms fall at dy = 4, 8 and so on.
        int height = storeys * 4;
        // Uses the same numbering as side at 368.
        int doorSide = Math.floorMod(h >> 36, 4); // 0 N,1 E,2 S,3 W
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();

        for (int bx = 0; bx < size; bx++) {
            for (int bz = 0; bz < size; bz++) {
                // The outer ring of the footprint carries the walls, and every other column is
                // interior.
                boolean wallRing = bx == 0 || bz == 0 || bx == size - 1 || bz == size - 1;
                // fill air under the footprint, up to six blocks down
                for (int depth = y - 1; depth >= y - 6; depth--) {
                    // Fill stops at the first solid block, so at most six cobblestones go under
                    // each column.
                    p.set(ox + bx, depth, oz + bz);
                    if (level.getBlockState(p).isSolid()) break;
                    set(level, p, Blocks.COBBLESTONE.defaultBlockState());
                }
                p.set(ox + bx, y - 1, oz + bz);
                set(level, p, wallRing ? Blocks.COBBLESTONE.defaultBlockState()
                        : Blocks.SPRUCE_PLANKS.defaultBlockState()); // floor
                // Every position up to two blocks above the roof is written, with air as the
                // default, which clears terrain inside the volume.
                for (int dy = 0; dy <= height + 2; dy++) {
                    p.set(ox + bx, y + dy, oz + bz);
                    BlockState state = Blocks.AIR.defaultBlockState();
                    // A per-block hash, so windows, patches and ruin vary from block to block.
                    long hh = CityLayout.hash(h, bx * 31 + dy, bz);
                    // In a tower, walls are missing above about half height plus 0 to 2 blocks,
                    // and on about one block in seven at any height.
                    boolean ruined = tower && (dy > height / 2 + Math.floorMod(hh, 3) || Math.floorMod(hh, 7) == 0);
                    if (dy < height) {
                        if (wallRing && !ruined) {
                            // Corners are tested first, so the side order only matters off the
                            // corners. along is the position along the wall, and side runs north,
                            // east, south, west.
                            boolean corner = (bx == 0 || bx == size - 1) && (bz == 0 || bz == size - 1);
                            int along = (bx == 0 || bx == size - 1) ? bz : bx;
                            int side = bz == 0 ? 0 : bx == size - 1 ? 1 : bz == size - 1 ? 2 : 3;
                            // The pattern repeats each storey: windows on course 1 at every third
                            // position, and a plank ledge on course 3 except just below the roof.
                            // The doorway is two blocks tall.
                            int course = dy % 4;
                            if (corner) state = Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState();
                            else if (side == doorSide && along == size / 2 && dy < 2) state = Blocks.AIR.defaultBlockState();
                            else if (course == 1 && along % 3 == 1 && !(side == 0 && along == 1))
                                state = Math.floorMod(hh, 4) == 0 ? Blocks.AIR.defaultBlockState() : Blocks.GLASS_PANE.defaultBlockState();
                            else if (course == 3 && dy < height - 1) state = Blocks.SPRUCE_PLANKS.defaultBlockState(); // ledge band
                            else state = Math.floorMod(hh, 9) == 0 ? Blocks.COBBLESTONE.defaultBlockState() : wall;
                        } else if (!wallRing && dy > 0 && dy % 4 == 0) {
                            // platform level: stairwell opening keeps one ladder shaft
                            state = (bx == 1 && bz == 1)
                                    ? Blocks.LADDER.defaultBlockState().setValue(LadderBlock.FACING, Direction.SOUTH)
                                    : Blocks.SPRUCE_PLANKS.defaultBlockState();
                        } else if (!wallRing && bx == 1 && bz == 1) {
                            // The ladder at (1,1) runs through every storey and replaces the
                            // platform plank there, forming one shaft.
                            state = Blocks.LADDER.defaultBlockState().setValue(LadderBlock.FACING, Direction.SOUTH);
                        } else if (!wallRing && dy == 0 && Math.floorMod(hh, 23) == 0) {
                            // Furniture goes on the ground floor only, on about one interior block
                            // in 23.
                            state = Math.floorMod(hh >> 5, 2) == 0 ? Blocks.BARREL.defaultBlockState()
                                    : Blocks.CRAFTING_TABLE.defaultBlockState();
                        } else if (!wallRing && dy == 3 && bx == size / 2 && bz == size / 2 && !tower) {
                            // One hanging lantern, under the first platform at the footprint
                            // centre, only in intact shacks.
                            state = Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true);
                        } else if (!wallRing && dy == 2 && tower && Math.floorMod(hh, 11) == 0) {
                            state = Blocks.COBWEB.defaultBlockState();
                        }
                    }
                    else if (dy == height && (!tower || Math.floorMod(hh, 3) == 0)) state = roof;
                    else if (dy == height + 1 && !tower && bx == 2 && bz == size - 3) state = Blocks.IRON_BARS.defaultBlockState();
                    else if (dy == height + 2 && !tower && bx == 2 && bz == size - 3) state = Blocks.LIGHTNING_ROD.defaultBlockState();
                    set(level, p, state);
                }
            }
        }

        // a civilian in most intact shacks, sometimes a scavenger in ruins
        if (!tower && Math.floorMod(h >> 40, 3) != 0) {
            // Two of the three values of these bits spawn a civilian in an intact shack.
            CityGen.civilian(level, ox + size / 2 + 0.5, y, oz + size / 2 + 0.5);
        }
        // Tower shacks get a scavenger on one value in four of the same bits.
        if (tower && Math.floorMod(h >> 40, 4) == 0) {
            // The lookup yields null when no "sandevistan:scavenger" entity is registered, and the
            // spawn is then skipped.
            EntityType<?> type = BuiltInRegistries.ENTITY_TYPE
                    .getOptional(ResourceLocation.fromNamespaceAndPath("sandevistan", "scavenger"))
                    .orElse(null);
            if (type != null && type.create(level) instanceof Mob scav) {
                scav.moveTo(ox + size / 2 + 0.5, y, oz + size / 2 + 0.5, 0, 0);
                // Reuses p to take local difficulty at the footprint's corner.
                scav.finalizeSpawn(level, level.getCurrentDifficultyAt(p.set(ox, y, oz)), MobSpawnType.STRUCTURE, null);
                // Keeps the scavenger from despawning.
                scav.setPersistenceRequired();
                level.addFreshEntity(scav);
            }
        }
    }

    /** Only write when the state differs. */
    private static void set(ServerLevel level, BlockPos pos, BlockState state) {
        // Block states are shared instances in Minecraft, so comparing references is enough to
        // skip writes that change nothing.
        if (level.getBlockState(pos) != state) {
            // Sends the change to clients without notifying neighbours or updating neighbour
            // shapes.
            level.setBlock(pos, state, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        }
    }
}
