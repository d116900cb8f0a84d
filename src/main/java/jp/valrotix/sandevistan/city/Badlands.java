/*
 * Repaints the ground of the badlands area one column at a time and scatters small shelters one
 * chunk at a time. column() strips plant and snow blocks from the top of a column, then paints
 * road, rubble, gravel shoulder or sandy soil, chosen by the highway value, the district and a
 * column hash. chunk() uses a chunk-level hash and a series of early returns (city bounds,
 * district, road distance, flatness, fluid) before building a furnished shelter. Both paths take
 * all their randomness from hash() and write through set(), so reprocessing the same area gives
 * the same result and skips unchanged blocks.
 */
package jp.valrotix.sandevistan.city;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/** Deterministic per-column hash, no RNG state: the same ground is derived every time
 *  a chunk is processed. */
final class Badlands {

    private Badlands() {}

    /**
     * Spreads each coordinate with a large long multiplier, then applies xor-shift and multiply
     * rounds. The int*long product is computed in long, so large coordinates do not overflow int
     * first.
     */
    static long hash(int x, int z) {
        long h = x * 341873128712L + z * 132897987541L;
        h ^= h >>> 29;
        h *= 25214903917L;
        return h ^ (h >>> 31);
    }

    /** Blocks cleared off the surface before the ground is repainted. */
    static boolean vegetation(BlockState b) {
        // Besides the named plant, snow and ice blocks, any replaceable block without fluid and
        // not air counts. Waterlogged or fluid blocks are therefore never stripped.
        return b.is(BlockTags.LOGS) || b.is(BlockTags.LEAVES) || b.is(BlockTags.FLOWERS) || b.is(BlockTags.SAPLINGS)
                || b.is(Blocks.SNOW) || b.is(Blocks.SNOW_BLOCK) || b.is(Blocks.POWDER_SNOW)
                || b.is(Blocks.VINE) || b.is(Blocks.BAMBOO) || b.is(Blocks.SWEET_BERRY_BUSH)
                || b.is(Blocks.MUSHROOM_STEM) || b.is(Blocks.RED_MUSHROOM_BLOCK) || b.is(Blocks.BROWN_MUSHROOM_BLOCK)
                || b.is(Blocks.PUMPKIN) || b.is(Blocks.MELON) || b.is(Blocks.BEE_NEST)
                || b.is(Blocks.MOSS_CARPET) || b.is(Blocks.ICE)
                || (b.canBeReplaced() && b.getFluidState().isEmpty() && !b.isAir());
    }

    /** Only emit a block when it changes. */
    static void set(ServerLevel level, BlockPos p, BlockState s) {
        // Block states are shared instances, so identity comparison is enough to skip a no-op
        // write.
        if (level.getBlockState(p) != s) level.setBlock(p, s, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
    }

    /** Strips vegetation off one column, then repaints its ground for the road or district. */
    static void column(ServerLevel level, CityGen.City city, int x, int z, int gx, int gz, int district,
                       BlockPos.MutableBlockPos p) {
        // WORLD_SURFACE reports the first free height, so subtracting one gives the topmost
        // non-air block.
        int top = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) - 1;
        int y = top;
        // Walks down at most 40 blocks, removing vegetation until the first other solid block. If
        // the scan runs out, the block at top-40 is taken as the ground.
        for (; y > top - 40; y--) {
            p.set(x, y, z);
            BlockState s = level.getBlockState(p);
            if (s.isAir()) continue;
            if (!vegetation(s)) break;
            level.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        }
        p.set(x, y, z);
        BlockState ground = level.getBlockState(p);
        // Water or other fluid ground is left unpainted.
        if (!ground.getFluidState().isEmpty()) return;
        long h = hash(gx, gz);
        double d = NcMap.highway(gx, gz);
        // Road surface: centre stripes, white edge and asphalt, with the space above cleared.
        if (d < 5.0) {
            // Yellow centre dashes repeat every 8 blocks along gx+gz, for example sum 10 gives 2
            // (yellow) and sum 13 gives 5 (not yellow). Past 4.2 the edge is white, otherwise
            // asphalt is black, with gray where the low four hash bits are zero (about 1 in 16).
            BlockState base = d < 0.55 && Math.floorMod(gx + gz, 8) < 4 ? Blocks.YELLOW_CONCRETE.defaultBlockState()
                    : d > 4.2 ? Blocks.WHITE_CONCRETE.defaultBlockState()
                    : ((h & 15) == 0 ? Blocks.GRAY_CONCRETE.defaultBlockState() : Blocks.BLACK_CONCRETE.defaultBlockState());
            set(level, p, base);
            // Clears four blocks above the road so it stays walkable.
            for (int c = 1; c <= 4; c++) {
                p.set(x, y + c, z);
                if (!level.getBlockState(p).isAir()) set(level, p, Blocks.AIR.defaultBlockState());
            }
            // Fills an air or fluid gap under the road with stone so the surface is not left
            // floating.
            p.set(x, y - 1, z);
            if (level.getBlockState(p).isAir() || !level.getBlockState(p).getFluidState().isEmpty())
                set(level, p, Blocks.STONE.defaultBlockState());
            return;
        }
        BlockState surface, sub;
        if (district == NcMap.MORRO) {
            // Rubble ground: stone, gravel and andesite.
            int kind = Math.floorMod(h, 7);
            surface = kind < 3 ? Blocks.STONE.defaultBlockState()
                    : kind < 5 ? Blocks.GRAVEL.defaultBlockState() : Blocks.ANDESITE.defaultBlockState();
            sub = Blocks.STONE.defaultBlockState();
        } else if (d < 7.0) {
            // Gravel shoulder beside the road.
            surface = Blocks.GRAVEL.defaultBlockState();
            sub = Blocks.STONE.defaultBlockState();
        } else {
            // Three slow sines make broad soil patches, and the hash adds 0 to 0.396 of jitter at
            // their borders. At gx=gz=0 with no jitter, n is about 0.96, which gives red sand.
            double n = Math.sin(gx * 0.013) + Math.sin(gz * 0.011 + 1.3)
                    + 0.6 * Math.sin((gx + gz) * 0.031) + Math.floorMod(h, 100) / 250.0;
            if (n > 0.80) { surface = Blocks.RED_SAND.defaultBlockState(); sub = Blocks.RED_SANDSTONE.defaultBlockState(); }
            else if (n > -0.30) { surface = Blocks.SAND.defaultBlockState(); sub = Blocks.SANDSTONE.defaultBlockState(); }
            else if (n > -1.00) { surface = Blocks.COARSE_DIRT.defaultBlockState(); sub = Blocks.DIRT.defaultBlockState(); }
            else { surface = Blocks.ORANGE_TERRACOTTA.defaultBlockState(); sub = Blocks.TERRACOTTA.defaultBlockState(); }
        }
        // Only natural soil is repainted.
        if (ground.is(BlockTags.DIRT) || ground.is(Blocks.GRASS_BLOCK) || ground.is(BlockTags.SAND)
                || ground.is(Blocks.GRAVEL) || ground.is(Blocks.CLAY) || ground.is(Blocks.MUD)
                || ground.is(Blocks.PODZOL) || ground.is(Blocks.MYCELIUM) || ground.is(Blocks.SNOW_BLOCK)) {
            set(level, p, surface);
            // Only soft or empty blocks in the two layers under the surface get the subsoil, so
            // stone and ores below are kept.
            for (int c = 1; c <= 2; c++) {
                p.set(x, y - c, z);
                BlockState under = level.getBlockState(p);
                if (under.is(BlockTags.DIRT) || under.is(BlockTags.SAND) || under.is(Blocks.GRAVEL)
                        || under.isAir()) set(level, p, sub);
            }
            // Moves p to the cell above the new surface for decorations.
            p.set(x, y + 1, z);
            // Sparse dead bushes and cacti on sandy ground.
            if (district != NcMap.MORRO && (surface.is(Blocks.SAND) || surface.is(Blocks.RED_SAND) || surface.is(Blocks.COARSE_DIRT))) {
                // About 1 in 61 columns gets a dead bush. A cactus, two blocks tall and only on
                // sand or red sand, appears about 1 in 1301, and the bush wins when both match.
                if (Math.floorMod(h, 61) == 0) {
                    set(level, p, Blocks.DEAD_BUSH.defaultBlockState());
                } else if (Math.floorMod(h, 1301) == 0 && !surface.is(Blocks.COARSE_DIRT)) {
                    set(level, p, Blocks.CACTUS.defaultBlockState());
                    // Second cactus block.
                    p.set(x, y + 2, z);
                    set(level, p, Blocks.CACTUS.defaultBlockState());
                }
            }
        }
    }

    /** Occasionally places a small furnished shelter in district 6 on fairly level ground,
     *  away from roads. */
    static void chunk(ServerLevel level, CityGen.City city, int cx, int cz) {
        // Chunk coordinates are transformed first so this roll differs from column hashes at the
        // same numbers.
        long h = hash(cx * 31 + 7, cz * 17 + 3);
        // Only about one chunk in seven tries to build.
        if (Math.floorMod(h, 7) != 0) return;
        // The offset of 4 to 6 keeps the 7 by 6 shell inside the chunk. For example, offset 6
        // spans local x 6 to 12.
        int ox = (cx << 4) + 4 + Math.floorMod(h >> 8, 3);
        int oz = (cz << 4) + 4 + Math.floorMod(h >> 12, 3);
        // The far corner ox+8 also covers the cauldron placed at ox+7.
        if (!city.contains(ox, oz) || !city.contains(ox + 8, oz + 7)) return;
        // Converts the world offset from the city origin into the layout grid used by NcMap.
        int gx = MegaLayout.gx(city.seed, ox - city.x), gz = MegaLayout.gz(city.seed, oz - city.z);
        if (NcMap.district(gx, gz) != NcMap.BADLANDS || NcMap.district(gx + 8, gz + 7) != NcMap.BADLANDS) return;
        if (NcMap.highway(gx + 4, gz + 3) < 12.0) return; // never eat a road
        // floor is the lowest heightmap value over the footprint and hi is the highest.
        int floor = Integer.MAX_VALUE, hi = Integer.MIN_VALUE;
        for (int x = ox; x < ox + 7; x++) for (int z = oz; z < oz + 6; z++) {
            int g = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            floor = Math.min(floor, g);
            hi = Math.max(hi, g);
        }
        // Rejects slopes steeper than 4 blocks, so the floor never buries terrain more than that.
        if (hi - floor > 4) return;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // Refuses to build over fluid at the centre of the floor.
        if (!level.getBlockState(p.set(ox + 3, floor - 1, oz + 3)).getFluidState().isEmpty()) return;

        // Wall palette, picked per block by hash so the shell looks patched.
        BlockState[] hull = {
                Blocks.SPRUCE_PLANKS.defaultBlockState(), Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState(),
                Blocks.COBBLESTONE.defaultBlockState(), Blocks.WEATHERED_COPPER.defaultBlockState(),
                Blocks.OXIDIZED_CUT_COPPER.defaultBlockState(), Blocks.MUD_BRICKS.defaultBlockState()
        };
        BlockState air = Blocks.AIR.defaultBlockState();
        for (int x = ox; x < ox + 7; x++) for (int z = oz; z < oz + 6; z++) {
            boolean wall = x == ox || x == ox + 6 || z == oz || z == oz + 5;
            // Backfills three layers below the floor with dirt where they are empty or
            // replaceable. Layer floor-1 is then overwritten by the cobblestone rim or plank
            // interior.
            for (int y = floor - 3; y < floor; y++) {
                p.set(x, y, z);
                if (level.getBlockState(p).isAir() || level.getBlockState(p).canBeReplaced())
                    set(level, p, Blocks.DIRT.defaultBlockState());
            }
            set(level, p.set(x, floor - 1, z), wall ? Blocks.COBBLESTONE.defaultBlockState() : Blocks.SPRUCE_PLANKS.defaultBlockState());
            // Levels floor to floor+2 are walls or cleared interior, and floor+3 is a checkerboard
            // roof of slabs.
            for (int y = floor; y <= floor + 3; y++) {
                p.set(x, y, z);
                BlockState s;
                // The doorway is two blocks high at the middle of the z=oz wall. Glass panes sit
                // at eye height in both side walls at z=oz+2, and every other wall block takes its
                // hull entry from hash(x, z*7+y).
                if (y == floor + 3) s = ((x + z) % 2 == 0) ? Blocks.WAXED_EXPOSED_CUT_COPPER_SLAB.defaultBlockState() : Blocks.SPRUCE_SLAB.defaultBlockState();
                else if (!wall) s = air;
                else s = (z == oz && x == ox + 3 && y <= floor + 1) ? air    // doorway
                        : (y == floor + 1 && (x == ox || x == ox + 6) && z == oz + 2) ? Blocks.GLASS_PANE.defaultBlockState()
                        : hull[Math.floorMod(hash(x, z * 7 + y), hull.length)];
                set(level, p, s);
            }
        }
        // Furnishings: bed, crafting table, stash barrel and lantern.
        Direction f = Direction.SOUTH;
        // The head at oz+4 and the foot at oz+3 both face south, the direction of the head. bf is
        // the same mutable position as p.
        BlockPos bf = p.set(ox + 1, floor, oz + 4);
        set(level, bf, Blocks.BROWN_BED.defaultBlockState().setValue(net.minecraft.world.level.block.BedBlock.FACING, f)
                .setValue(net.minecraft.world.level.block.BedBlock.PART, net.minecraft.world.level.block.state.properties.BedPart.HEAD));
        set(level, p.set(ox + 1, floor, oz + 3), Blocks.BROWN_BED.defaultBlockState().setValue(net.minecraft.world.level.block.BedBlock.FACING, f)
                .setValue(net.minecraft.world.level.block.BedBlock.PART, net.minecraft.world.level.block.state.properties.BedPart.FOOT));
        set(level, p.set(ox + 5, floor, oz + 4), Blocks.CRAFTING_TABLE.defaultBlockState());
        // The barrel gets the mod's stash loot table, seeded by its packed position so each stash
        // rolls deterministically.
        p.set(ox + 5, floor, oz + 1);
        set(level, p, MegaLayout.STASH);
        if (level.getBlockEntity(p) instanceof net.minecraft.world.level.block.entity.BarrelBlockEntity barrel)
            barrel.setLootTable(net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.LOOT_TABLE,
                    net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("sandevistan", "chests/stash")), p.asLong());
        set(level, p.set(ox + 3, floor, oz + 2), Blocks.LANTERN.defaultBlockState());
        // Campfire and water cauldron outside the shell, only where the ground is near floor level.
        int campfireY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, ox + 3, oz - 2);
        // The campfire sits two blocks outside the doorway, only if that ground is within 2 blocks
        // of the floor.
        if (Math.abs(campfireY - floor) <= 2) set(level, p.set(ox + 3, campfireY, oz - 2), Blocks.CAMPFIRE.defaultBlockState());
        // The cauldron goes just east of the shell, full to level 3, under the same height rule.
        int cauldronY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, ox + 7, oz + 1);
        if (Math.abs(cauldronY - floor) <= 2) set(level, p.set(ox + 7, cauldronY, oz + 1), Blocks.WATER_CAULDRON.defaultBlockState()
                .setValue(net.minecraft.world.level.block.LayeredCauldronBlock.LEVEL, 3));
    }
}
