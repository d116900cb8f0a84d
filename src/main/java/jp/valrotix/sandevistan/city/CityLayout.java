/*
 * Works out which block a seeded city places at each world position. surface gives the ground
 * block of a column, at gives the block at a height, and top gives a height bound for the column.
 * Each answer is recomputed from the seed through mix, hash and r, so blocks can be asked for one
 * at a time. at splits a position into a cell and an offset, sends road columns to walkway and lot
 * columns to lotColumn. lotColumn picks the lot type and hands the 24×24 footprint to building,
 * spire, market, plaza or gang, and building draws on arch, vol and screen. The static MEGA flag
 * switches the public queries over to MegaLayout, and HOLO is the one other mutable static:
 * lotColumn writes it just before plaza reads it.
 */
package jp.valrotix.sandevistan.city;

import jp.valrotix.sandevistan.extra.CameraBlock;
import jp.valrotix.sandevistan.extra.ExtraContent;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Seeded city geometry: a 4×4 grid of lots separated by roads. Each lot gets a type, height and
 * architecture from the seed, and {@link #at} / {@link #surface} answer which block sits where.
 */
public final class CityLayout {

    private CityLayout() {}

    /** one lot's world footprint including its road strip */
    public static final int CELL = 36;
    /** road width on the low side of every cell */
    public static final int ROAD = 8;
    /**
     * Cell indices cx and cz run 0..3, and the slot index cx * CELLS + cz runs 0..15, which is why
     * special permutes exactly 16 slots.
     */
    public static final int CELLS = 4;
    /** total city span */
    public static final int SIZE = CELLS * CELL + ROAD;

    /**
     * lotType returns these as bare numbers: 5 spire, 3 plaza, 0 tower, 1 mid-rise, 2 market and 4
     * gang. 6 only comes back from MegaLayout.lotType.
     */
    public static final int T_TOWER = 0;
    public static final int T_MID = 1;
    public static final int T_MARKET = 2;
    public static final int T_PLAZA = 3;
    public static final int T_GANG = 4;
    public static final int T_SPIRE = 5;
    public static final int T_MEGA = 6;

    /**
     * The lowest seed bit flips the whole city. It sets which side of cdown's cutoff is tall,
     * whether a spire can appear at all, and which street lighting surface uses.
     */
    public static boolean down(long seed)      { return (seed & 1L) == 1L; }

    // ── PALETTES ──
    private record Palette(BlockState frame, BlockState band, BlockState glass, BlockState neon, BlockState neon2,
            BlockState sign) {}
    /**
     * Each entry holds frame, floor band, window glass, two neon lights and a sign face. Outside
     * the MEGA branch pal draws 0..5, so only the first six entries are reached there.
     */
    private static final Palette[] PALETTES = {
        new Palette(Blocks.GRAY_CONCRETE.defaultBlockState(), Blocks.BLACK_CONCRETE.defaultBlockState(),
            Blocks.BLACK_STAINED_GLASS.defaultBlockState(), Blocks.PEARLESCENT_FROGLIGHT.defaultBlockState(),
            Blocks.SEA_LANTERN.defaultBlockState(), Blocks.MAGENTA_CONCRETE.defaultBlockState()),
        new Palette(Blocks.WHITE_CONCRETE.defaultBlockState(), Blocks.LIGHT_GRAY_CONCRETE.defaultBlockState(),
            Blocks.LIGHT_BLUE_STAINED_GLASS.defaultBlockState(), Blocks.SEA_LANTERN.defaultBlockState(),
            Blocks.VERDANT_FROGLIGHT.defaultBlockState(), Blocks.CYAN_CONCRETE.defaultBlockState()),
        new Palette(Blocks.BLACK_CONCRETE.defaultBlockState(), Blocks.GRAY_CONCRETE.defaultBlockState(),
            Blocks.PURPLE_STAINED_GLASS.defaultBlockState(), Blocks.PEARLESCENT_FROGLIGHT.defaultBlockState(),
            Blocks.OCHRE_FROGLIGHT.defaultBlockState(), Blocks.PURPLE_CONCRETE.defaultBlockState()),
        new Palette(Blocks.CYAN_TERRACOTTA.defaultBlockState(), Blocks.BLACK_TERRACOTTA.defaultBlockState(),
            Blocks.GRAY_STAINED_GLASS.defaultBlockState(), Blocks.SHROOMLIGHT.defaultBlockState(),
            Blocks.SEA_LANTERN.defaultBlockState(), Blocks.ORANGE_CONCRETE.defaultBlockState()),
        new Palette(Blocks.POLISHED_BLACKSTONE.defaultBlockState(), Blocks.BLACKSTONE.defaultBlockState(),
            Blocks.RED_STAINED_GLASS.defaultBlockState(), Blocks.PEARLESCENT_FROGLIGHT.defaultBlockState(),
            Blocks.REDSTONE_BLOCK.defaultBlockState(), Blocks.RED_CONCRETE.defaultBlockState()),
        new Palette(Blocks.LIGHT_GRAY_CONCRETE.defaultBlockState(), Blocks.CYAN_CONCRETE.defaultBlockState(),
            Blocks.CYAN_STAINED_GLASS.defaultBlockState(), Blocks.VERDANT_FROGLIGHT.defaultBlockState(),
            Blocks.PEARLESCENT_FROGLIGHT.defaultBlockState(), Blocks.LIME_CONCRETE.defaultBlockState()),
        new Palette(Blocks.TERRACOTTA.defaultBlockState(), Blocks.WHITE_TERRACOTTA.defaultBlockState(),
            Blocks.ORANGE_STAINED_GLASS.defaultBlockState(), Blocks.VERDANT_FROGLIGHT.defaultBlockState(),
            Blocks.OCHRE_FROGLIGHT.defaultBlockState(), Blocks.LIME_CONCRETE.defaultBlockState()),
        new Palette(Blocks.POLISHED_ANDESITE.defaultBlockState(), Blocks.BLUE_TERRACOTTA.defaultBlockState(),
            Blocks.BLUE_STAINED_GLASS.defaultBlockState(), Blocks.SEA_LANTERN.defaultBlockState(),
            Blocks.PEARLESCENT_FROGLIGHT.defaultBlockState(), Blocks.BLUE_CONCRETE.defaultBlockState()),
        new Palette(Blocks.MOSSY_STONE_BRICKS.defaultBlockState(), Blocks.CRACKED_STONE_BRICKS.defaultBlockState(),
            Blocks.TINTED_GLASS.defaultBlockState(), Blocks.PEARLESCENT_FROGLIGHT.defaultBlockState(),
            Blocks.SHROOMLIGHT.defaultBlockState(), Blocks.PURPLE_CONCRETE.defaultBlockState())
    };

    /** palette index for the cell — MEGA cities may pick their own */
    static int pal(long seed, int cx, int cz) {
        // In MEGA mode MegaLayout.nc decides whether the city picks its own palette index; when it
        // is false, the generic per-cell draw below still applies.
        if (MEGA && MegaLayout.nc(seed)) return MegaLayout.palette(seed, cx, cz);
        // Salt 8 keeps this draw apart from the type, height and architecture draws on the same
        // (cx, cz).
        return r(seed, cx, cz, 8, 6);
    }

    // market stall awnings
    private static final BlockState[] CANOPY = {
        Blocks.RED_WOOL.defaultBlockState(),     Blocks.CYAN_WOOL.defaultBlockState(),
        Blocks.MAGENTA_WOOL.defaultBlockState(), Blocks.YELLOW_WOOL.defaultBlockState(),
        Blocks.LIME_WOOL.defaultBlockState(),    Blocks.ORANGE_WOOL.defaultBlockState(),
    };

    /** MEGA layout — delegates lots, streets and heights to {@link MegaLayout} */
    public static boolean MEGA = false;

    // ── HASH ──
    static long mix(long z) {
        // Each xor with a 33-bit right shift folds high bits into low ones, and each multiply
        // spreads low bits upward, so inputs one bit apart give unrelated outputs.
        z = (z ^ (z >>> 33)) * 0xff51afd7ed558ccdL;
        z = (z ^ (z >>> 33)) * 0xc4ceb9fe1a85ec53L;
        return z ^ (z >>> 33);
    }
    /**
     * The ints are widened to long before the multiply, so the products do not wrap at 32 bits.
     * The two different multipliers make (a, b) and (b, a) hash differently.
     */
    static long hash(long seed, int a, int b) { return mix(seed ^ (a * 0x4f9939f508L) ^ (b * 0x1ef1565bd5L)); }
    static int r(long seed, int a, int b, int salt, int mod) {
        // Adding salt times a constant gives each salt its own stream for the same coordinates.
        // floorMod keeps the result in 0..mod-1 even for a negative hash, and mod must be positive
        // or floorMod throws. Example: r(seed, cx, cz, 4, 6) is one of 0..5.
        return (int) Math.floorMod(hash(seed + salt * 0x9e3779b97f4a7c15L, a, b), (long) mod);
    }

    /** orientation index 0..3 taken from the seed */
    public static int attach(long seed) { return (int) (seed >> 1) & 3; }

    /** deterministic permutation of the 16 cell slots; each index picks a distinct slot for a special lot */
    static int special(long seed, int i) {
        // The permutation is rebuilt from the seed alone on every call, so indices 0, 1 and 2 read
        // the same permutation and name distinct slots. i must be 0..15.
        int[] p = new int[16];
        for (int k = 0; k < 16; k++) p[k] = k;
        for (int k = 15; k > 0; k--) { // Fisher-Yates by hash
            // j ranges over 0..k as Fisher-Yates requires, so p stays a permutation of 0..15. The
            // fixed 99 keeps these draws apart from other hashes of small coordinates.
            int j = (int) Math.floorMod(hash(seed, k, 99), (long) (k + 1));
            int t = p[k]; p[k] = p[j]; p[j] = t;
        }
        return p[i];
    }

    /** whether the cell belongs to the tall band of the city profile */
    public static boolean cdown(long seed, int cx, int cz) {
        if (MEGA) return MegaLayout.cdown(seed, cx, cz);
        boolean down = (seed & 1L) == 1L;
        int a = attach(seed), u = 0, v = 0;
        // The four attach values rotate or mirror the grid so that u counts cells in from one
        // seeded edge and v runs along it. Example: attach 0 with cx = 3 gives u = 0.
        switch (a) { case 0 -> { u = 3 - cx; v = cz; } case 1 -> { u = cx; v = cz; }
                     case 2 -> { u = 3 - cz; v = cx; } default -> { u = cz; v = cx; } };
        // prof is a per-row depth from 0 to 2. Down seeds draw from a table weighted toward
        // shallower depths.
        int[] e = down ? new int[]{ 0, 0, 1, 1, 2 } : new int[]{ 0, 0, 1, 2, 2 };
        // The draw is keyed by (v, a), not by the cell, so every cell of a row shares one depth
        // and the band forms a stepped front.
        int prof = e[r(seed, v, a, 50, e.length)];
        // Example: a non-down seed with prof 2 makes u = 0 and 1 tall and u = 2 and 3 short, and a
        // down seed with the same prof does the reverse. prof 0 makes a whole row follow down.
        return u < prof ? !down : down;
    }
    /** lot type, one of the T_* constants */
    public static int lotType(long seed, int cx, int cz) {
        if (MEGA) return MegaLayout.lotType(seed, cx, cz);
        int si = cx * CELLS + cz;
        if (down(seed)) {
            // Down seeds test the special slots first, so the spire and the plaza win even on a
            // tall cell. These seeds never produce a market or gang lot.
            if (si == special(seed, 0)) return 5;
            if (si == special(seed, 1)) return 3;
            if (cdown(seed, cx, cz)) return 0;
            return r(seed, cx, cz, 3, 3) == 0 ? 1 : 0;
        }
        // Other seeds test the tall band first. A special slot that lands on a tall cell becomes
        // an ordinary tower, and the city then lacks that special lot.
        if (cdown(seed, cx, cz)) return 0;
        if (si == special(seed, 0)) return 2;
        if (si == special(seed, 1)) return 3;
        if (si == special(seed, 2)) return 4;
        // mid-rise blocks are rarer in the inner 2×2
        boolean inner = cx >= 1 && cx <= 2 && cz >= 1 && cz <= 2;
        // The odds of a mid-rise are 1 in 4 on the inner 2×2 and 1 in 3 elsewhere; every other
        // cell is a tower.
        return r(seed, cx, cz, 3, inner ? 4 : 3) == 0 ? 1 : 0;
    }

    // ── ARCHITECTURES ──
    static final int A_STEP = 0, A_CYL = 1, A_TWIN = 2, A_PODIUM = 3, A_DOME = 4,
                     A_OCTA = 5, A_L = 6, A_MEGA = 7, A_BRACE = 8, A_NEEDLE = 9, A_SLAB = 10;
    /** building height of the cell; 0 for lots without a building */
    public static int height(long seed, int cx, int cz) {
        if (MEGA) return MegaLayout.height(seed, cx, cz);
        int t = lotType(seed, cx, cz);
        // Tall-band towers get 90..140 on the inner 2×2 and 55..95 elsewhere, in steps of 10.
        if (t == 0 && cdown(seed, cx, cz))
            return (cx >= 1 && cx <= 2 && cz >= 1 && cz <= 2) ? 90 + 10 * r(seed, cx, cz, 4, 6)
                : 55 + 10 * r(seed, cx, cz, 4, 5); // TALL TIER
        if (t == 5) return 150;
        // Ordinary towers get 50..80 inside and 25..60 outside, in steps of 5. Example: an outer
        // cell drawing 3 gets 25 + 15 = 40.
        if (t == 0) {
            boolean inner = (cx >= 1 && cx <= 2 && cz >= 1 && cz <= 2);
            return (inner ? 50 : 25) + 5 * r(seed, cx, cz, 4, inner ? 7 : 8);
        }
        // Mid-rises are 15, 20 or 25 high. Gang lots report 11, which top lifts to its floor of
        // 34, and markets and plazas report 0.
        if (t == 1) return 15 + 5 * r(seed, cx, cz, 5, 3);
        if (t == 4) return 11;
        return 0;
    }
    /** upper bound of generated blocks in the column at (x,z) */
    public static int top(long s, int worldX, int worldZ) {
        if (MEGA) {
            int[] m = MegaLayout.lotAt(s, worldX, worldZ);
            // lotAt's first two entries are the lot's cell indices, the same pair that surface and
            // at pass on as cx and cz.
            if (m != null) return Math.max(34, height(s, m[0], m[1]) + (cdown(s, m[0], m[1]) ? 36 : 12));
            int[] mini = MegaLayout.miniAt(s, worldX, worldZ);
            return mini != null ? Math.max(30, mini[5] + 2) : 30;
        }
        int lx = worldX % CELL, lz = worldZ % CELL;
        // Roads, the closing road strip and everything past the grid report a fixed 30.
        if (worldX >= CityLayout.CELLS * CELL || worldZ >= CityLayout.CELLS * CELL || lx < ROAD || lz < ROAD) return 30;
        // The headroom covers the parts vol draws above h. Tall cells get 36 because A_NEEDLE,
        // which only they use, has a finial reaching h + 29; other cells get 12 for caps, rooftop
        // signs and antennas up to h + 7. Example: a 140 tower gives 176, a 25 tower gives 37.
        return Math.max(34, height(s, worldX / CELL, worldZ / CELL) + (cdown(s, worldX / CELL, worldZ / CELL) ? 36 : 12));
    }
    static final BlockState AIR = Blocks.AIR.defaultBlockState();
    public static final BlockState ASPHALT = Blocks.BLACK_CONCRETE.defaultBlockState();
    static final BlockState ASPHALT2 = Blocks.GRAY_CONCRETE.defaultBlockState();
    public static final BlockState LINE_Y = Blocks.YELLOW_CONCRETE.defaultBlockState(),
        LINE_W = Blocks.WHITE_CONCRETE.defaultBlockState();
    static final BlockState WALK = Blocks.SMOOTH_STONE.defaultBlockState(),
        CURB = Blocks.POLISHED_ANDESITE.defaultBlockState(),
        POLE = Blocks.POLISHED_BLACKSTONE_WALL.defaultBlockState(), LAMP = Blocks.SEA_LANTERN.defaultBlockState();

    public static BlockState surface(long s, int x, int z) {
        if (MEGA) {
            int[] lot = MegaLayout.lotAt(s, x, z);
            if (lot != null) return lotSurface(s, lot[0], lot[1], lot[2], lot[3], x, z);
            if (MegaLayout.miniAt(s, x, z) != null) return Blocks.POLISHED_ANDESITE.defaultBlockState();
            BlockState street = MegaLayout.street(s, x, z);
            return street != null ? street : MegaLayout.openGround(s, x, z);
        }
        // For x ≥ 144, lx = x - 144, so the strip that closes SIZE at 152 reads as road while cx
        // is clamped to 3. The same holds for z.
        int lx = x >= CityLayout.CELLS * CELL ? x - CityLayout.CELLS * CELL : x % CELL, lz = z >= CityLayout.CELLS * CELL ? z - CityLayout.CELLS * CELL : z % CELL;
        int cx = Math.min(CityLayout.CELLS - 1, x / CELL), cz = Math.min(CityLayout.CELLS - 1, z / CELL);
        boolean road = lx < ROAD, roadZ = lz < ROAD;
        if (!road && !roadZ) return lotSurface(s, cx, cz, lx, lz, x, z);
        if (x < CityLayout.CELLS * CELL && z < CityLayout.CELLS * CELL && vent(s, x, z, lx, lz))
            return Blocks.CAMPFIRE.defaultBlockState();
        // Down seeds get lamps and blue-toned paving; other seeds get froglights and purple tones.
        boolean lit = down(s);
        BlockState L = lit ? LAMP : Blocks.PEARLESCENT_FROGLIGHT.defaultBlockState(),
            A = lit ? Blocks.LIGHT_BLUE_STAINED_GLASS.defaultBlockState()
                    : Blocks.PURPLE_STAINED_GLASS.defaultBlockState(),
            A2 = lit ? Blocks.POLISHED_BLACKSTONE.defaultBlockState()
                     : Blocks.POLISHED_DEEPSLATE.defaultBlockState(),
            A3 = lit ? Blocks.BLUE_TERRACOTTA.defaultBlockState()
                     : Blocks.PURPLE_TERRACOTTA.defaultBlockState();
        // The stripe axis is drawn per intersection from x / CELL and z / CELL, and even offsets
        // across that axis are yellow.
        if (road && roadZ) // intersection: striped in one seeded direction
            return (r(s, x / CELL, z / CELL, 40, 2) == 0 ? lx : lz) % 2 == 0 ? LINE_Y : ASPHALT;
        // across is the position across the road width (0..7), and along the position down the strip.
        int across = road ? lx : lz, along = road ? lz : lx;
        // When only one road coordinate is under 8, along starts at 8. Rows 8 and 9 are therefore
        // the first past the intersection and hold a crossing striped every other block.
        if (along >= 8 && along < 10) return across % 2 == 0 ? LINE_Y : ASPHALT;
        boolean curb = across == 0 || across == 7;
        // Lamp pads sit on the two middle lanes every fourth row: along 10, 14, 18 and so on.
        boolean lampPad = (across == 3 || across == 4) && along % 4 == 2;
        // Lamp pads are tested before the curb and the gutter, so at along 18 the middle lanes
        // hold lamps rather than glass.
        if (lampPad) return L;
        if (curb) return WALK;
        // every 9th row across the road is a glass gutter
        if (along % 9 == 0) return A;
        boolean alt = (across + along) % 2 == 0;
        return alt ? A2 : A3;
    }

    static BlockState lotSurface(long seed, int cx, int cz, int lx, int lz, int x, int z) {
        int t = lotType(seed, cx, cz);
        // The inner 24×24 matches the footprint lotColumn builds on, and its floor depends on lot
        // type. Gang yards draw gravel per world block, about one block in three.
        if (lx >= 10 && lx < 34 && lz >= 10 && lz < 34)
            return t == 5 ? ((lx + lz) % 3 == 0 ? Blocks.POLISHED_BLACKSTONE.defaultBlockState() : Blocks.POLISHED_DEEPSLATE.defaultBlockState())
                : t == 3 ? ((lx + lz) % 4 == 0 ? Blocks.POLISHED_DIORITE.defaultBlockState() : Blocks.POLISHED_ANDESITE.defaultBlockState())
                : t == 2 ? Blocks.STONE_BRICKS.defaultBlockState()
                : t == 4 ? (r(seed, x, z, 7, 3) == 0 ? Blocks.GRAVEL.defaultBlockState() : Blocks.CRACKED_STONE_BRICKS.defaultBlockState())
                : Blocks.POLISHED_ANDESITE.defaultBlockState();
        boolean side = lx == ROAD || lz == ROAD || lx == CELL - 1 || lz == CELL - 1;
        // side is the outer ring at 8 and 35, next to the roads. On that ring every block with (x
        // + z) % 4 == 0 is a light, dark stone on tall cells and pale stone elsewhere.
        return cdown(seed, cx, cz)
            ? (side ? ((x + z) % 4 == 0 ? LAMP : Blocks.POLISHED_BLACKSTONE.defaultBlockState()) : Blocks.POLISHED_DEEPSLATE.defaultBlockState())
            : (side ? ((x + z) % 4 == 0 ? Blocks.PEARLESCENT_FROGLIGHT.defaultBlockState() : CURB) : WALK);
    }

    public static BlockState at(long s, int x, int y, int z) {
        if (MEGA) {
            int[] lot = MegaLayout.lotAt(s, x, z);
            if (lot != null) return lotColumn(s, lot[0], lot[1], lot[2], lot[3], x, z, y);
            int[] mini = MegaLayout.miniAt(s, x, z);
            if (mini != null) return MegaLayout.mini(s, mini, y);
            if (MegaLayout.terminal(s, x, z)) return MegaLayout.terminalAt(y);
            if (y == 0 && MegaLayout.stash(s, x, z)) return MegaLayout.STASH;
            if (MegaLayout.lamp(s, x, z))
                return y >= 0 && y <= 4 ? POLE : (y == 5 ? LAMP : AIR);
            return AIR;
        }
        // This uses the same coordinate split as surface, so a column's ground block and the
        // blocks above it agree on road versus lot.
        int cx = Math.min(CELLS - 1, x / CELL), cz = Math.min(CELLS - 1, z / CELL),
            lx = x >= CELLS * CELL ? x - CELLS * CELL : x % CELL, lz = z >= CELLS * CELL ? z - CELLS * CELL : z % CELL;
        // The x, z < 144 test sends every column past the last cell to walkway, including columns
        // beyond SIZE whose lx would otherwise count as lot.
        boolean area = lx >= ROAD && lz >= ROAD && x < CELLS * CELL && z < CELLS * CELL;
        if (!area) return walkway(s, x, y, z, lx, lz);
        return lotColumn(s, cx, cz, lx, lz, x, z, y);
    }

    static BlockState lotColumn(long s, int cx, int cz, int lx, int lz, int x, int z, int y) {
        // The footprint lx, lz 10..33 is shifted to tx, tz 0..23, so each generator works in its
        // own local frame.
        if (lx >= 10 && lx < 34 && lz >= 10 && lz < 34) {
            int tx = lx - 10, tz = lz - 10;
            int type = lotType(s, cx, cz);
            // In MEGA mode, plaza and market lots with a positive shopKind leave their footprint
            // empty here.
            if (MEGA && (type == 3 || type == 2) && MegaLayout.shopKind(s, cx, cz) > 0) return AIR;
            if (type == 6) return MegaBuilding.at(MegaLayout.megaNum(s, cx, cz), tx, y, tz);
            return switch (type) {
                case 5 -> spire(tx, y, tz);
                case 2 -> market(s, cx, cz, tx, y, tz);
                // HOLO has to be set before plaza runs, because plaza reads it instead of taking a
                // parameter. The draw uses fixed arguments 5, 5, so every plaza of one seed shows
                // the same hologram.
                case 3 -> { HOLO = r(s, 5, 5, 46, 3); yield plaza(tx, y, tz); }
                case 4 -> gang(s, cx, cz, tx, y, tz);
                default -> building(s, cx, cz, tx, y, tz, height(s, cx, cz));
            };
        }
        // border is the outer ring at 8 and 35. Lamps stand where the coordinate along the edge is
        // 4 mod 9, which on 8..35 gives 13, 22 and 31. Corner blocks sit at 8 or 35 and never get
        // a lamp.
        boolean border = lx == ROAD || lz == ROAD || lx == CELL - 1 || lz == CELL - 1;
        // street lamps every 9 blocks along the lot edge, some carrying a camera
        if (border && (lx == ROAD || lx == CELL - 1 ? lz : lx) % 9 == 4) {
            if (y >= 0 && y <= 3) return POLE;
            if (y == 4) return LAMP;
            // About one lamp in three carries a camera, and only when ExtraContent.CAMERA is
            // non-null. Above the lamp, and where no camera is placed, control falls through to
            // the sign check.
            if (y == 5 && r(s, x, z, 77, 3) == 0 && ExtraContent.CAMERA != null) {
                // The camera faces the road on its side: west at lx 8, east at lx 35, north at lz
                // 8, south otherwise.
                Direction cd = lx == ROAD ? Direction.WEST : lx == CELL - 1 ? Direction.EAST
                    : lz == ROAD ? Direction.NORTH : Direction.SOUTH;
                return ExtraContent.CAMERA.defaultBlockState().setValue(CameraBlock.FACING, cd);
            }
        }
        // one glowing sign strip per side of tower and mid-rise lots
        int lot = lotType(s, cx, cz);
        // wall is the ring at 9 and 34, just inside border and just outside the footprint.
        boolean wall = lx == 9 || lx == 34 || lz == 9 || lz == 34;
        if (wall && (lot == 0 || lot == 1)) {
            int along = (lx == 9 || lx == 34) ? lz : lx;
            // slot encodes the cell's x index and which of the four sides this is, with cz passed
            // separately, so each side of each cell draws its own sign position.
            int slot = cx * CELLS + (lx == 9 ? 0 : lx == 34 ? 1
                : lz == 9 ? 2 : 3);
            int cell = 12 + r(s, slot, cz, 16, 16); // position along the side, 12..27
            // Tall-band strips rise to y 34, others to 13.
            boolean tall = cdown(s, cx, cz); int top = tall ? 34 : 13;
            if (along == cell && y >= 6 && y <= top) { Palette PLT = PALETTES[pal(s, cx, cz)];
            // Both ends are neon caps. Tall strips cycle in 3-block bands: a band whose y / 3 is
            // divisible by 3 is black, otherwise even bands are neon and odd ones neon2. So y
            // 9..11 is black, 12..14 neon and 15..17 neon2. Short strips alternate sign and neon2
            // block by block.
            return y == 6 || y == top ? PLT.neon
                : (tall ? ((y / 3) % 3 == 0 ? Blocks.BLACK_CONCRETE.defaultBlockState()
                            : (y / 3) % 2 == 0 ? PLT.neon : PLT.neon2)
                           : (y % 2 == 0 ? PLT.sign : PLT.neon2)); }
        }
        return AIR;
    }

    /** architecture of the cell's building, one of the A_* constants */
    static int arch(long s, int cx, int cz) {
        if (cdown(s, cx, cz)) {
            // The tall list repeats A_MEGA and A_BRACE, giving each 2 chances in 8. Ordinary
            // towers repeat A_CYL for 2 in 7, and mid-rises pick evenly from four forms.
            int[] A = { A_MEGA, A_BRACE, A_NEEDLE, A_SLAB, A_MEGA, A_BRACE, A_OCTA, A_STEP };
            return A[r(s, cx, cz, 21, A.length)];
        }
        if (lotType(s, cx, cz) == 1) return new int[]{ A_DOME, A_PODIUM, A_L, A_STEP }[r(s, cx, cz, 20, 4)];
        int[] A = { A_STEP, A_CYL, A_TWIN, A_PODIUM, A_OCTA, A_L, A_CYL };
        return A[r(s, cx, cz, 21, A.length)];
    }
    /**
     * Rotates the 24×24 footprint by k quarter turns so one vol shape can face four ways; world
     * undoes it. Example: k = 1 maps (0, 0) to (23, 0), and world(1, 23, 0) gives (0, 0).
     */
    static int[] uv(int k, int lx, int lz) { return switch (k) {
        case 1 -> new int[]{ 23 - lz, lx }; case 2 -> new int[]{ 23 - lx, 23 - lz };
        case 3 -> new int[]{ lz, 23 - lx }; default -> new int[]{ lx, lz }; };
    }
    static int[] world(int k, int u, int v) { return switch (k) { // inverse of uv()
        case 1 -> new int[]{ v, 23 - u }; case 2 -> new int[]{ 23 - u, 23 - v };
        case 3 -> new int[]{ 23 - v, u }; default -> new int[]{ u, v }; };
    }
    /** whether (u, v, y) lies inside the building mass of architecture a */
    static boolean vol(int a, int u, int v, int y, int h, int rise) { if (u < 0 || v < 0 || u > 23 || v > 23 || y < 0) return false;
        // 134.56 is 11.6 squared, so round shapes reach the footprint sides; 112.36 is 10.6
        // squared.
        double du = u - 11.5, dv = v - 11.5, r2 = du * du + dv * dv;
        return switch (a) {
            // The setbacks round down to multiples of 5 so they land on floor lines. Example h =
            // 60: lower = 25 and mid = 45, giving the full 24×24 below 25, 18×18 below 45 and
            // 12×12 up to 59.
            case A_STEP -> { int lower = Math.max(10, h * 9 / 20 / 5 * 5), mid = Math.max(lower + 5, h * 3 / 4 / 5 * 5);
                yield y < lower ? true : y < mid ? (u >= 3 && u <= 20 && v >= 3 && v <= 20)
                    : y < h && (u >= 6 && u <= 17 && v >= 6 && v <= 17); }
            // Two towers of height h and rise, joined by a 4×6 bridge five layers tall. Example h
            // = 60, rise = 45: 45 / 2 = 22, rounded down to 20, so the bridge fills y 20..24.
            case A_TWIN -> (u <= 9 && v >= 2 && v <= 21) ? y < h : (u >= 14 && v >= 2 && v <= 21) ? y < rise
                : (u >= 10 && u <= 13 && v >= 9 && v <= 14) && y >= (Math.min(h,rise)/2/5)*5 && y <= (Math.min(h,rise)/2/5)*5+4;
            // The dome ignores h. Below 8 it is a drum of radius 11.6; above 8 it is an ellipsoid
            // squashed by 1.3 that closes at y 18.
            case A_DOME -> y < 8 ? r2 <= 134.56 : r2 + (y - 8) * (y - 8) * 1.3 <= 134.56;
            case A_OCTA -> {
                if (y < h) yield Math.abs(du) + Math.abs(dv) <= 16.5;
                int k = y - h; yield y < h + 4 && Math.abs(du) <= 9.5 - k * 2 && Math.abs(dv) <= 9.5 - k * 2
                    && Math.abs(du) + Math.abs(dv) <= 13.5 - k * 2.5; } // pyramid cap
            // The u ≤ 11 arm runs to h. The v ≤ 11 arm stops at three fifths of h, rounded down to
            // 5 and at least 10.
            case A_L -> (u <= 11 && y < h) || (v <= 11 && y < Math.max(10, (h * 3 / 5) / 5 * 5));
            // Full footprint up to h - 20, a 16×16 core up to h, then a three-layer 8×8 crown.
            case A_MEGA -> y < h - 20 ? true
                : y < h ? (u >= 4 && u <= 19 && v >= 4 && v <= 19)
                : y < h + 3 && (u >= 8 && u <= 15 && v >= 8 && v <= 15);
            case A_BRACE -> y < h;
            case A_PODIUM -> y < 10 ? true : (u >= 10 && v >= 10 && y < h);
            // Above h, the cap's radius shrinks by 2.2 per layer from 9, for four layers.
            case A_CYL -> { if (y < h) yield r2 <= 134.56;
                double cap = 9.0 - (y - h) * 2.2; yield y < h + 4 && r2 <= cap * cap; }
            // A cylinder of radius 10.6, a four-layer cone starting at radius 7, then a 3×3 finial
            // up to h + 29.
            case A_NEEDLE -> y < h ? r2 <= 112.36 : y < h + 4 ? r2 <= (7 - (y - h) * 1.5) * (7 - (y - h) * 1.5)
                : y < h + 30 && Math.abs(du) <= 1 && Math.abs(dv) <= 1; // spire finial
            case A_SLAB -> y < h && v >= 6 && v <= 17;
            default -> y < h;
        };
    }
    /** ladder position (u, v) for the architecture */
    static int[] ladder(int a) { return switch (a) { case 2 -> new int[]{5, 11}; case 3 -> new int[]{17, 17}; case 6 -> new int[]{5, 5}; default -> new int[]{11, 11}; }; }
    /**
     * Finds one block by rotating into the shape frame, asking vol whether the block is mass, and
     * then choosing roof detail, ladder, dome shell, interior or facade from which neighbours are
     * mass.
     */
    private static BlockState building(long seed, int cx, int cz, int lx, int y, int lz, int h) {
        Palette PLT = PALETTES[pal(seed, cx, cz)];
        int k = r(seed, cx, cz, 22, 4); // footprint rotation
        int a = arch(seed, cx, cz);
        // Example h = 60 with a draw of 2: rise = max(15, 45) = 45. vol uses rise only for A_TWIN.
        int rise = Math.max(15, h - 5 * (1 + r(seed, cx, cz, 23, 4))); // height of the lower wing
        int[] uv = uv(k, lx, lz); int u = uv[0], v = uv[1]; boolean inMass = vol(a, u, v, y, h, rise);
        int[] LXY = ladder(a);
        if (!inMass) {
            // If the mass below has an open side, this block is on the roof edge and gets a
            // parapet with neon on every third diagonal. Domes skip the parapet.
            if (y > 0 && vol(a, u, v, y - 1, h, rise)) { // roof level directly above the mass
                if ((!vol(a, u+1, v, y-1, h, rise)||!vol(a, u-1, v, y-1, h, rise)||!vol(a, u, v+1, y-1, h, rise)||!vol(a, u, v-1, y-1, h, rise)) && a != 4)
                    return (u + v) % 3 == 0 ? PLT.neon : PLT.band;
                // About 1 roof block in 37 is iron. lx * 31 + y is hashed so that roofs at
                // different heights differ.
                if (r(seed, lx * 31 + y, lz, 24, 37) == 0) return Blocks.IRON_BLOCK.defaultBlockState();
            }
            // rooftop sign behind the front wall
            if (a != 4 && y > h && y <= h + 7) { int frontV = -1;
                // frontV is the first v at column 11 inside the top layer, which is the front
                // roof edge.
                for (int vv = 0; vv < 24; vv++) if (vol(a, 11, vv, h - 1, h, rise)) { frontV = vv; break; }
                // The sign needs its row to sit on the roof: u 5..18 are the 14 columns within 6.5
                // of the centre, and (u, frontV) must be in the top layer. hu 0..13 is scaled by
                // 19 / 13 onto the 20 screen columns, so hu 13 reaches column 19.
                if (frontV >= 0 && v == frontV + 1 && Math.abs(u - 11.5) <= 6.5 && vol(a, u, frontV, h - 1, h, rise)) { int hu = u - 5, ht = y - h - 1;
                    // The first layer above the roof holds legs on every fourth column. The screen
                    // fills y h + 2 to h + 7 as rows 0..5 with height 5, so rows 0 and 5 form its
                    // frame.
                    if (ht == 0) return hu % 4 == 0 ? PLT.frame : AIR;
                    return screen(r(seed, cx, cz, 41, 4), Math.max(0, Math.min(19, hu * 19 / 13)), ht - 1, 5, r(seed, cx, cz, 42, 5)); } }
            // antenna with a lamp on top
            if (u == LXY[0]+2 && v == LXY[1]+2 && y >= h && y <= h + 7 && a != 4 && vol(a, u, v, h - 1, h, rise))
                return y == h + 7 ? Blocks.REDSTONE_LAMP.defaultBlockState() : Blocks.LIGHTNING_ROD.defaultBlockState();
            return AIR; }
        // backing column the ladder hangs on
        if (a != 4 && u == LXY[0]-1 && v == LXY[1] && y >= 1 && vol(a, u, v, y + 1, h, rise) && insideAll(a, u, v, y, h, rise)) return PLT.frame;
        // The column at the ladder's u - 1 is frame wherever it is fully enclosed and below the
        // top layer, so the ladder always has a wall and that wall never shows on a facade. The
        // ladder column itself replaces every mass block from y 1 up, cutting through each floor
        // and the roof.
        if (a != 4 && u == LXY[0] && v == LXY[1] && y >= 1) {
            int[] f0 = world(k, LXY[0], LXY[1]), f1 = world(k, LXY[0] - 1, LXY[1]); // ladder faces away from its backing column
            // Both shape positions are mapped back to the lot because after rotation k the backing
            // column may lie along either axis. Example k = 1: f0 = (11, 12), f1 = (11, 13); the x
            // values match and f0's z is smaller, so the result is NORTH.
            Direction fd = f0[0] > f1[0] ? Direction.EAST : f0[0] < f1[0] ? Direction.WEST : f0[1] > f1[1] ? Direction.SOUTH : Direction.NORTH;
            return Blocks.LADDER.defaultBlockState().setValue(LadderBlock.FACING, fd); }
        // Each flag is true when the neighbour on that side is outside the mass, meaning this
        // block lies on that face.
        boolean xp = !vol(a, u + 1, v, y, h, rise), xm = !vol(a, u - 1, v, y, h, rise);
        boolean zp = !vol(a, u, v + 1, y, h, rise), zm = !vol(a, u, v - 1, y, h, rise);
        boolean out = xp||xm||zp||zm;
        boolean over = !vol(a, u, v, y + 1, h, rise); // the top layer of the mass
        // Above y 8 domes are hollow. Layer 8 is neon at the rim and smooth stone inside, the
        // shell mixes frame and light blue glass by (u + v + y) % 4, and the inside is air.
        if (a == 4 && y >= 8) return // dome shell
            y == 8 && out ? PLT.neon : (over || out) ? ((u + v + y) % 4 == 0 ? PLT.frame : Blocks.LIGHT_BLUE_STAINED_GLASS.defaultBlockState()) : y == 8 ? Blocks.SMOOTH_STONE.defaultBlockState() : AIR;
        if (!out) { // interior
            // The top interior layer is a ceiling with a lamp wherever u and v are both 3 mod 6.
            if (over) return u % 6 == 3 && v % 6 == 3 ? LAMP : Blocks.SMOOTH_STONE.defaultBlockState();
            boolean tall = cdown(seed, cx, cz);
            // Every fifth layer is a floor. Interiors.floor may supply the block, and a null
            // result falls back to andesite at y 0 or to stone with the lamp grid.
            if (y % 5 == 0) { BlockState FL = Interiors.floor(seed, cx, cz, a, u, v, y, h, rise, tall);
                if (FL != null) return FL;
                return y == 0 ? Blocks.POLISHED_ANDESITE.defaultBlockState() : (u % 6 == 3 && v % 6 == 3 ? LAMP : Blocks.SMOOTH_STONE.defaultBlockState()); }
            // y - y % 5 + 4 is this storey's last layer. If a setback removes it, the storey is
            // left empty instead of furnished.
            if (!vol(a, u, v, y - y % 5 + 4, h, rise)) return AIR;
            return Interiors.furnish(seed, cx, cz, a, k, u, v, y, h, rise, LXY, tall);
        }
        // run is the position along this face: v on u-facing sides and u on v-facing ones. The
        // window, mullion, screen and sign patterns all key off it.
        int run = (xp||xm) ? v : u;
        boolean corner = (xp||xm) && (zp||zm);
        if (over) return PLT.band;
        if (corner) return PLT.frame;
        // Ground storey: band at y 0, doorways two high where run % 11 is 5 or 6 (runs 5, 6, 16,
        // 17), neon2 at y 4, and glass between frames on every fourth run.
        if (y <= 4) { if (y == 0) return PLT.band;
            if (y <= 2 && (run % 11 == 5 || run % 11 == 6)) return AIR; // ground-floor openings
            if (y == 4) return PLT.neon2;
            return run % 4 == 0 ? PLT.frame : Blocks.GLASS.defaultBlockState(); }
        // Floor lines fall every 5 layers. Cylinders and octagons may light them neon, decided
        // once per building.
        if (y % 5 == 0) return (a == 1 || a == 5) && r(seed, cx, cz, 25, 2) == 0 ? PLT.neon : PLT.band;
        // Vertical neon stripes at runs 6 and 17 are each decided once per building.
        if (run == 6 && r(seed, cx, cz, 9, 2) == 0) return PLT.neon;
        if (run == 17 && r(seed, cx, cz, 26, 2) == 0) return PLT.neon2;
        // side numbers the face by the first open direction, in the order +u, -u, +v, -v.
        int side = xp?0:xm?1:zp?2:3; boolean lit = cdown(seed, cx, cz);
        // facade screen on one side of ordinary towers
        if (!lit && h >= 30 && a != 1 && a != 4) {
            // Ordinary towers of 30 or more, except cylinders and domes, get one screen on a
            // seeded side. It runs from y 8 to min(h - 6, 30), and runs 4..19 are stretched by 19
            // / 15 onto 20 columns. Example h = 30: screen height 16.
            int screenBottom = 8;
            int screenTop = Math.min(h - 6, 30);
            if (side == r(seed, cx, cz, 43, 4) && run >= 4 && run <= 19 && y >= screenBottom && y <= screenTop) return screen(r(seed, cx, cz, 44, 4), (run - 4) * 19 / 15, y - screenBottom, screenTop - screenBottom, r(seed, cx, cz, 45, 5));
        }
        // BRACE diagonals are frames where run + y or run - y is a multiple of 14; floorMod keeps
        // the second test correct when run < y.
        if (lit) { if (a == 8 && ((run + y) % 14 == 0 || Math.floorMod(run - y, 14) == 0)) return PLT.frame; // diagonal bracing
            // large facade screen on tall-band towers
            int bigScreenSide = r(seed, cx, cz, 30, 4); int bigScreenBottom = 12, bigScreenTop = Math.min(h - 8, 52);
            // Runs 2..21 map one to one onto columns 0..19, from y 12 to min(h - 8, 52). The
            // screen is drawn only when that span is at least 12 and the shape is not A_NEEDLE.
            // Example h = 55: height 35.
            if (side == bigScreenSide && run >= 2 && run <= 21 && y >= bigScreenBottom && y <= bigScreenTop && bigScreenTop - bigScreenBottom >= 12 && a != 9)
                return screen(r(seed, cx, cz, 31, 4), run - 2, y - bigScreenBottom, bigScreenTop - bigScreenBottom, r(seed, cx, cz, 32, 3));
            if (y >= h - 1 && run % 6 == 0) return Blocks.SHROOMLIGHT.defaultBlockState(); }
        // sign panel on one facade at a seeded height
        int sill = 7 + 5 * r(seed, cx, cz, 10 + side, Math.max(1, (h - 12) / 5));
        // sill is 7 plus a multiple of 5, drawn per side, and Math.max keeps the modulus at least
        // 1 for low buildings. Example h = 60: the modulus is 9, so sill is 7..47. side % 2
        // matching one bit picks sides 0 and 2 or sides 1 and 3, one on each axis.
        if (side % 2 == r(seed, cx, cz, 27, 2) && run >= 13 && run <= 19 && y >= sill && y <= sill + 3 && a != 1)
            return (run == 13 || run == 19 || y == sill || y == sill + 3) ? PLT.neon
                : ((run * 3 + y) % 5 < 2 ? Blocks.BLACK_CONCRETE.defaultBlockState() : PLT.sign);
        // Mullions fall on every fourth run except on A_CYL, which uses every third run instead;
        // A_NEEDLE gets both.
        if (run % 4 == 0 && a != 1) return PLT.frame;    // mullions
        if ((a == 1 || a == 9) && run % 3 == 0) return PLT.frame;
        // windows: a few lit per floor
        int dip = r(seed, (cx*97 + u) * 31 + v, cz*89 + y/5, 28, 10);
        // dip is hashed from u, v and storey y / 5, so each window keeps one state for its whole
        // storey. Tall cells light 2 windows in 10; other buildings light 3 in 10 in three colours
        // and glaze the rest.
        if (lit) { if (dip == 0) return Blocks.SEA_LANTERN.defaultBlockState(); if (dip == 1) return PLT.neon2; return Blocks.BLACK_STAINED_GLASS.defaultBlockState(); }
        return dip < 3 ? (dip == 0 ? PLT.neon2 : dip == 1 ? Blocks.OCHRE_FROGLIGHT.defaultBlockState() : Blocks.SEA_LANTERN.defaultBlockState()) : PLT.glass;
    }
    private static final BlockState[] GLOW = { Blocks.PEARLESCENT_FROGLIGHT.defaultBlockState(),
        Blocks.SEA_LANTERN.defaultBlockState(), Blocks.OCHRE_FROGLIGHT.defaultBlockState(),
        Blocks.VERDANT_FROGLIGHT.defaultBlockState(), Blocks.SHROOMLIGHT.defaultBlockState() };
    private static final BlockState DARK = Blocks.BLACK_CONCRETE.defaultBlockState();
    /** hologram variant of the plaza being generated, set just before {@link #plaza} */
    private static int HOLO;

    /** one pixel of a 20-wide screen: gray frame around a pattern picked by style */
    static BlockState screen(int style, int u, int v, int h, int id) {
        // u must be 0..19 and v 0..h. Since the border ring is frame, h is the index of the top
        // row, not the row count.
        if (u == 0 || u == 19 || v == 0 || v == h) return Blocks.GRAY_CONCRETE.defaultBlockState();
        // The offsets 0, 1 and 3 modulo 5 give three distinct colours for any id.
        BlockState c1 = GLOW[id % GLOW.length], c2 = GLOW[(id + 1) % GLOW.length], c3 = GLOW[(id + 3) % GLOW.length];
        double cu = 9.5, cv = h * 0.55, du = u - cu, dv = v - cv;
        return switch (style) {
            // Distance rings around column 9.5 at 55% of the height, with v stretched by 1.4.
            // Rings at 0 and 2 mod 4 light in two colours; the others stay dark.
            case 0 -> { int rr = (int) Math.sqrt(du * du + dv * dv * 1.4); // concentric rings
                yield rr % 4 == 0 ? c1 : rr % 4 == 2 ? c2 : DARK; }
            // Each column gets a bar sw of 4..14 fifteenths of h, topped with c3. Example u = 1:
            // sw = 14, and with h = 20 rows below 18 fill and row 18 is c3.
            case 1 -> { int sw = (u * 7 + 3) % 11 + 4; // bar columns
                yield v < sw * h / 15 ? (v % 2 == 0 ? c1 : c2) : v == sw * h / 15 ? c3 : DARK; }
            // Cells are 6 columns by 7 rows with dark gutters. Each cell hashes to a 15-bit mask,
            // and pixel (col, row % 3) reads bit col * 3 + row % 3. Unlit pixels near the top
            // become c3.
            case 2 -> { int col = (u - 1) % 6, row = v % 7, cell = (u - 1) / 6 * 31 + v / 7; // hashed glyph grid
                yield (col == 5 || row == 6) ? DARK : ((int)(mix(cell * 7919L) & 0x7fff) >> (col * 3 + row % 3) & 1) == 1 ? c1 : (v > h - 6 ? c3 : DARK); }
            // A slanted stroke through the centre, over bands of c1 in the upper half, c2 in the
            // next quarter and dark at the bottom.
            default -> { boolean mark = Math.abs(du - dv * 0.6) < 1.2; // diagonal stroke over a gradient
                if (mark) yield c3; yield v > h / 2 ? c1 : (v > h / 4 ? c2 : DARK); }
        };
    }

    /** spire lot: glass base, central shaft to y=150 with ring lights */
    private static BlockState spire(int x, int y, int z) {
        int dx = x - 11, dz = z - 11;
        // The base is a 10×10 drum at 7..16 below y 20 with an open inside. The shell has doorways
        // three high and two wide on each side, and sea lantern bands at y 4, 9, 14 and 19.
        if (y < 20 && Math.abs(x - 11.5) <= 4.5 && Math.abs(z - 11.5) <= 4.5) {
            boolean shell = Math.abs(x - 11.5) > 3.5 || Math.abs(z - 11.5) > 3.5;
            return !shell ? (y == 0 ? Blocks.POLISHED_BLACKSTONE.defaultBlockState() : AIR) : y <= 2 && (x == 11 || x == 12 || z == 11 || z == 12) ? AIR /* doorways */
                : y % 5 == 4 ? Blocks.SEA_LANTERN.defaultBlockState() : Blocks.BLACK_STAINED_GLASS.defaultBlockState();
        }
        // A 4×4 shaft at 10..13 over y 20..149, banded every 10 layers, with a 2×2 core of lights.
        if (y >= 20 && y < 150 && Math.abs(x - 11.5) <= 1.5 && Math.abs(z - 11.5) <= 1.5)
            return y % 10 == 0 ? Blocks.PEARLESCENT_FROGLIGHT.defaultBlockState()
                : (x == 11 || x == 12) && (z == 11 || z == 12) ? Blocks.SEA_LANTERN.defaultBlockState() : Blocks.POLISHED_BLACKSTONE.defaultBlockState();
        // The rings sit at y 30, 50 and so on up to 130.
        if (y >= 20 && y < 140 && y % 20 == 10) { double rr = Math.sqrt((x-11.5)*(x-11.5)+(z-11.5)*(z-11.5)); if (rr >= 4.5 && rr <= 5.5) return Blocks.SEA_LANTERN.defaultBlockState(); } // light rings
        // Both 11 and 12 lie within 0.5 of 11.5, so the apex is a 2×2 cap.
        if (y == 150 && Math.abs(x - 11.5) <= 0.5 && Math.abs(z - 11.5) <= 0.5) return Blocks.SHROOMLIGHT.defaultBlockState(); // apex
        if (y == 0 && (x == 1 || x == 22 || z == 1 || z == 22) && (x + z) % 4 == 0) return Blocks.SMOOTH_QUARTZ_SLAB.defaultBlockState();
        return AIR;
    }

    /**
     * building uses this so the ladder's backing column only appears where all four neighbours are
     * mass.
     */
    private static boolean insideAll(int a, int u, int v, int y, int h, int rise) {
        return vol(a, u+1, v, y, h, rise) && vol(a, u-1, v, y, h, rise) && vol(a, u, v+1, y, h, rise) && vol(a, u, v-1, y, h, rise);
    }

    /** road vents; currently disabled */
    static boolean vent(long s, int x, int z, int lx, int lz) { return false; }

    private static BlockState walkway(long s, int x, int y, int z, int lx, int lz) {
        if (y == 0 && x < CELLS * CELL && z < CELLS * CELL && vent(s, x, z, lx, lz)) return Blocks.IRON_TRAPDOOR.defaultBlockState();
        return AIR;
    }

    /** market lot: awning stalls around a central light column */
    private static BlockState market(long s, int cx, int cz, int x, int y, int z) {
        // sx and sz place the block inside an 8×8 sub-square. A stall takes the 6×6 at 1..6, minus
        // the central 4..19 square and the aisles at 10..13 that cross the lot, so stalls are
        // partial squares around the edge.
        int sx = x % 8, sz = z % 8;
        boolean stall = !(x >= 4 && x <= 19 && z >= 4 && z <= 19 || sx < 1 || sx > 6 || sz < 1 || sz > 6
            || x >= 10 && x <= 13 || z >= 10 && z <= 13);
        if (stall) {
            // The canopy colour is drawn per sub-square, so each stall has one colour.
            BlockState canopy = CANOPY[r(s, x / 8, z / 8, 11, CANOPY.length)];
            boolean post = (sx == 1 || sx == 6) && (sz == 1 || sz == 6);
            if (y == 3) return canopy;
            if (y == 4 && sx >= 2 && sx <= 5 && sz >= 2 && sz <= 5) return canopy;
            if (post && y <= 2) return Blocks.SPRUCE_FENCE.defaultBlockState();
            if (y == 0 && (sx == 2 || sx == 5) && sz >= 2 && sz <= 5) return Blocks.SMOOTH_QUARTZ.defaultBlockState();
            if (y == 2 && sx == 3 && sz == 3) return Blocks.LANTERN.defaultBlockState();
            return AIR;
        }
        // The central 6×6 lies outside every stall. It gets a slab border and a 2×2 column up to y
        // 6, alternating froglight and glass.
        if (x >= 9 && x <= 14 && z >= 9 && z <= 14) {
            if (y == 0 && (x == 9 || x == 14 || z == 9 || z == 14)) return Blocks.POLISHED_BLACKSTONE_SLAB.defaultBlockState();
            if (x >= 11 && x <= 12 && z >= 11 && z <= 12 && y <= 6)
                return y % 2 == 0 ? Blocks.PEARLESCENT_FROGLIGHT.defaultBlockState() : Blocks.MAGENTA_STAINED_GLASS.defaultBlockState();
            return AIR;
        }
        return AIR;
    }

    /** plaza lot: fountain, planters and one of three holograms chosen by HOLO */
    private static BlockState plaza(int x, int y, int z) {
        // The fountain is centred on block (11, 11) using an integer r2, while the holograms use
        // 11.5 and float around y 20.
        int dx = x - 11, dz = z - 11;
        int r2 = dx * dx + dz * dz;
        double fx = x - 11.5, fz = z - 11.5, fy = y - 20.0;
        double dist = Math.sqrt(fx * fx + fy * fy + fz * fz);
        int holo = HOLO;
        // Variants 1 and 2 return inside their height band, so no other plaza block is drawn
        // there; variant 0 falls through.
        if (holo == 1 && y >= 13 && y <= 28) { // octahedron
            double oct = Math.abs(fx) + Math.abs(fy) + Math.abs(fz);
            boolean axis = Math.abs(fx) < 0.7 || Math.abs(fz) < 0.7 || Math.abs(fy) < 0.7;
            if (oct >= 7.3 && oct <= 8.3) return axis ? Blocks.SEA_LANTERN.defaultBlockState() : Blocks.CYAN_STAINED_GLASS.defaultBlockState();
            return AIR;
        }
        if (holo == 2 && y >= 12 && y <= 34) { // double helix
            // At 0.45 radians per layer a full turn takes about 14 layers. The strands are π apart
            // at radius 4.5, and x + 0.5 compares block centres.
            double turn = (y - 12) * 0.45;
            for (int strand = 0; strand < 2; strand++) {
                double px = 11.5 + Math.cos(turn + strand * Math.PI) * 4.5;
                double pz = 11.5 + Math.sin(turn + strand * Math.PI) * 4.5;
                if (Math.abs(x + 0.5 - px) < 0.9 && Math.abs(z + 0.5 - pz) < 0.9)
                    return strand == 0 ? Blocks.PEARLESCENT_FROGLIGHT.defaultBlockState() : Blocks.SEA_LANTERN.defaultBlockState();
            }
            // Every third layer, a rung joins the strands along the line through the centre at
            // angle turn, kept within ±4.
            if (y % 3 == 0 && Math.abs((x - 11.5) * Math.sin(turn) - (z - 11.5) * Math.cos(turn)) < 0.6
                && Math.abs(x - 11.5) <= 4.0 && Math.abs(z - 11.5) <= 4.0) return Blocks.LIGHT_BLUE_STAINED_GLASS.defaultBlockState();
            return AIR;
        }
        if (holo == 0 && y >= 13 && y <= 27) { // globe with a ring
            // The shell lies 5.6..6.5 from the centre. Adding 100 keeps floor(fy) positive so % 3
            // stripes evenly below the centre too.
            if (dist >= 5.6 && dist <= 6.5)
                return (Math.abs(fy) < 0.6 || Math.abs(fx) < 0.6 || Math.abs(fz) < 0.6 || (int) Math.floor(fy + 100.0) % 3 == 0)
                    ? Blocks.PEARLESCENT_FROGLIGHT.defaultBlockState() : Blocks.MAGENTA_STAINED_GLASS.defaultBlockState();
            double flat = Math.sqrt(fx * fx + fz * fz);
            if (y == 20 && flat >= 9.0 && flat <= 10.2)
                return (x + z) % 3 == 0 ? Blocks.SEA_LANTERN.defaultBlockState() : Blocks.LIGHT_BLUE_STAINED_GLASS.defaultBlockState();
        }
        // Example: (14, 15) has r2 9 + 16 = 25, so it is rim; anything under 20 is water.
        if (r2 <= 30 && r2 >= 20 && y == 0) return Blocks.SMOOTH_QUARTZ.defaultBlockState();
        if (r2 < 20 && y == 0) return Blocks.WATER.defaultBlockState();
        if (Math.abs(dx) <= 1 && Math.abs(dz) <= 1 && x <= 12 && z <= 12 && x >= 10 && z >= 10 && y >= 1 && y <= 13) {
            if (x == 11 && z == 11) return Blocks.SEA_LANTERN.defaultBlockState();
            return Blocks.LIGHT_BLUE_STAINED_GLASS.defaultBlockState();
        }
        // Bench slabs stand at x 2 and 21, at z 2, 7, 12, 17 and 22.
        if (y == 0 && (x == 2 || x == 21) && z % 5 == 2) return Blocks.SMOOTH_STONE_SLAB.defaultBlockState();
        if ((x == 0 || x == 23 || z == 0 || z == 23) && (x + z) % 6 == 0) {
            if (y == 0) return Blocks.MOSS_BLOCK.defaultBlockState();
            if (y == 1) return Blocks.AZALEA.defaultBlockState();
        }
        return AIR;
    }

    /** gang lot: ragged brick wall with a gate, barrels and a campfire in the yard */
    private static BlockState gang(long s, int cx, int cz, int x, int y, int z) {
        // Index 23 is the last column of the 24-wide footprint.
        int edge = 23;
        int wallTop = 11;
        if (x == 0 || x == edge || z == 0 || z == edge) {
            // along is x on the z walls and z on the x walls and at corners.
            int along = x != 0 && x != edge ? x : z;
            // r(...) / 3 adds 0..2, so each block's wall top is 8..10. Example: a draw of 7 keeps
            // y 0..10.
            if (y > wallTop - 3 + r(s, along, x + z, 12, 9) / 3) return AIR;
            if (along >= 10 && along <= 13 && y <= 3) return AIR; // gate
            // Graffiti blocks fill y 2..6 at along 2, 7, 12, 17 and 22, lime one time in three,
            // otherwise magenta.
            if (y >= 2 && y <= 6 && along % 5 == 2)
                return r(s, along, y, 13, 3) == 0 ? Blocks.LIME_TERRACOTTA.defaultBlockState() : Blocks.MAGENTA_TERRACOTTA.defaultBlockState();
            return r(s, along, y, 14, 4) == 0 ? Blocks.CRACKED_STONE_BRICKS.defaultBlockState() : Blocks.STONE_BRICKS.defaultBlockState();
        }
        // About 1 yard block in 17 holds a barrel. This is tested first, so a barrel can take a
        // corner or centre spot.
        if (y == 0 && r(s, x, z, 15, 17) == 0) return Blocks.BARREL.defaultBlockState();
        if (x == 11 && z == 11) {
            if (y == 0) return Blocks.CAULDRON.defaultBlockState();
            if (y == 1) return Blocks.CAMPFIRE.defaultBlockState();
        }
        if (y == 0 && (x == 4 || x == 19) && (z == 4 || z == 19)) return Blocks.CRYING_OBSIDIAN.defaultBlockState();
        return AIR;
    }

    static boolean isBlock(BlockState state, Block block) {
        return state.is(block);
    }
}
