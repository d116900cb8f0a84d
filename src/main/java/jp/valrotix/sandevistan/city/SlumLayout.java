/*
 * Maps any block position in a square slum district to a block state, keeping no state between
 * calls. off sorts each column into main-street band (-1), alley (-2) or plot offset 0..7. surface
 * and at dispatch on that class. Plot columns then use cellIdx and plotType to choose the shrine,
 * the food stall or a house, and each builder takes plot-local offsets plus a height. All
 * variation comes from CityLayout.r, keyed by the seed, coordinates and a separate number for each
 * feature.
 */
package jp.valrotix.sandevistan.city;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChainBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.SlabType;

/**
 * スラム街区の配置。
 *
 * {@link CityLayout}と同じく状態を持たない純関数で、座標とシードだけから
 * 各位置のブロックを決める。
 */
public final class SlumLayout {
    private SlumLayout() {}

    /**
     * In the shown code only the street gate test reads SIZE: gates stand where the along
     * coordinate is 0, 1, 110 or 111.
     */
    public static final int SIZE = 112;            // 街区の一辺

    // 大通りの帯の範囲 [MAIN0, MAIN1)
    public static final int MAIN0 = 55;
    /**
     * With MAIN0 at 55, the band covers columns 55 through 60 on both axes, which forms a central
     * cross.
     */
    public static final int MAIN1 = 61;            // 帯は6幅
    public static final int PITCH = 11;            // 区画のピッチ
    /**
     * Of each 11-column period, the first 3 are alley and the other 8 are plot offsets 0..7, which
     * is why house walls sit at 0 and 7.
     */
    public static final int ALLEY = 3;             // 細い路地の幅

    // 区画の種類
    static final int P_HOUSE = 0;
    static final int P_SHRINE = 1;   // 神社
    static final int P_YATAI = 2;    // 屋台

    static final BlockState AIR = Blocks.AIR.defaultBlockState();

    /**
     * 座標[v]のオフセット。大通りの帯は-1、路地は-2、
     * 区画内側は0..{@link #PITCH}-{@link #ALLEY}-1。
     */
    static int off(int v) {
        // The band is tested before the modulo, so band columns never receive an alley or plot
        // offset.
        if (v >= MAIN0 && v < MAIN1) return -1;
        // Columns past the band are shifted down by the band width, so the 11-wide grid continues
        // as if the band were absent. For example, v=64 shifts to 58, 58 mod 11 is 3, and the
        // offset is 0.
        int m = Math.floorMod(v >= MAIN1 ? v - (MAIN1 - MAIN0) : v, PITCH);
        // With no shift below the band, v=13 gives 13 mod 11 = 2, so it is alley (-2), while v=20
        // gives 9 and offset 6.
        return m < ALLEY ? -2 : m - ALLEY;
    }

    /** 座標[v]の区画インデックス(大通りの帯は詰めて数える)。 */
    static int cellIdx(int v) {
        v = v >= MAIN1 ? v - (MAIN1 - MAIN0) : v;
        // Uses the same band shift as off, so both agree on cell borders; v=64 is in cell 5. Plain
        // division, so v is expected to be non-negative.
        return v / PITCH;
    }

    /** 区画の種類。神社1か所・屋台1か所を決定的に。 */
    static int plotType(long seed, int cx, int cz) {
        // The cross uses cellIdx numbering, so the band is not counted as a cell.
        int hx = CityLayout.r(seed, 1, 1, 60, 3) + 3;
        int hz = CityLayout.r(seed, 1, 1, 61, 3) + 3;
        if (cx == hx && cz == hz) return P_SHRINE;
        // 屋台は神社の近くに置く
        if (cx == hx + 1 && cz == hz - 2) return P_YATAI;
        return P_HOUSE;
    }

    /** 区画の階数。中央の十字帯にある区画は1階高い。 */
    static int floors(long seed, int cx, int cz, int x, int z) {
        // Tests the first column of the plot, so every column of one plot gets the same count.
        int px = x - off(x), pz = z - off(z);
        // px and pz are the plot's offset-0 column, so 55 here lines up with MAIN0. For example, a
        // plot starting at px=44 is within 16 and gets the extra floor.
        boolean center = Math.abs(px - 55) < 16
                || Math.abs(pz - 55) < 16;
        return (center ? 3 : 2) + CityLayout.r(seed, cx, cz, 62, 2);
    }

    public static int top(long seed, int x, int z) {
        return 24;
    }

    public static BlockState surface(long seed, int x, int z) {
        int ox = off(x), oz = off(z);
        // A column is main street when either axis lies in the band, so its surface outranks any
        // alley or plot on the other axis.
        if (ox == -1 || oz == -1) {
            // 大通り: 交差点は石レンガ、両端の列は安山岩の縁石、他はひび割れ混じりの石レンガ
            int across = ox == -1 ? x - MAIN0 : z - MAIN0;
            if (ox == -1 && oz == -1) return Blocks.STONE_BRICKS.defaultBlockState();
            return across == 0 || across == MAIN1 - MAIN0 - 1
                    ? Blocks.ANDESITE.defaultBlockState()
                    : CityLayout.r(seed, x, z, 63, 5) == 0
                    ? Blocks.CRACKED_STONE_BRICKS.defaultBlockState()
                    : Blocks.STONE_BRICKS.defaultBlockState();
        }
        // Alleys are only reached when neither axis is in the band, so an alley that meets the
        // band is paved as main street.
        if (ox == -2 || oz == -2) {
            // 路地: 砂利・苔石・丸石を散らす
            int roll = CityLayout.r(seed, x, z, 64, 7);
            return roll == 0 ? Blocks.GRAVEL.defaultBlockState()
                    : roll == 1 ? Blocks.MOSSY_COBBLESTONE.defaultBlockState()
                    : Blocks.COBBLESTONE.defaultBlockState();
        }
        int cx = cellIdx(x), cz = cellIdx(z);
        return switch (plotType(seed, cx, cz)) {
            case P_SHRINE -> Blocks.GRAVEL.defaultBlockState();
            case P_YATAI -> Blocks.SMOOTH_STONE.defaultBlockState();
            default -> Blocks.DARK_OAK_PLANKS.defaultBlockState();
        };
    }

    public static BlockState at(long seed, int x, int y, int z) {
        int ox = off(x), oz = off(z);
        boolean street = ox == -1 || oz == -1;
        // Both street and alley columns go to street(), and the flag tells it which kind it has.
        if (street || ox == -2 || oz == -2) return street(seed, x, y, z, ox, oz, street);

        int cx = cellIdx(x), cz = cellIdx(z);
        return switch (plotType(seed, cx, cz)) {
            case P_SHRINE -> shrine(ox, y, oz);
            case P_YATAI -> yatai(ox, y, oz);
            default -> house(seed, cx, cz, ox, y, oz, floors(seed, cx, cz, x, z));
        };
    }

    private static BlockState street(long seed, int x, int y, int z, int ox, int oz, boolean street) {
        if (!street) {
            // 路地: 鎖とランタンを吊る柱、まれに床の照明
            boolean ns = oz == -2 && ox != -2;
            if (ns || (ox == -2 && oz != -2)) {
                // seg is the position along the alley, and axis is the position across it.
                int seg = ns ? x : z;
                int axis = ns ? z : x;
                // Poles stand every 7 blocks at seg%7==3, and their top alternates between 8 and
                // 9. For example, seg=10 gives pole 9: a horizontal chain at y9, vertical chain at
                // y5..8 and a lantern at y4.
                int pole = 8 + (seg / 7) % 2;
                if (y == pole && seg % 7 == 3) return Blocks.CHAIN
                        .defaultBlockState().setValue(ChainBlock.AXIS,
                                ns ? Direction.Axis.Z : Direction.Axis.X);
                if (seg % 7 == 3 && y == 4)
                    return Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true);
                if (seg % 7 == 3 && y > 4 && y < pole)
                    return Blocks.CHAIN.defaultBlockState();
                // Floor lights use the seg/axis pair, so a hit places white concrete at y0 with a
                // sea lantern on it at y1.
                if (CityLayout.r(seed, seg, axis, 65, 37) == 0 && y <= 1)
                    return y == 0 ? Blocks.WHITE_CONCRETE.defaultBlockState()
                            : Blocks.SEA_LANTERN.defaultBlockState();
            }
            return AIR;
        }

        // --- 大通り ---
        boolean alongX = ox != -1;       // 大通りは東西に走る
        // alongX is false only when x lies in the band. At an intersection both offsets are -1, so
        // x is treated as across.
        int across = alongX ? z - MAIN0 : x - MAIN0;
        int along = alongX ? x : z;
        // 街区の両端(交差点を除く)に門を立てる
        boolean gate = (along <= 1 || along >= SIZE - 2)
                && (ox != -1 || oz != -1);
        // The extra offset check leaves intersection columns out of the gate. The curb lanes hold
        // red posts up to y6 and a red beam at y5, and lanes 2 and 3 get short red posts at y6
        // under a black cap at y7.
        if (gate) {
            if ((across == 0 || across == MAIN1 - MAIN0 - 1) && y <= 6)
                return Blocks.RED_CONCRETE.defaultBlockState();
            if (y == 5 && across >= -1 && across <= MAIN1 - MAIN0)
                return Blocks.RED_CONCRETE.defaultBlockState();
            if (y == 7) return Blocks.BLACK_CONCRETE.defaultBlockState();
            if (y == 6 && (across == 2 || across == MAIN1 - MAIN0 - 3))
                return Blocks.RED_CONCRETE.defaultBlockState();
        }
        // 街路灯
        if (y == 6 && along % 4 == 2
                && (across == 1 || across == MAIN1 - MAIN0 - 2))
            return Blocks.SHROOMLIGHT.defaultBlockState();
        // 街路灯を吊る鎖
        if (y == 7 && (across == 1 || across == MAIN1 - MAIN0 - 2))
            return Blocks.CHAIN.defaultBlockState()
                    .setValue(ChainBlock.AXIS, alongX ? Direction.Axis.X : Direction.Axis.Z);
        // Lamps sit in lanes 1 and 4 at y6 wherever along mod 4 is 2, and a chain runs at y7 over
        // the whole length of those lanes.
        return AIR;
    }

    // ---------- 一般住宅 ----------

    private static final BlockState[] UPPER = {
            Blocks.SPRUCE_PLANKS.defaultBlockState(),
            Blocks.WHITE_TERRACOTTA.defaultBlockState(),
            Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState(),
            Blocks.BROWN_TERRACOTTA.defaultBlockState(),
            Blocks.MUD_BRICKS.defaultBlockState(),
    };
    private static final BlockState[] NOREN = {
            Blocks.RED_WOOL.defaultBlockState(), Blocks.BLUE_WOOL.defaultBlockState(),
            Blocks.WHITE_WOOL.defaultBlockState(), Blocks.BLACK_WOOL.defaultBlockState(),
            Blocks.PURPLE_WOOL.defaultBlockState(),
    };

    private static BlockState stair(Direction f) {
        return Blocks.DEEPSLATE_TILE_STAIRS.defaultBlockState().setValue(StairBlock.FACING, f);
    }

    /**
     * u and v are plot offsets 0..7. Each floor is 4 rows tall, with row 0 as the floor or plank
     * band.
     */
    private static BlockState house(long seed, int cx, int cz,
                                    int u, int y, int v, int floors) {
        // For example, 3 floors put the roof base at y12, with walls filling y0..11.
        int roofBase = floors * 4;
        // 屋根の向きを区画ごとに乱数で決める
        boolean flip = CityLayout.r(seed, cx, cz, 66, 2) == 0;
        // Swapping the axes when flip is set turns the roof ridge by 90 degrees. fu is the axis
        // the roof slopes along.
        int fu = flip ? v : u;
        int fv = flip ? u : v;
        // 外周の列が外壁
        boolean edgeU = u == 0 || u == 7;
        boolean edgeV = v == 0 || v == 7;
        boolean edge = edgeU || edgeV;
        if (y >= roofBase) {
            // 切妻屋根: 両側から階段でせり上がり、棟はハーフブロック
            int h = y - roofBase;
            // depth is the distance to the nearer side along fu. Stairs sit where depth equals h,
            // so fu 0/7 get stairs at h0, and 1/6 at h1, 2/5 at h2. At h3, fu 3/4 are capped with
            // the ridge slab before the stair test runs.
            int depth = Math.min(fu, 7 - fu);
            if (h > 3) return AIR;
            if (h == 3 && (fu == 3 || fu == 4))
                return Blocks.DEEPSLATE_TILE_SLAB.defaultBlockState()
                        .setValue(SlabBlock.TYPE, SlabType.BOTTOM);
            if (depth == h) return stair(fu < 4
                    ? (flip ? Direction.SOUTH : Direction.EAST)
                    : (flip ? Direction.NORTH : Direction.WEST));
            // 妻壁
            if (depth > h && (fv == 0 || fv == 7))
                return Blocks.DARK_OAK_PLANKS.defaultBlockState();
            if (depth > h && h == 1 && fv == 3
                    && CityLayout.r(seed, cx, cz, 67, 3) == 0)
                return Blocks.IRON_BLOCK.defaultBlockState();
            return AIR;
        }
        // For example, y=9 gives floor 2, row 1.
        int f = y / 4, row = y % 4;
        BlockState upper = UPPER[CityLayout.r(seed, cx, cz, 68, UPPER.length)];
        // The ladder test runs before the floor test, so the ladder column at (1,1) passes through
        // every floor.
        if (!edge) {
            // 内部: 各階の床、隅の梯子、吊りランタン
            if (fu == 1 && fv == 1 && y > 0)
                return Blocks.LADDER.defaultBlockState().setValue(LadderBlock.FACING, Direction.SOUTH);
            if (row == 0 && y > 0) return Blocks.SPRUCE_PLANKS.defaultBlockState();
            if (y == 0) return AIR;
            if (row == 3 && fu == 4 && fv == 4)
                return Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true);
            // 1階の玄関段
            int dr = CityLayout.r(seed, cx, cz, 69, 4);
            int din = dr % 2 == 0 ? v : u, dspan = dr % 2 == 0 ? u : v;
            if (f == 0 && row == 1 && din == (dr == 0 || dr == 3 ? 1 : 6) && dspan >= 2 && dspan <= 5)
                return Blocks.SPRUCE_SLAB.defaultBlockState();
            return AIR;
        }
        // 外壁: 乱数で選んだ面が入口
        boolean corner = edgeU && edgeV;
        int along = edgeU ? v : u;
        // Faces are numbered v==0 → 0, u==7 → 1, v==7 → 2, u==0 → 3. Corners return before face is
        // used.
        int face = v == 0 ? 0 : u == 7 ? 1 : v == 7 ? 2 : 3;
        if (corner) return Blocks.DARK_OAK_LOG.defaultBlockState();
        if (row == 0) return Blocks.DARK_OAK_PLANKS.defaultBlockState();
        int door = CityLayout.r(seed, cx, cz, 69, 4);
        if (f == 0) {
            // 入口に暖簾
            if (face == door && along >= 2 && along <= 5) {
                if (row == 3) return NOREN[CityLayout.r(seed, cx, cz, 70, NOREN.length)];
                return AIR;
            }
            // 入口の両脇の灯
            if (face == door && (along == 1 || along == 6) && row == 2)
                return Blocks.SHROOMLIGHT.defaultBlockState();
            // along runs 1..6 here because corners have already returned, so dark oak falls on
            // columns 3 and 6.
            return along % 3 == 0
                    ? Blocks.DARK_OAK_PLANKS.defaultBlockState()
                    : Blocks.SPRUCE_PLANKS.defaultBlockState();
        }
        // 2階以上の窓。階ごとに1列を壁で残す
        if (row == 2 && along >= 2 && along <= 5 && along != 3 + (f % 2))
            return CityLayout.r(seed, cx * 13 + f, cz * 7 + face, 71, 5) == 0
                    ? Blocks.OCHRE_FROGLIGHT.defaultBlockState()
                    : Blocks.WHITE_STAINED_GLASS.defaultBlockState();
        // 入口の面の端に看板、各面の反対端に室外機
        if (face == door && along == 1 && f >= 1 && CityLayout.r(seed, cx, cz, 72, 2) == 0)
            return row == 1 ? Blocks.PEARLESCENT_FROGLIGHT.defaultBlockState()
                    : Blocks.RED_CONCRETE.defaultBlockState();
        // The key 73+f gives each floor its own draw for the iron block.
        if (row == 3 && along == 6 && CityLayout.r(seed, cx, cz, 73 + f, 4) == 0)
            return Blocks.IRON_BLOCK.defaultBlockState();
        return upper;
    }

    // ---------- 路地裏の神社 ----------

    private static BlockState shrine(int ox, int y, int oz) {
        // 鳥居
        if (oz == 1 && (ox == 1 || ox == 6) && y <= 4)
            return Blocks.RED_CONCRETE.defaultBlockState();
        // The posts at ox 1 and 6 run up to y4, where this red beam spans ox 0..7 under a black
        // cap at y5.
        if (oz == 1 && y == 4 && ox >= 0 && ox <= 7)
            return Blocks.RED_CONCRETE.defaultBlockState();
        if (oz == 1 && y == 5 && ox >= 0 && ox <= 7)
            return Blocks.BLACK_CONCRETE.defaultBlockState();
        // 本殿
        if (ox >= 2 && ox <= 5 && oz >= 4 && oz <= 6) {
            // The hall covers ox 2..5 and oz 4..6, with a stone slab base at y0 and logs at its
            // four corners.
            if (y == 0) return Blocks.STONE_BRICK_SLAB.defaultBlockState();
            if (y >= 1 && y <= 2 && (ox == 2 || ox == 5) && (oz == 4 || oz == 6))
                return Blocks.DARK_OAK_LOG.defaultBlockState();
            if (y == 2 && oz == 6 && ox >= 3 && ox <= 4)
                return Blocks.GOLD_BLOCK.defaultBlockState();
            // The front row oz 4 faces south and rows 5 and 6 face north, with a slab ridge at y4
            // over oz 5.
            if (y == 3) return stair(oz < 5 ? Direction.SOUTH : Direction.NORTH);
            if (y == 4 && oz == 5) return Blocks.DEEPSLATE_TILE_SLAB.defaultBlockState();
        }
        // 鳥居と本殿の間の灯籠
        if ((ox == 1 || ox == 6) && oz == 3 && y <= 1)
            return y == 0 ? Blocks.STONE_BRICK_WALL.defaultBlockState()
                    : Blocks.LANTERN.defaultBlockState();
        return AIR;
    }

    // ---------- 屋台 ----------

    private static BlockState yatai(int ox, int y, int oz) {
        // 屋台本体
        if (ox >= 2 && ox <= 5 && oz >= 2 && oz <= 4) {
            if (y == 0 && oz == 4) return Blocks.SPRUCE_SLAB.defaultBlockState();
            // Corner posts are checked before the counter lights below. At ox 2, y1, oz 4 the
            // fence wins, so only ox 4 gets the light.
            if (y <= 1 && (ox == 2 || ox == 5) && (oz == 2 || oz == 4))
                return Blocks.SPRUCE_FENCE.defaultBlockState();
            // The awning covers the whole 4x3 stall footprint at y2.
            if (y == 2) return Blocks.RED_WOOL.defaultBlockState();   // 紅い庇
            // 焼き台
            if (y == 1 && oz == 2 && ox >= 3 && ox <= 4)
                return Blocks.SMOKER.defaultBlockState();
        }
        // カウンター前の灯
        if (y == 1 && oz == 4 && ox >= 2 && ox <= 5 && ox % 2 == 0)
            return Blocks.SHROOMLIGHT.defaultBlockState();
        // 客用の腰掛け
        if (y == 0 && oz == 6 && ox >= 2 && ox <= 5)
            return Blocks.SPRUCE_STAIRS.defaultBlockState().setValue(StairBlock.FACING, Direction.SOUTH);
        return AIR;
    }
}
