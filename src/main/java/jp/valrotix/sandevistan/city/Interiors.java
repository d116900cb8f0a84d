/*
 * Chooses the block for every floor cell and every furniture cell inside a city building, working
 * only from a seed s and coordinates, so repeated calls for one cell agree without any stored
 * state. floor() and furnish() are the two entry points. Both get the shop type from ground() and
 * the storey's room type from room(), and both compute the same per-module roll, which keeps a
 * module's floor and its furniture in step. furnish() builds a Frame, either one spanning local
 * 0..23 for the ground floor or one per 6-cell module above it, converts the cell to local
 * coordinates and hands it to a layout method. The layout method tests the local position and the
 * layer within the 5-block storey. keeper() reuses the ground() roll to name a shopkeeper role.
 */
package jp.valrotix.sandevistan.city;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.RedstoneLampBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.SmokerBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.SlabType;

/**
 * 建物内部のブロック配置。地上階は店舗種別ごとのレイアウト、上階は 6 マス単位の部屋ごとに
 * 決定的に選んだ部屋種で床と家具を決める。
 */
final class Interiors {

    private Interiors() {
    }

    // ── 地上階の店舗種別 ──
    static final int G_LOBBY = 0;
    static final int G_KONBINI = 1;
    static final int G_RAMEN = 2;
    static final int G_CLINIC = 3;
    static final int G_BAR = 4;
    static final int G_HOTEL = 5;
    static final int G_GYM = 6;
    static final int G_ARCADE = 7;
    static final int G_GUNSHOP = 8;
    /**
     * G_COUNT equals the bound 9 that ground() passes to its roll. G_BAR has no case of its own in
     * floor() or shop(), so their default branches serve it.
     */
    static final int G_COUNT = 9;
    /**
     * Explicit air, which layouts return to clear a cell; floor() and Frame.bed() give null a
     * separate meaning.
     */
    private static final BlockState AIR = Blocks.AIR.defaultBlockState();
    /**
     * Every palette below is indexed with % length, so adding or reordering entries changes which
     * entry each existing roll picks, and the look of every generated interior changes with it.
     */
    private static final BlockState[] CARPETS = {
            Blocks.GRAY_CARPET.defaultBlockState(), Blocks.CYAN_CARPET.defaultBlockState(),
            Blocks.PURPLE_CARPET.defaultBlockState(), Blocks.BLACK_CARPET.defaultBlockState(),
            Blocks.LIGHT_GRAY_CARPET.defaultBlockState(), Blocks.RED_CARPET.defaultBlockState(),
            Blocks.BLUE_CARPET.defaultBlockState(), Blocks.MAGENTA_CARPET.defaultBlockState(),
            Blocks.PINK_CARPET.defaultBlockState()
    };
    /**
     * Each entry must be a bed block, because Frame.bed() and the capsule code set BedBlock.FACING
     * and BedBlock.PART on its default state, and setValue fails for a property the block lacks.
     */
    private static final Block[] BEDS = {
            Blocks.GRAY_BED, Blocks.CYAN_BED, Blocks.PURPLE_BED, Blocks.BLACK_BED, Blocks.RED_BED,
            Blocks.WHITE_BED, Blocks.BLUE_BED, Blocks.MAGENTA_BED, Blocks.PINK_BED, Blocks.LIGHT_BLUE_BED
    };

    // ── パレット ──
    private static final BlockState[] PLANTS = {
            Blocks.POTTED_BAMBOO.defaultBlockState(), Blocks.POTTED_FERN.defaultBlockState(),
            Blocks.POTTED_CACTUS.defaultBlockState(), Blocks.POTTED_CHERRY_SAPLING.defaultBlockState(),
            Blocks.POTTED_WARPED_FUNGUS.defaultBlockState(), Blocks.POTTED_CRIMSON_ROOTS.defaultBlockState(),
            Blocks.POTTED_AZALEA.defaultBlockState()
    };
    /**
     * Lights for ceilings, strips and arcade floors. server() indexes only the first three
     * entries, with (p + lx) % 3, so reordering the front of this array also changes the rack
     * lights.
     */
    private static final BlockState[] NEON = {
            Blocks.PEARLESCENT_FROGLIGHT.defaultBlockState(), Blocks.VERDANT_FROGLIGHT.defaultBlockState(),
            Blocks.OCHRE_FROGLIGHT.defaultBlockState(), Blocks.SEA_LANTERN.defaultBlockState(),
            Blocks.SHROOMLIGHT.defaultBlockState(), Blocks.REDSTONE_BLOCK.defaultBlockState()
    };
    private static final BlockState[] SCREENS = {
            Blocks.CYAN_STAINED_GLASS.defaultBlockState(), Blocks.MAGENTA_STAINED_GLASS.defaultBlockState(),
            Blocks.LIME_STAINED_GLASS.defaultBlockState(), Blocks.LIGHT_BLUE_STAINED_GLASS.defaultBlockState(),
            Blocks.PINK_STAINED_GLASS.defaultBlockState(), Blocks.YELLOW_STAINED_GLASS.defaultBlockState()
    };
    private static final BlockState[] PAINT = {
            Blocks.MAGENTA_CONCRETE.defaultBlockState(), Blocks.CYAN_CONCRETE.defaultBlockState(),
            Blocks.LIME_CONCRETE.defaultBlockState(), Blocks.YELLOW_CONCRETE.defaultBlockState(),
            Blocks.PINK_CONCRETE.defaultBlockState(), Blocks.ORANGE_CONCRETE.defaultBlockState(),
            Blocks.PURPLE_CONCRETE.defaultBlockState()
    };
    private static final BlockState[] WALLS = {
            Blocks.WHITE_CONCRETE.defaultBlockState(), Blocks.LIGHT_GRAY_CONCRETE.defaultBlockState(),
            Blocks.GRAY_CONCRETE.defaultBlockState(), Blocks.BLACK_CONCRETE.defaultBlockState(),
            Blocks.SMOOTH_QUARTZ.defaultBlockState(), Blocks.POLISHED_DEEPSLATE.defaultBlockState(),
            Blocks.CYAN_TERRACOTTA.defaultBlockState(), Blocks.MUD_BRICKS.defaultBlockState()
    };
    /**
     * Each entry must be a stair block, since Frame.face() sets StairBlock.FACING on it.
     */
    private static final Block[] SEATS = {
            Blocks.POLISHED_BLACKSTONE_STAIRS, Blocks.DARK_OAK_STAIRS, Blocks.CRIMSON_STAIRS,
            Blocks.WARPED_STAIRS, Blocks.QUARTZ_STAIRS, Blocks.DEEPSLATE_TILE_STAIRS,
            Blocks.RED_NETHER_BRICK_STAIRS
    };
    /**
     * Each entry must be a slab, since top() sets SlabBlock.TYPE; low() uses the default state
     * instead.
     */
    private static final Block[] TABLES = {
            Blocks.SMOOTH_QUARTZ_SLAB, Blocks.DARK_OAK_SLAB, Blocks.POLISHED_BLACKSTONE_SLAB,
            Blocks.SPRUCE_SLAB, Blocks.CUT_COPPER_SLAB, Blocks.POLISHED_ANDESITE_SLAB,
            Blocks.CHERRY_SLAB
    };
    /**
     * Upper-storey floor for office rooms and for every room type that floor() has no case of its
     * own for, indexed by (moduleRoll / 13) % 9.
     */
    private static final BlockState[] FLOORS = {
            Blocks.DARK_OAK_PLANKS.defaultBlockState(), Blocks.LIGHT_GRAY_CONCRETE.defaultBlockState(),
            Blocks.POLISHED_DEEPSLATE.defaultBlockState(), Blocks.BLACK_CONCRETE.defaultBlockState(),
            Blocks.SMOOTH_QUARTZ.defaultBlockState(), Blocks.POLISHED_BLACKSTONE.defaultBlockState(),
            Blocks.CHERRY_PLANKS.defaultBlockState(), Blocks.CUT_COPPER.defaultBlockState(),
            Blocks.GRAY_CONCRETE.defaultBlockState()
    };

    /**
     * Every roll in this class goes through here. Each caller passes its own salt (60 shop type,
     * 61 room, 62 club, 63 module, 64 shop orientation, 65 ground-floor pattern, 66 shop palette)
     * and a bound n, which it then uses as its number of choices.
     */
    private static int r(long s, int x, int z, int salt, int n) {
        return CityLayout.r(s, x, z, salt, n);
    }

    // ── 地上階の店舗種別を建物ごとに決める ──
    static int ground(long s, int x, int z) {
        // Depends only on s, x and z, so floor(), shop() and keeper() see the same shop type
        // whenever they are given the same three values.
        return r(s, x, z, 60, 9);
    }

    /**
     * Room types for the upper storeys. room() returns R_CLUB only through its top-storey rule,
     * because neither pool contains it. furnish() replaces R_MIXED with another type per module
     * before laying the room out.
     */
    static final int R_OFFICE = 0;
    static final int R_FLAT = 1;
    static final int R_HOTEL = 2;
    static final int R_GYM = 3;
    static final int R_ARCADE = 4;
    static final int R_ARMORY = 5;
    static final int R_SERVER = 6;
    static final int R_SQUAT = 7;
    static final int R_CLUB = 8;
    static final int R_MIXED = 9;

    /**
     * The club test runs first and bypasses the pool. It applies when level is at least 1 and
     * equals h / 5 - 1; for h = 30 that is level 5, the last of six storeys. The roll has bound 2
     * for towers and 3 otherwise, and it must come out 0.
     */
    static int room(long s, int x, int z, int level, int h, boolean tower) {
        // 最上階は一定確率でクラブにする。
        if (level >= 1 && level == h / 5 - 1 && r(s, x, z, 62, tower ? 2 : 3) == 0) return R_CLUB;
        // Folding level into both coordinates gives each storey its own roll, and no cell offset
        // takes part, so every module on one storey shares the result. rid indexes a 20-entry
        // pool, so the bound 20 must stay equal to the pool length.
        int rid = r(s, x * 37 + level, z * 11 + level * 5, 61, 20);
        // true 側は事務所・サーバ寄り、false 側は住居寄りの配分にする。
        int[] pool = tower
                ? new int[]{R_OFFICE, R_OFFICE, R_OFFICE, R_OFFICE, R_OFFICE, R_SERVER, R_SERVER, R_GYM,
                R_HOTEL, R_HOTEL, R_FLAT, R_FLAT, R_MIXED, R_MIXED, R_ARMORY, R_ARCADE,
                R_OFFICE, R_SERVER, R_GYM, R_SQUAT}
                : new int[]{R_FLAT, R_FLAT, R_FLAT, R_FLAT, R_MIXED, R_MIXED, R_MIXED, R_HOTEL,
                R_HOTEL, R_OFFICE, R_OFFICE, R_ARCADE, R_ARCADE, R_GYM, R_SQUAT, R_SQUAT,
                R_SQUAT, R_ARMORY, R_SERVER, R_FLAT};
        // In the tower pool R_OFFICE fills 6 of the 20 slots and R_SERVER fills 3. In the other
        // pool R_FLAT fills 5, and R_MIXED and R_SQUAT fill 3 each. Reordering entries keeps these
        // weights but changes which room each existing roll selects.
        return pool[rid];
    }

    /** 局所方向 (dx,dz) を回転 rot の建物における実世界の向きに直す。 */
    private static Direction dir(int rot, int dx, int dz) {
        // The direction is the difference between where CityLayout.world puts (11 + dx, 11 + dz)
        // and where it puts (11, 11) under the same rot.
        int[] origin = CityLayout.world(rot, 11, 11);
        int[] moved = CityLayout.world(rot, 11 + dx, 11 + dz);
        int wx = moved[0] - origin[0];
        int wz = moved[1] - origin[1];
        // The x component decides first: any nonzero wx gives EAST or WEST, and wz is consulted
        // only when wx is 0. A zero vector falls through to NORTH, so callers should pass a unit
        // offset.
        return wx > 0 ? Direction.EAST : wx < 0 ? Direction.WEST : wz > 0 ? Direction.SOUTH : Direction.NORTH;
    }

    /** 自身と四近傍がすべて建物内部の容積に含まれるか。 */
    private static boolean interior(int arch, int x, int z, int y, int h, int rise) {
        // All five cells must pass CityLayout.vol at the same y, so a cell on the boundary of the
        // volume does not count as interior. shop() relies on this when it finds the rows along a
        // wall by testing a neighbour cell.
        return CityLayout.vol(arch, x, z, y, h, rise) && CityLayout.vol(arch, x + 1, z, y, h, rise)
                && CityLayout.vol(arch, x - 1, z, y, h, rise) && CityLayout.vol(arch, x, z + 1, y, h, rise)
                && CityLayout.vol(arch, x, z - 1, y, h, rise);
    }

    /**
     * 店単位・部屋単位のレイアウトを、反転と転置の 8 通りで局所座標から実座標へ正逆変換するフレーム。
     */
    private static final class Frame {
        /**
         * Bit 1 of t transposes, bit 2 mirrors x and bit 4 mirrors z. n is the highest local
         * coordinate, since a mirror maps a to n - a. ox and oz are the origin. rot, a, y, h and
         * rise are passed through to dir() and interior().
         */
        final int t;
        final int n;
        final int ox;
        final int oz;
        final int rot;
        final int a;
        final int y;
        final int h;
        final int rise;

        Frame(int t, int n, int ox, int oz, int rot, int a, int y, int h, int rise) {
            this.t = t;
            this.n = n;
            this.ox = ox;
            this.oz = oz;
            this.rot = rot;
            this.a = a;
            this.y = y;
            this.h = h;
            this.rise = rise;
        }

        /**
         * Subtracts the origin, applies the z and x mirrors and then transposes, which is the
         * exact reverse of world(), so local(world(a, b)) returns (a, b). With t = 3, n = 4 and
         * origin (13, 7), world (17, 8) becomes (4, 1), the x mirror turns it into (0, 1) and the
         * transpose into local (1, 0).
         */
        int[] local(int x, int z) {
            int ax = x - ox;
            int az = z - oz;
            if ((t & 4) != 0) az = n - az;
            if ((t & 2) != 0) ax = n - ax;
            if ((t & 1) != 0) {
                int temp = ax;
                ax = az;
                az = temp;
            }
            return new int[]{ax, az};
        }

        /**
         * Transposes first, then mirrors x and z against n, then adds the origin. Tracing local
         * (1, 0) with t = 3, n = 4 and origin (13, 7): the transpose gives (0, 1), the x mirror
         * gives (4, 1) and the origin gives (17, 8).
         */
        int[] world(int x, int z) {
            int ax = x;
            int az = z;
            if ((t & 1) != 0) {
                int temp = ax;
                ax = az;
                az = temp;
            }
            if ((t & 2) != 0) ax = n - ax;
            if ((t & 4) != 0) az = n - az;
            return new int[]{ax + ox, az + oz};
        }

        /**
         * Works on a direction vector, not a position: it takes the same transpose and mirror
         * steps as world(), but mirrors by negating and adds no origin, then dir() applies the
         * building rotation. Pass unit vectors such as (0, 1) or (-1, 0).
         */
        Direction front(int lx, int lz) {
            int wx = lx;
            int wz = lz;
            if ((t & 1) != 0) {
                int temp = wx;
                wx = wz;
                wz = temp;
            }
            if ((t & 2) != 0) wx = -wx;
            if ((t & 4) != 0) wz = -wz;
            return Interiors.dir(rot, wx, wz);
        }

        /**
         * Layouts call this before placing two-cell pieces such as beds, and before treating a
         * cell as the first row along a wall.
         */
        boolean inside(int lx, int lz) {
            int[] wxz = world(lx, lz);
            return Interiors.interior(a, wxz[0], wxz[1], y, h, rise);
        }

        /**
         * The facing is front() of the local vector; block must have StairBlock.FACING.
         */
        BlockState face(Block block, int lx, int lz) {
            return block.defaultBlockState().setValue(StairBlock.FACING, front(lx, lz));
        }

        /**
         * hx/hz＝頭の局所座標、(dx,dz)＝頭→足の局所単位ベクトル。
         * ベッドに属さないセルでは null、ベッドが内部に収まらないときは AIR を返す。
         */
        BlockState bed(Block block, int lx, int lz, int hx, int hz, int dx, int dz) {
            // Only the head cell and the cell one step along (dx, dz) belong to this bed. Any
            // other cell gets null, so the caller can go on to its next rule.
            boolean head = lx == hx && lz == hz;
            if (!head && !(lx == hx + dx && lz == hz + dz)) return null;
            // Both halves are checked together, and if either lies outside the interior both cells
            // become AIR, so a lone bed half is never placed.
            if (!inside(hx, hz) || !inside(hx + dx, hz + dz)) return AIR;
            // FACING is front(-dx, -dz), the local direction from the foot back to the head. For
            // head (0, 0) and (dx, dz) = (0, 1), the foot is (0, 1) and FACING is front(0, -1).
            return block.defaultBlockState()
                    .setValue(BedBlock.FACING, front(-dx, -dz))
                    .setValue(BedBlock.PART, head ? BedPart.HEAD : BedPart.FOOT);
        }
    }

    /**
     * Upper-half slab, used for counters and desk tops; block must be a slab.
     */
    private static BlockState top(Block block) {
        return block.defaultBlockState().setValue(SlabBlock.TYPE, SlabType.TOP);
    }

    /**
     * Default state, which for the slabs passed here is the bottom half, so the piece sits lower
     * than one from top().
     */
    private static BlockState low(Block block) {
        return block.defaultBlockState();
    }

    /**
     * Lantern hung from the block above, placed on layer 4 under the ceiling.
     */
    private static BlockState hanging() {
        return Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true);
    }

    private static BlockState soul() {
        return Blocks.SOUL_LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true);
    }

    /**
     * Open iron trapdoor with facing d, used as a thin vertical panel by desks, counters and
     * walls.
     */
    private static BlockState panel(Direction d) {
        return Blocks.IRON_TRAPDOOR.defaultBlockState()
                .setValue(TrapDoorBlock.OPEN, true).setValue(TrapDoorBlock.FACING, d);
    }

    private static BlockState smoker(Direction d) {
        return Blocks.SMOKER.defaultBlockState().setValue(SmokerBlock.FACING, d);
    }

    /**
     * Redstone lamp placed in its lit state.
     */
    private static BlockState lamp() {
        return Blocks.REDSTONE_LAMP.defaultBlockState().setValue(RedstoneLampBlock.LIT, true);
    }

    /**
     * Campfire with SIGNAL_FIRE false; its other properties keep their defaults.
     */
    private static BlockState fire() {
        return Blocks.CAMPFIRE.defaultBlockState().setValue(CampfireBlock.SIGNAL_FIRE, false);
    }

    // ── 床 ──────────────────────────────────────────

    /**
     * 地上階は店舗種別ごとの床模様。上階は部屋種ごとの床材を返し、各部屋の中心セルは null にする。
     */
    static BlockState floor(long s, int x, int z, int arch, int dx, int dz, int py, int h, int rise, boolean tower) {
        // Only the upper-storey branch uses storey. The ground branch keys on py == 0 alone, so a
        // py from 1 to 4 takes the upper branch with storey 0.
        int storey = py / 5;
        if (py == 0) {
            // w has bound 4 and does not depend on dx or dz, so wherever a pattern uses w, the
            // whole ground floor takes one choice. The konbini uses quartz only when w is 0, the
            // ramen shop picks by the parity of w, and the arcade shifts its neon colours by w.
            int w = r(s, x, z, 65, 4);
            return switch (ground(s, x, z)) {
                // The patterns come from the cell offsets. Lobby, gun shop and bar alternate on
                // the parity of dx + dz, the clinic and hotel draw grid lines every 3 or 4 cells,
                // and the gym checkers 3-by-3 blocks. For the gym, dx = 4 and dz = 7 give 1 + 2 =
                // 3, which is odd, so the cell is gray concrete.
                case G_LOBBY -> (dx + dz) % 2 == 0 ? Blocks.POLISHED_BLACKSTONE.defaultBlockState()
                        : Blocks.SMOOTH_QUARTZ.defaultBlockState();
                case G_KONBINI -> w == 0 ? Blocks.SMOOTH_QUARTZ.defaultBlockState()
                        : Blocks.WHITE_CONCRETE.defaultBlockState();
                case G_RAMEN -> w % 2 == 0 ? Blocks.SPRUCE_PLANKS.defaultBlockState()
                        : Blocks.STRIPPED_SPRUCE_WOOD.defaultBlockState();
                case G_CLINIC -> dx % 3 == 0 || dz % 3 == 0
                        ? Blocks.LIGHT_GRAY_CONCRETE.defaultBlockState()
                        : Blocks.WHITE_CONCRETE.defaultBlockState();
                case G_HOTEL -> dx % 4 == 0 || dz % 4 == 0
                        ? Blocks.POLISHED_BLACKSTONE.defaultBlockState()
                        : Blocks.CHERRY_PLANKS.defaultBlockState();
                case G_GYM -> (dx / 3 + dz / 3) % 2 == 0
                        ? Blocks.BLACK_CONCRETE.defaultBlockState()
                        : Blocks.GRAY_CONCRETE.defaultBlockState();
                // Each cell whose dx + dz is a multiple of 3 becomes neon, coloured by its 3-cell
                // block and by w. For dx = 6, dz = 3 and w = 1 that is NEON[(2 + 1 + 1) % 6], the
                // shroomlight.
                case G_ARCADE -> (dx + dz) % 3 == 0
                        ? NEON[((dx / 3) + (dz / 3) + w) % NEON.length]
                        : Blocks.BLACK_CONCRETE.defaultBlockState();
                case G_GUNSHOP -> (dx + dz) % 2 == 0
                        ? Blocks.POLISHED_DEEPSLATE.defaultBlockState()
                        : Blocks.DEEPSLATE_TILES.defaultBlockState();
                // G_BAR, and any code without a case above, lands here.
                default -> (dx + dz) % 2 == 0 ? Blocks.BLACK_CONCRETE.defaultBlockState()
                        : Blocks.PURPLE_TERRACOTTA.defaultBlockState();
            };
        }
        // 各部屋の中心セルは床を置かない。
        if (dx % 6 == 3 && dz % 6 == 3) return null;
        // This is the storey-wide type and is not resolved through R_MIXED, so a mixed storey gets
        // the FLOORS pick from the default branch whatever furnish() places in each module.
        int room = room(s, x, z, storey, h, tower);
        // 部屋ごとの決定的な乱数。furnish と同じ式で家具の選択と揃える。
        int moduleRoll = r(s, x * 131 + (dx / 6) * 7 + storey * 3, z * 17 + (dz / 6), 63, 1000);
        return switch (room) {
            case R_HOTEL -> Blocks.CHERRY_PLANKS.defaultBlockState();
            case R_GYM -> Blocks.GRAY_CONCRETE.defaultBlockState();
            // Every fourth diagonal is lit, coloured by moduleRoll plus the module column.
            case R_ARCADE -> {
                if ((dx + dz) % 4 == 0) {
                    yield NEON[(moduleRoll + dx / 6) % NEON.length];
                }
                yield Blocks.BLACK_CONCRETE.defaultBlockState();
            }
            case R_ARMORY -> Blocks.POLISHED_DEEPSLATE.defaultBlockState();
            case R_SERVER -> (dx + dz) % 2 == 0 ? Blocks.POLISHED_DEEPSLATE.defaultBlockState()
                    : Blocks.DEEPSLATE_TILES.defaultBlockState();
            // moduleRoll % 2 is fixed per module, so a whole room is plain or mossy, with cracked
            // cells where the sum hits a multiple of 5.
            case R_SQUAT -> (moduleRoll + dx * 3 + dz * 7) % 5 == 0 ? Blocks.CRACKED_STONE_BRICKS.defaultBlockState()
                    : (moduleRoll % 2 == 0 ? Blocks.STONE_BRICKS.defaultBlockState()
                    : Blocks.MOSSY_STONE_BRICKS.defaultBlockState());
            // A checker of 2-by-2 blocks of neon and black concrete; the neon colour changes every
            // 4 cells and per module.
            case R_CLUB -> (dx / 2 + dz / 2) % 2 == 0
                    ? NEON[((dx / 4) + (dz / 4) + moduleRoll) % NEON.length]
                    : Blocks.BLACK_CONCRETE.defaultBlockState();
            // Example: moduleRoll = 500 gives 500 / 13 = 38, and 38 % 9 = 2 selects polished
            // deepslate. Office rooms and the default branch share this formula.
            case R_OFFICE -> FLOORS[(moduleRoll / 13) % FLOORS.length];
            default -> FLOORS[(moduleRoll / 13) % FLOORS.length];
        };
    }

    // ── 内装 ────────────────────────────────────────

    static BlockState furnish(long s, int x, int z, int arch, int rot, int dx, int dz, int py, int h, int rise,
                             int[] ladder, boolean tower) {
        // ladder の周囲は通路として空ける。
        if (Math.abs(dx - ladder[0]) <= 1 && Math.abs(dz - ladder[1]) <= 2) return AIR;
        // Past this point the cell lies outside the ladder box, which is 3 cells across in dx and
        // 5 in dz on every layer and storey, shop included. ladder needs at least two entries, and
        // ladder (10, 10) empties dx 9..11 and dz 8..12.
        int layer = py % 5;
        // layer is the height inside a 5-block storey (0..4), and storey is the storey index. The
        // room helpers receive layer as their own parameter b, so inside them b == 1 means one
        // block above the storey base and 4 the top layer.
        int storey = py / 5;
        // Storey 0 is the shop floor, which uses one layout across the whole footprint instead of
        // 6-cell modules.
        if (storey == 0) {
            // One orientation t, rolled with salt 64, applies to the whole shop. With n = 23 and
            // origin (0, 0), a mirror maps 0..23 onto itself, so the shop layouts are written for
            // that 24-cell span.
            Frame f = new Frame(r(s, x, z, 64, 8), 23, 0, 0, rot, arch, py, h, rise);
            // shop() receives local coordinates, while layer stays the height within the storey.
            int[] l = f.local(dx, dz);
            return shop(s, x, z, f, l[0], l[1], layer);
        }
        // mdx and mdz index the 6-block module. cellX and cellZ give the cell inside it,
        // where 0 is the shared border.
        int mdx = dx / 6;
        int mdz = dz / 6;
        // The same expression, with salt 63 and bound 1000, gives moduleRoll in floor(). Change both
        // together, or a module's floor material stops matching its furniture. The value is
        // constant across one 6 by 6 module on one storey, because dx and dz enter only as dx / 6
        // and dz / 6.
        int moduleRoll = r(s, x * 131 + mdx * 7 + storey * 3, z * 17 + mdz, 63, 1000);
        // For non-negative offsets cellX and cellZ run 0..5. The line at cell 0 of a module is the
        // same line as the far edge of the neighbour below it, so each wall line is drawn by the
        // module whose cell 0 it is, using that module's roll.
        int cellX = dx % 6;
        int cellZ = dz % 6;
        // One room type covers the whole storey; R_MIXED below is the only way types differ
        // between modules.
        int room = room(s, x, z, storey, h, tower);
        if (room == R_MIXED) {
            int[] mixed = {R_FLAT, R_FLAT, R_OFFICE, R_SQUAT, R_ARCADE, R_GYM, R_FLAT, R_SERVER};
            // The index moduleRoll % 8 is the same value used below as the Frame orientation. Each mixed
            // sub-type therefore appears only with the orientations at its own indices; for
            // example, R_SERVER occurs only with t = 7.
            room = mixed[moduleRoll % mixed.length];
        }
        // 壁を持つ部屋は 6 マスごとの境界に壁を立て、一か所だけ開口を残す。
        boolean walled = room == R_FLAT || room == R_HOTEL || room == R_SQUAT || room == R_ARMORY;
        // Only walled types build here. Where cellX and cellZ are both 0 is the corner post shared
        // by four modules.
        if (walled && (cellX == 0 || cellZ == 0)) {
            // breach is always 1..4, so the doorway never lands on the module corner at 0.
            // Example: moduleRoll = 10 gives (10 / 3) % 4 = 3, so breach is 4.
            int breach = 1 + ((moduleRoll / 3) % 4);
            // On a border at cellX 0 the gap sits at cellZ == breach. On a border at
            // cellZ 0 it sits at cellX == breach.
            boolean openRail = cellX == 0 ? cellZ == breach : cellX == breach;
            if (cellX == 0 && cellZ == 0) openRail = false;
            // The doorway is air on layers 0 to 2, three blocks tall, and the wall continues above
            // it.
            if (openRail && layer <= 2) return AIR;
            // Squats punch extra holes wherever this sum is a multiple of 7, the corner post
            // included. The test runs after the doorway and before the light band.
            if (room == R_SQUAT && (moduleRoll + cellX + cellZ + layer) % 7 == 0) return AIR;
            // Layer 4 of the wall carries a light on every third cell along the line, in one
            // colour per module given by moduleRoll / 7.
            if (layer == 4 && (cellX + cellZ) % 3 == 1) {
                return NEON[(moduleRoll / 7) % NEON.length];
            }
            // Squat walls get paint on cells picked by a second sum mod 4, and the colour shifts
            // with the layer.
            if (room == R_SQUAT && (moduleRoll + cellX * 5 + cellZ * 3 + layer) % 4 == 0) {
                return PAINT[(moduleRoll + layer) % PAINT.length];
            }
            // Hotel walls are always white concrete. The other walled types pick one WALLS entry
            // per module: moduleRoll = 500 gives 500 / 11 = 45, and 45 % 8 = 5 selects polished
            // deepslate.
            return room == R_HOTEL ? Blocks.WHITE_CONCRETE.defaultBlockState() : WALLS[(moduleRoll / 11) % WALLS.length];
        }
        // 壁のない部屋の境界は通路。角の上部だけ照明を置く。
        if (cellX == 0 || cellZ == 0) {
            // Open-plan borders stay walkable. Only the corner post lights layers 3 and 4, and
            // only in modules whose moduleRoll is a multiple of 3.
            if (cellX == 0 && cellZ == 0 && layer >= 3 && moduleRoll % 3 == 0) {
                return NEON[moduleRoll % NEON.length];
            }
            return AIR;
        }
        // t = moduleRoll % 8 picks one of eight orientations. With n = 4 and origin mdx * 6 + 1, module
        // cells 1..5 map to local 0..4; border cell 0 was handled above. Example: dx = 14 gives
        // mdx = 2 and origin 13, so dx 13..17 become local 0..4 before any mirroring.
        Frame f = new Frame(moduleRoll % 8, 4, mdx * 6 + 1, mdz * 6 + 1, rot, arch, py, h, rise);
        // Local coordinates run 0..4 only because border cells returned above; a border cell would
        // map to -1 or 5 before mirroring.
        int[] l = f.local(dx, dz);
        int lx = l[0];
        int lz = l[1];
        // palette is moduleRoll with the low three bits that picked t dropped, so the materials
        // come from different digits than the orientation. moduleRoll = 500 gives t = 4 and
        // palette 62.
        int palette = moduleRoll / 8;
        // R_MIXED has already been replaced, so the default branch is reached only by a type with
        // no layout listed here.
        return switch (room) {
            case R_OFFICE -> office(f, lx, lz, layer, palette);
            case R_FLAT -> flat(f, lx, lz, layer, palette);
            case R_HOTEL -> capsules(f, lx, lz, layer, palette);
            case R_ARCADE -> arcade(f, lx, lz, layer, palette);
            case R_ARMORY -> armory(f, lx, lz, layer, palette);
            case R_SERVER -> server(f, lx, lz, layer, palette);
            case R_SQUAT -> squat(f, lx, lz, layer, palette);
            case R_CLUB -> club(f, lx, lz, layer, palette);
            case R_GYM -> gym(f, lx, lz, layer, palette);
            default -> AIR;
        };
    }

    /**
     * p picks both the layout (p % 5) and its materials, and chair and desk read different digits
     * of it. For p = 60 that is layout case 0, chair SEATS[4] and desk TABLES[(60 / 7) % 7] =
     * TABLES[1].
     */
    private static BlockState office(Frame f, int lx, int lz, int b, int p) {
        Block chair = SEATS[p % SEATS.length];
        Block desk = TABLES[(p / 7) % TABLES.length];
        return switch (p % 5) {
            case 0 -> {
                // 両端の列に机を並べ、その内側に椅子を置く。
                boolean deskRow = (lz == 0 || lz == 4) && lx <= 3;
                // Desk rows win on layer 1 because they are tested first. The two chair rows sit
                // just inside them and face opposite ways, local +z on row 1 and -z on row 3. The
                // plant at (4, 4) lies outside the desk rows, which stop at lx 3.
                if (b == 1) {
                    if (deskRow) yield top(desk);
                    if ((lx == 1 || lx == 2) && lz == 1) yield f.face(chair, 0, 1);
                    if ((lx == 1 || lx == 2) && lz == 3) yield f.face(chair, 0, -1);
                    if (lx == 4 && lz == 4) yield PLANTS[p % PLANTS.length];
                }
                // Above the desks, the panels on lx 1 and 2 face away from the middle, toward -z
                // on row 0 and +z on row 4, and lx 3 holds a sea pickle.
                if (b == 2 && deskRow && (lx == 1 || lx == 2)) yield panel(f.front(0, lz == 0 ? -1 : 1));
                if (b == 2 && deskRow && lx == 3) yield Blocks.SEA_PICKLE.defaultBlockState();
                yield AIR;
            }
            case 1 -> {
                // Case 1: one central table along lz 2 with chairs on both sides, a screen wall on
                // lx 4 over layers 2 and 3, and a soul lantern hung over the table.
                if (b == 1 && lz == 2 && lx >= 1 && lx <= 3) yield top(desk);
                if (b == 1 && (lz == 1 || lz == 3) && lx >= 1 && lx <= 3)
                    yield f.face(chair, 0, lz == 1 ? -1 : 1);
                if (b >= 2 && b <= 3 && lx == 4 && lz >= 1 && lz <= 3)
                    yield SCREENS[p % SCREENS.length];
                if (b == 4 && lx == 2 && lz == 2) yield soul();
                yield AIR;
            }
            case 2 -> {
                // Case 2 uses fixed blocks instead of chair and desk: a slab counter at lx 2, one
                // crimson stair at (3, 2), a dark oak bench along lx 0, and a panel on the counter
                // facing -x.
                if (b == 1 && lx == 2 && lz >= 1 && lz <= 3) yield top(Blocks.POLISHED_BLACKSTONE_SLAB);
                if (b == 1 && lx == 3 && lz == 2) yield f.face(Blocks.CRIMSON_STAIRS, 1, 0);
                if (b == 1 && lx == 0 && lz >= 1 && lz <= 3)
                    yield f.face(Blocks.DARK_OAK_STAIRS, -1, 0);
                if (b == 2 && lx == 2 && lz == 2) yield panel(f.front(-1, 0));
                // The lx 4 column alternates neon and black glass by the parity of lz on layers 1
                // to 3.
                if (lx == 4 && b >= 1 && b <= 3) yield (lz % 2 == 0) ? NEON[p % NEON.length]
                        : Blocks.BLACK_STAINED_GLASS.defaultBlockState();
                if (b == 1 && lx == 0 && (lz == 0 || lz == 4)) yield PLANTS[(p + lz) % PLANTS.length];
                yield AIR;
            }
            case 3 -> {
                // Case 3: a low desk in the middle with chairs on lx 1 and 3 facing away from it
                // along x, a smithing table with a screen above at (0, 4), and a water cauldron at
                // (4, 0).
                if (b == 1 && lx == 2 && lz == 2) yield low(desk);
                if (b == 1 && (lx == 1 || lx == 3) && lz >= 1 && lz <= 3)
                    yield f.face(chair, (lx == 1) ? -1 : 1, 0);
                if (b <= 2 && lx == 0 && lz == 4) yield (b == 1)
                        ? Blocks.SMITHING_TABLE.defaultBlockState()
                        : SCREENS[(p + 2) % SCREENS.length];
                if (b == 1 && lx == 4 && lz == 0)
                    yield Blocks.WATER_CAULDRON.defaultBlockState();
                yield AIR;
            }
            default -> {
                // Default, where p % 5 is 4: storage along lx 0 for lz 0 to 3, with a chest on
                // layer 2 and barrels below, plus a dispenser and an observer in the far corner.
                if (b <= 2 && lx == 0 && lz <= 3) yield (b == 2)
                        ? Blocks.CHEST.defaultBlockState()
                        : Blocks.BARREL.defaultBlockState();
                if (b == 1 && lx == 4 && lz == 0) yield Blocks.DISPENSER.defaultBlockState();
                if (b == 1 && lx == 4 && lz == 1) yield Blocks.OBSERVER.defaultBlockState();
                if (b == 1 && lx == 2 && lz == 4) yield PLANTS[p % PLANTS.length];
                yield AIR;
            }
        };
    }

    /**
     * Carpet uses p % 9 and the bed uses (p / 3) % 10, so palettes in runs of three share a bed
     * colour; p = 0, 1 and 2 all get BEDS[0]. The layout is p % 6.
     */
    private static BlockState flat(Frame f, int lx, int lz, int b, int p) {
        BlockState carpet = CARPETS[p % CARPETS.length];
        Block bed = BEDS[(p / 3) % BEDS.length];
        return switch (p % 6) {
            case 0 -> {
                if (b == 1) {
                    // Bed head at (0, 0) and foot at (0, 1). The bed is tested first, so those two
                    // cells hold either bed or air, never carpet.
                    BlockState base = f.bed(bed, lx, lz, 0, 0, 0, 1);
                    if (base != null) yield base;
                    if (lx == 1 && lz == 0) yield Blocks.BARREL.defaultBlockState();
                    // A spruce-plank column two blocks high stands at lx 4, lz 0 and 1, on layers
                    // 1 and 2.
                    if (lx == 4 && lz <= 1) yield Blocks.SPRUCE_PLANKS.defaultBlockState();
                    if (lx == 4 && lz == 4) yield PLANTS[p % PLANTS.length];
                    yield carpet;
                }
                if (b == 2 && lx == 1 && lz == 0) yield Blocks.LANTERN.defaultBlockState();
                if (b == 2 && lx == 4 && lz <= 1) yield Blocks.SPRUCE_PLANKS.defaultBlockState();
                if (b == 3 && lx == 0 && lz == 3) yield NEON[p % NEON.length];
                yield AIR;
            }
            case 1 -> {
                if (b == 1) {
                    // Case 1: a dark oak slab stand along lz 0 with black concrete and a screen
                    // stacked on it, sofa stairs on row 3 facing +z, one more seat at (0, 3)
                    // facing -x, and a low table at (2, 1).
                    if ((lx == 1 || lx == 2) && lz == 0) yield top(Blocks.DARK_OAK_SLAB);
                    if ((lx == 1 || lx == 2) && lz == 3)
                        yield f.face(SEATS[p % SEATS.length], 0, 1);
                    if (lx == 0 && lz == 3) yield f.face(SEATS[p % SEATS.length], -1, 0);
                    if (lx == 2 && lz == 1) yield low(TABLES[p % TABLES.length]);
                    if (lx == 4 && lz == 4) yield PLANTS[(p / 2) % PLANTS.length];
                    yield carpet;
                }
                if (b == 2 && (lx == 1 || lx == 2) && lz == 0)
                    yield Blocks.BLACK_CONCRETE.defaultBlockState();
                if (b == 3 && (lx == 1 || lx == 2) && lz == 0) yield SCREENS[p % SCREENS.length];
                yield AIR;
            }
            case 2 -> {
                if (b == 1) {
                    // Case 2: a kitchen counter along lz 0, with the smoker at lx 0 and a water
                    // cauldron at lx 1 tested before the general slab rule. Layer 1 returns AIR
                    // everywhere else, so this layout has no carpet.
                    if (lz == 0 && lx == 0) yield smoker(f.front(0, 1));
                    if (lz == 0 && lx == 1) yield Blocks.WATER_CAULDRON.defaultBlockState();
                    if (lz == 0) yield top(Blocks.POLISHED_ANDESITE_SLAB);
                    if (lx == 2 && lz == 2) yield top(TABLES[p % TABLES.length]);
                    if ((lx == 1 || lx == 3) && lz == 2)
                        yield f.face(SEATS[(p + 1) % SEATS.length], (lx == 1) ? -1 : 1, 0);
                    yield AIR;
                }
                if (b == 2 && lz == 0 && lx == 3) yield Blocks.FLOWER_POT.defaultBlockState();
                // Open spruce trapdoors facing +z line row 0 on layer 3, above the counter.
                if (b == 3 && lz == 0) yield Blocks.SPRUCE_TRAPDOOR.defaultBlockState()
                        .setValue(TrapDoorBlock.OPEN, true)
                        .setValue(TrapDoorBlock.FACING, f.front(0, 1));
                if (b == 4 && lx == 2 && lz == 2) yield hanging();
                yield AIR;
            }
            case 3 -> {
                // Case 3: a 2-by-2 block of water cauldrons, a white glass divider at lx 2 across
                // the first two rows up to layer 3, and white carpet on the rest of layer 1.
                if (b == 1 && lx <= 1 && lz <= 1)
                    yield Blocks.WATER_CAULDRON.defaultBlockState();
                if (b <= 3 && lz <= 1 && lx == 2)
                    yield Blocks.WHITE_STAINED_GLASS.defaultBlockState();
                if (b == 1 && lx == 4 && lz == 0)
                    yield Blocks.CAULDRON.defaultBlockState();
                if (b == 1 && lx == 4 && lz == 3)
                    yield low(Blocks.SMOOTH_QUARTZ_SLAB);
                if (b == 1) yield Blocks.WHITE_CARPET.defaultBlockState();
                if (b == 4 && lx == 3 && lz == 2) yield Blocks.SEA_LANTERN.defaultBlockState();
                yield AIR;
            }
            case 4 -> {
                if (b == 1 && lx == 2 && lz == 2)
                    yield f.face(Blocks.POLISHED_BLACKSTONE_STAIRS, 0, 1);
                // Case 4: row 0 holds observers on layer 1 with screens on layers 2 and 3, their
                // colour shifting with lx and layer. Any layer-1 cell not claimed earlier becomes
                // black carpet.
                if (lz == 0 && b >= 1 && b <= 3 && lx >= 1 && lx <= 3)
                    yield b == 1 ? Blocks.OBSERVER.defaultBlockState() : SCREENS[(p + lx + b) % SCREENS.length];
                if (b >= 2 && b <= 4 && lx == 4 && lz == 1) yield Blocks.CHAIN.defaultBlockState();
                if (b == 1 && lx == 4 && lz >= 3) yield Blocks.IRON_BLOCK.defaultBlockState();
                if (b == 2 && lx == 4 && lz == 3) yield lamp();
                yield b == 1 ? Blocks.BLACK_CARPET.defaultBlockState() : AIR;
            }
            default -> {
                if (b == 1) {
                    // Default, where p % 6 is 5: bed head at (3, 1) and foot at (4, 1); the
                    // clutter comes from hash sums. For p = 2, cell (0, 1) gives 0 + 5 + 2 = 7,
                    // which is divisible by 7, so it holds a barrel.
                    BlockState base = f.bed(bed, lx, lz, 3, 1, 1, 0);
                    if (base != null) yield base;
                    if ((lx * 3 + lz * 5 + p) % 7 == 0)
                        yield Blocks.BARREL.defaultBlockState();
                    if ((lx + lz + p) % 5 == 0) yield Blocks.COBWEB.defaultBlockState();
                    yield ((lx * 7 + lz * 2) % 6 == 1)
                            ? CARPETS[(p + lx) % CARPETS.length] : AIR;
                }
                if (b == 4 && (lx + lz + p) % 6 == 0)
                    yield Blocks.COBWEB.defaultBlockState();
                yield AIR;
            }
        };
    }

    /**
     * Bed colour uses p % 10 directly. Rows lz 0 and 1 form the capsule bank and the rest of the
     * module is the aisle.
     */
    private static BlockState capsules(Frame f, int lx, int lz, int b, int p) {
        Block bed = BEDS[p % BEDS.length];
        if (lz <= 1) {
            // In the bank, odd lx columns are white concrete dividers on every layer, so the
            // capsules sit at lx 0, 2 and 4.
            if (lx % 2 == 1) return Blocks.WHITE_CONCRETE.defaultBlockState();
            // Two beds stack in each capsule, on layers 1 and 3, with the head at lz 0 and the
            // foot at lz 1, facing front(0, -1). Both cells are checked, so a capsule reaching
            // outside the interior stays empty rather than holding half a bed.
            if (b == 1 || b == 3) {
                // 上下二段のカプセルベッド。
                if (f.inside(lx, 0) && f.inside(lx, 1)) {
                    return bed.defaultBlockState()
                            .setValue(BedBlock.FACING, f.front(0, -1))
                            .setValue(BedBlock.PART, lz == 0 ? BedPart.HEAD : BedPart.FOOT);
                }
                return AIR;
            }
            // Layer 2 separates the tiers, with concrete over the head and a top slab over the
            // foot.
            if (b == 2) return lz == 0 ? Blocks.WHITE_CONCRETE.defaultBlockState()
                    : top(Blocks.SMOOTH_QUARTZ_SLAB);
            // The remaining layers, 0 and 4 within a storey, close the capsule with concrete at
            // the head and neon at the foot.
            return lz == 1 ? NEON[(p + lx) % NEON.length]
                    : Blocks.WHITE_CONCRETE.defaultBlockState();
        }
        // In the aisle, quartz stairs face +z at even lx on row 2, one in front of each capsule.
        if (b == 1 && lz == 2 && lx % 2 == 0) return f.face(Blocks.QUARTZ_STAIRS, 0, 1);
        if (b == 1 && lz == 4 && lx == 4) return PLANTS[p % PLANTS.length];
        if (b == 1 && lz == 4 && lx == 0) return Blocks.SMITHING_TABLE.defaultBlockState();
        return AIR;
    }

    /**
     * p % 4 picks one of four layouts; shop() also calls this for each ground-floor gym module,
     * with that module's own frame and palette.
     */
    private static BlockState gym(Frame f, int lx, int lz, int b, int p) {
        return switch (p % 4) {
            case 0 -> {
                // Case 0: grindstones on row 0 at lx 0, 2 and 4 with black carpet in front of
                // them, and a glass wall across row 4 on layers 1 to 3.
                if (b == 1 && (lx == 0 || lx == 2 || lx == 4) && lz >= 1 && lz <= 2)
                    yield Blocks.BLACK_CARPET.defaultBlockState();
                if (b == 1 && (lx == 0 || lx == 2 || lx == 4) && lz == 0)
                    yield Blocks.GRINDSTONE.defaultBlockState();
                if (lz == 4 && b >= 1 && b <= 3)
                    yield Blocks.GLASS.defaultBlockState();
                yield AIR;
            }
            case 1 -> {
                if (b == 1 && lx == 1 && lz == 2)
                    yield Blocks.ANVIL.defaultBlockState();
                if (b == 1 && lx == 3 && lz == 2)
                    yield Blocks.CHIPPED_ANVIL.defaultBlockState();
                // Case 1: two anvils on row 2, a slab bench along row 4, and blue carpet on the
                // other layer-1 cells.
                if (b == 1 && lz == 4) yield top(Blocks.POLISHED_BLACKSTONE_SLAB);
                yield b == 1 ? Blocks.BLUE_CARPET.defaultBlockState() : AIR;
            }
            case 2 -> {
                // Case 2: four stacks at (1, 1), (1, 3), (3, 1) and (3, 3), each with carpet at
                // the bottom, red wool on layers 2 and 3 and a chain on layer 4; every other cell
                // is air.
                boolean mat = (lx == 1 || lx == 3) && (lz == 1 || lz == 3);
                if (!mat) yield AIR;
                if (b == 4) yield Blocks.CHAIN.defaultBlockState();
                yield b >= 2 ? Blocks.RED_WOOL.defaultBlockState()
                        : Blocks.RED_CARPET.defaultBlockState();
            }
            default -> {
                // Default: panels along lx 0 up to layer 3 facing +x, a low spruce slab bench on
                // lx 2, and white glass on lx 4 for rows 0 and 1.
                if (b <= 3 && lx == 0) yield panel(f.front(1, 0));
                if (b == 1 && lx == 2 && lz >= 1 && lz <= 3)
                    yield low(Blocks.SPRUCE_SLAB);
                if (b <= 3 && lx == 4 && lz <= 1)
                    yield Blocks.WHITE_STAINED_GLASS.defaultBlockState();
                yield AIR;
            }
        };
    }

    /**
     * p % 3 picks the layout; shop() also tiles its arcade with this, once per module.
     */
    private static BlockState arcade(Frame f, int lx, int lz, int b, int p) {
        return switch (p % 3) {
            case 0 -> {
                // Case 0: two cabinet rows on lz 0 and 3 across lx 0 to 3. Each has a note block
                // or jukebox on layer 1, chosen by the parity of lx + p, a screen on layer 2 and
                // paint on layer 3. Seats facing +z stand at even lx on rows 1 and 4.
                if ((lz == 0 || lz == 3) && lx <= 3) {
                    yield (b == 1) ? ((lx + p) % 2 == 0 ? Blocks.NOTE_BLOCK.defaultBlockState()
                            : Blocks.JUKEBOX.defaultBlockState())
                            : (b == 2) ? SCREENS[(p + lx + lz) % SCREENS.length]
                            : (b == 3) ? PAINT[(p + lx) % PAINT.length] : AIR;
                }
                yield (b == 1 && (lz == 1 || lz == 4) && lx <= 3 && lx % 2 == 0)
                        ? f.face(Blocks.WARPED_STAIRS, 0, 1) : AIR;
            }
            case 1 -> {
                // Case 1: pillars at the four inner corners, built of paint, then glass, then
                // neon, coloured by p plus position.
                boolean corner = (lx == 1 || lx == 3) && (lz == 1 || lz == 3);
                if (!corner) yield AIR;
                yield b == 1 ? PAINT[(p + lx + lz) % PAINT.length]
                        : b == 2 ? Blocks.GLASS.defaultBlockState()
                        : b == 3 ? NEON[(p + lx) % NEON.length] : AIR;
            }
            default -> {
                // Default: a 3-by-3 checker of neon and black concrete on layer 1 in the middle,
                // and a row of jukeboxes under screens on row 0.
                if (b == 1 && lx >= 1 && lx <= 3 && lz >= 1 && lz <= 3)
                    yield ((lx + lz) % 2 == 0)
                            ? NEON[(p + lx) % NEON.length] : Blocks.BLACK_CONCRETE.defaultBlockState();
                yield (lz == 0 && b >= 1 && b <= 3 && lx >= 1 && lx <= 3)
                        ? (b == 1 ? Blocks.JUKEBOX.defaultBlockState()
                        : SCREENS[(p + b) % SCREENS.length]) : AIR;
            }
        };
    }

    private static BlockState armory(Frame f, int lx, int lz, int b, int p) {
        // Even p: storage along row 0, with a chest on layer 2 and barrels below it, iron bars on
        // lx 0 from row 2 back over layers 1 to 3, a TNT block at (3, 3) and a soul lantern over
        // the centre.
        if (p % 2 == 0) {
            if (b <= 2 && lz == 0) return (b == 2) ? Blocks.CHEST.defaultBlockState()
                    : Blocks.BARREL.defaultBlockState();
            if (b >= 1 && b <= 3 && lx == 0 && lz >= 2)
                return Blocks.IRON_BARS.defaultBlockState();
            if (b == 1 && lx == 3 && lz == 3) return Blocks.TNT.defaultBlockState();
            return b == 4 && lx == 2 && lz == 2 ? soul() : AIR;
        }
        // Odd p: targets on row 4 at even lx for two layers, a slab counter along row 0, yellow
        // carpet lanes on odd lx, and sea lanterns on layer 4 over the even columns.
        if (lz == 4 && b >= 1 && b <= 2 && lx % 2 == 0)
            return Blocks.TARGET.defaultBlockState();
        if (lz == 0 && b == 1) return top(Blocks.POLISHED_BLACKSTONE_SLAB);
        if (lx % 2 == 1 && lz >= 1 && lz <= 3 && b == 1)
            return Blocks.YELLOW_CARPET.defaultBlockState();
        if (b == 4 && lx % 2 == 0 && lz == 2) return Blocks.SEA_LANTERN.defaultBlockState();
        return AIR;
    }

    /**
     * Aisles run along lx 2 and across row 4. Every other cell is a rack column of iron with
     * lights and observers, and an aisle cell holds only the chain at (2, 4) on layer 4.
     */
    private static BlockState server(Frame f, int lx, int lz, int b, int p) {
        // 中央の列と奥の列は通路、それ以外をラックにする。
        boolean rack = lx != 2 && lz <= 3;
        if (!rack) {
            return (b == 4 && lx == 2 && lz == 4) ? Blocks.CHAIN.defaultBlockState() : AIR;
        }
        // On layer 4, racks hang chains on even rows only.
        if (b == 4) return lz % 2 == 0 ? Blocks.CHAIN.defaultBlockState() : AIR;
        // Layer 2 alternates neon and observers by the parity of lz + p, and the neon index (p +
        // lx) % 3 stays within the first three NEON entries. For p = 5, lz = 1 and lx = 0, the sum
        // 6 is even, so the cell gets NEON[2], the ochre froglight.
        if (b == 2) return ((lz + p) % 2 == 0) ? NEON[(p + lx) % 3]
                : Blocks.OBSERVER.defaultBlockState();
        // Layer 3 holds a lit lamp where lz + p is a multiple of 3 and iron otherwise; layers
        // below 2 fall through to plain iron.
        if (b == 3) return ((lz + p) % 3 == 0)
                ? lamp() : Blocks.IRON_BLOCK.defaultBlockState();
        return Blocks.IRON_BLOCK.defaultBlockState();
    }

    private static BlockState squat(Frame f, int lx, int lz, int b, int p) {
        // For non-negative inputs h is a 0..16 hash of cell and palette, and it drives most
        // placements. For p = 0 and cell (1, 0), h = 7, so layer 1 is air and layer 4 gets a soul
        // lantern.
        int h = (lx * 7 + lz * 13 + p * 3) % 17;
        if (b == 1) {
            // Every third palette adds a bed with its head at (1, 1) and its foot at (2, 1),
            // checked before the hash rules. Even palettes put a campfire at (3, 3).
            if (p % 3 == 0) {
                BlockState base = f.bed(BEDS[p % BEDS.length], lx, lz, 1, 1, 1, 0);
                if (base != null) return base;
            }
            if (lx == 3 && lz == 3 && (p % 2 == 0)) return fire();
            if (h == 0 || h == 5) return Blocks.BARREL.defaultBlockState();
            if (h == 3) return Blocks.COBWEB.defaultBlockState();
            if (h == 8) return Blocks.COAL_BLOCK.defaultBlockState();
            if (h == 11) return Blocks.CHAIN.defaultBlockState();
            // Of the 17 hash values, 0 and 5 give barrels, 3 a cobweb, 8 coal and 11 a chain; 1, 2
            // and 13 give carpet, and every other value gives air.
            if (h >= 4 && h != 13) return AIR;
            return CARPETS[(p + h) % CARPETS.length];
        }
        // A candle stands on layer 2 only above the barrels where h is 0.
        if (b == 2 && h == 0) return Blocks.CANDLE.defaultBlockState();
        // Layer 4 holds cobwebs where h is 0, 6 or 12, and a soul lantern where h is 7.
        if (b == 4 && h % 6 == 0) return Blocks.COBWEB.defaultBlockState();
        if (b == 4 && h == 7) return soul();
        return AIR;
    }

    /**
     * p % 3 picks a bar, a DJ wall or a booth.
     */
    private static BlockState club(Frame f, int lx, int lz, int b, int p) {
        return switch (p % 3) {
            case 0 -> {
                // Case 0: a slab counter along lx 1 with brewing stands on its odd rows, fence
                // stools on the even rows of lx 2, barrels along lx 0, and neon on lx 0 at layer
                // 3.
                if (b == 1 && lx == 1 && lz <= 3) yield top(Blocks.POLISHED_BLACKSTONE_SLAB);
                if (b == 1 && lx == 2 && lz <= 3 && lz % 2 == 0)
                    yield Blocks.CRIMSON_FENCE.defaultBlockState();
                if (b == 2 && lx == 1 && lz % 2 == 1)
                    yield Blocks.BREWING_STAND.defaultBlockState();
                if (b == 1 && lx == 0 && lz <= 3) yield Blocks.BARREL.defaultBlockState();
                yield b == 3 && lx == 0 ? NEON[(p + lz) % NEON.length] : AIR;
            }
            case 1 -> {
                // Case 1: jukeboxes under note blocks along row 0, framed by neon pillars on lx 0
                // and 4 over layers 2 to 4.
                if (b == 1 && lx >= 1 && lx <= 3 && lz == 0)
                    yield Blocks.JUKEBOX.defaultBlockState();
                if (b == 2 && lx >= 1 && lx <= 3 && lz == 0)
                    yield Blocks.NOTE_BLOCK.defaultBlockState();
                yield (b >= 2 && b <= 4 && lz == 0 && (lx == 0 || lx == 4))
                        ? NEON[(p + b) % NEON.length] : AIR;
            }
            default -> {
                // Default: a low slab table at the centre, crimson stairs on lx 1 and 3 facing
                // away from it along x, and a lantern hung above it.
                if (b == 1 && lx == 2 && lz == 2) yield low(Blocks.POLISHED_BLACKSTONE_SLAB);
                if (b == 1 && (lx == 1 || lx == 3) && lz >= 1 && lz <= 3)
                    yield f.face(Blocks.CRIMSON_STAIRS, (lx == 1) ? -1 : 1, 0);
                yield b == 4 && lx == 2 && lz == 2 ? hanging() : AIR;
            }
        };
    }

    private static BlockState shop(long s, int x, int z, Frame f, int lx, int lz, int b) {
        int zone = ground(s, x, z);
        // p, rolled with salt 66, is one palette for the whole ground floor, and zone comes from
        // the same roll as in floor() and keeper(). All positions below are shop-local, 0..23.
        int p = r(s, x, z, 66, 1000);
        return switch (zone) {
            // ロビー：植栽、受付カウンター、壁沿いの端末。
            case G_LOBBY -> {
                // Planters stand where both coordinates are 3 mod 8, such as (3, 3), (3, 11) and
                // (11, 19), with moss on layer 1 and azalea on layer 2.
                if (lx % 8 == 3 && lz % 8 == 3) yield b == 1 ? Blocks.MOSS_BLOCK.defaultBlockState()
                        : b == 2 ? Blocks.AZALEA.defaultBlockState() : AIR;
                // Two rows of tables at lz 7 and 16, for lx 14 to 18.
                if (b == 1 && (lz == 7 || lz == 16) && lx >= 14 && lx <= 18)
                    yield top(TABLES[p % TABLES.length]);
                // The reception counter on lx 16 spans lz 10 to 13. Layers not handled inside this
                // block fall through to the later rules rather than returning air.
                if (lx == 16 && lz >= 10 && lz <= 13) {
                    if (b == 1) yield top(Blocks.POLISHED_BLACKSTONE_SLAB);
                    if (b == 2 && lz == 11) yield panel(f.front(1, 0));
                }
                // The seats behind the counter at lx 17 face +x.
                if (b == 1 && lx == 17 && (lz == 11 || lz == 12))
                    yield f.face(Blocks.POLISHED_BLACKSTONE_STAIRS, 1, 0);
                if (b == 4 && lx == 16 && lz >= 10 && lz <= 13)
                    yield NEON[p % NEON.length];
                // A cell that is interior while its -x neighbour is not lies in the first row
                // along that wall. Every fourth such cell, where lz % 4 == 1, gets a smithing
                // table with a screen above it.
                if (b <= 2 && f.inside(lx, lz) && !f.inside(lx - 1, lz) && lz % 4 == 1) {
                    yield b == 1 ? Blocks.SMITHING_TABLE.defaultBlockState()
                            : SCREENS[(p + lz) % SCREENS.length];
                }
                yield AIR;
            }
            // コンビニ：商品棚、冷蔵ケース、レジ。
            case G_KONBINI -> {
                // Shelf rows on lz 3, 8, 15 and 20 span lx 4 to 17 and break over lx 9 to 13 for a
                // cross aisle. Each is a bookshelf, then a chiseled bookshelf, then a slab top on
                // layer 3.
                boolean shelf = (lz == 3 || lz == 8 || lz == 15 || lz == 20) && lx >= 4 && lx <= 17 && !(lx >= 9 && lx <= 13);
                if (shelf && b <= 2)
                    yield b == 1 ? Blocks.BOOKSHELF.defaultBlockState()
                            : Blocks.CHISELED_BOOKSHELF.defaultBlockState();
                if (shelf && b == 3) yield top(Blocks.SMOOTH_QUARTZ_SLAB);
                // The chiller wall on lx 1 runs from lz 3 to 20 with breaks at 5-6 and 16-17. It
                // has blue ice on layer 1 and light blue glass on the other layers up to 2.
                if (b <= 2 && lx == 1 && lz >= 3 && lz <= 20 && lz != 5 && lz != 6 && lz != 16 && lz != 17)
                    yield b == 1 ? Blocks.BLUE_ICE.defaultBlockState()
                            : Blocks.LIGHT_BLUE_STAINED_GLASS.defaultBlockState();
                // The checkout counter on lx 20 spans lz 9 to 14, with a panel at lz 12 facing -x.
                if (lx == 20 && lz >= 9 && lz <= 14) {
                    if (b == 1) yield top(Blocks.SMOOTH_QUARTZ_SLAB);
                    if (b == 2 && lz == 12) yield panel(f.front(-1, 0));
                }
                // Ceiling sea lanterns hang over three rows at even lx.
                if (b == 4 && (lz == 5 || lz == 11 || lz == 18) && lx % 2 == 0)
                    yield Blocks.SEA_LANTERN.defaultBlockState();
                yield AIR;
            }
            // ホテル：受付と、両端に並ぶ二段のカプセルベッド。
            case G_HOTEL -> {
                // The trailing yield AIR reserves the reception cells at lx 15, lz 9 to 14, so no
                // later hotel rule reaches them.
                if (lx == 15 && lz >= 9 && lz <= 14) {
                    if (b == 1) yield top(Blocks.CHERRY_SLAB);
                    if (b == 2 && lz == 11) yield panel(f.front(1, 0));
                    if (b == 4) yield hanging();
                    yield AIR;
                }
                // Capsule banks fill two strips, lz 2-3 and lz 20-21, across lx 3 to 20, with odd
                // lx as dividers.
                if (((lz >= 2 && lz <= 3) || (lz >= 20 && lz <= 21)) && lx >= 3 && lx <= 20) {
                    if (lx % 2 == 1) yield Blocks.WHITE_CONCRETE.defaultBlockState();
                    // edge is the inner row of a strip and holds the foot; headZ is the outer row.
                    // Layer 2 puts a slab over the foot and concrete over the head, and layers 0
                    // and 4 close with neon at the edge and concrete behind.
                    boolean edge = lz == 3 || lz == 20;
                    int headZ = lz <= 3 ? 2 : 21;
                    if (b != 1 && b != 3) {
                        if (b == 2) yield edge ? top(Blocks.SMOOTH_QUARTZ_SLAB)
                                : Blocks.WHITE_CONCRETE.defaultBlockState();
                        yield edge ? NEON[(p + lx) % NEON.length]
                                : Blocks.WHITE_CONCRETE.defaultBlockState();
                    }
                    // Beds go on layers 1 and 3, only when both cells pass inside(). They face the
                    // outer row, -z in the first strip and +z in the second, and their colour
                    // steps with lx.
                    if (f.inside(lx, headZ) && f.inside(lx, lz <= 3 ? 3 : 20)) {
                        yield BEDS[(p + lx) % BEDS.length].defaultBlockState()
                                .setValue(BedBlock.FACING, f.front(0, lz <= 3 ? -1 : 1))
                                .setValue(BedBlock.PART, edge ? BedPart.FOOT : BedPart.HEAD);
                    }
                    yield AIR;
                }
                // Plants stand on lz 11 at lx 4, 12 and 20.
                yield b == 1 && lx % 8 == 4 && lz == 11
                        ? PLANTS[p % PLANTS.length] : AIR;
            }
            // ラーメン屋：四角いカウンターと、その内側の厨房。
            case G_RAMEN -> {
                // inner covers 7..16 on both axes; ring is its outline, which forms the counter.
                boolean inner = lx >= 7 && lx <= 16 && lz >= 7 && lz <= 16;
                boolean ring = inner && (lx == 7 || lx == 16 || lz == 7 || lz == 16);
                // The counter leaves a gap at lx 16, lz 11 and 12 as an entrance. It is a slab on
                // layer 1, with decorated pots on layer 2 where lx + lz is a multiple of 3 and
                // lanterns on layer 4 where it is even; counter cells finish here on every layer.
                if (ring && !((lx == 16 && (lz == 11 || lz == 12))))
                    yield (b == 1) ? top(Blocks.SPRUCE_SLAB)
                            : (b == 2 && (lx + lz) % 3 == 0)
                            ? Blocks.DECORATED_POT.defaultBlockState()
                            : (b == 4 && (lx + lz) % 2 == 0) ? hanging() : AIR;
                // fenceRing is the outline one cell further out, at 6 and 17. Fences go on cells
                // where lx + lz is odd and skip lx 17, lz 10 to 13, which lines up with the
                // counter gap.
                boolean fenceRing = lx >= 6 && lx <= 17 && lz >= 6 && lz <= 17
                        && (lx == 6 || lx == 17 || lz == 6 || lz == 17);
                if (fenceRing && b == 1 && (lx + lz) % 2 == 1 && !(lx == 17 && lz >= 10 && lz <= 13))
                    yield Blocks.SPRUCE_FENCE.defaultBlockState();
                if (inner && b == 1) {
                    // The kitchen inside the counter has smokers facing +x on the even lz 8 to 14
                    // of lx 8, campfires on the odd lz 9 to 15, and water cauldrons along lz 15 at
                    // the odd lx 9 to 13.
                    if (lx == 8 && lz >= 8 && lz <= 15 && lz % 2 == 0)
                        yield smoker(f.front(1, 0));
                    if (lx == 8 && lz >= 9 && lz <= 15 && lz % 2 == 1) yield fire();
                    if (lz == 15 && lx >= 9 && lx <= 14 && lx % 2 == 1)
                        yield Blocks.WATER_CAULDRON.defaultBlockState();
                }
                // A red concrete band on layer 4 runs along the lines one cell inside the counter;
                // counter cells have already returned.
                if (b == 4 && inner && (lx == 8 || lz == 8 || lx == 15 || lz == 15))
                    yield Blocks.RED_CONCRETE.defaultBlockState();
                // Barrels stand in the first interior row on the -z side, at lx 2, 7, 12, 17 and
                // 22.
                if (b == 1 && f.inside(lx, lz) && !f.inside(lx, lz - 1) && lx % 5 == 2)
                    yield Blocks.BARREL.defaultBlockState();
                yield AIR;
            }
            // クリニック：6 マスごとの処置区画にベッドと機材を置く。
            case G_CLINIC -> {
                // The clinic repeats a 6-cell bay, and cx and cz give the position inside it.
                int cx = lx % 6;
                int cz = lz % 6;
                if (b == 1 && cx == 2 && (cz == 2 || cz == 3)) {
                    // The head always sits at bay offset cz 2 and the foot at cz 3. For lx = 8 and
                    // lz = 9, cz is 3, so the head is at (8, 8) and this cell is the foot.
                    BlockState base = f.bed(Blocks.WHITE_BED, lx, lz, lx, lz - cz + 2, 0, 1);
                    if (base != null) yield base;
                }
                if (b == 1 && cx == 3 && cz == 2) yield Blocks.BREWING_STAND.defaultBlockState();
                if (b == 1 && cx == 1 && cz == 2) yield Blocks.IRON_BLOCK.defaultBlockState();
                if (b == 2 && cx == 1 && cz == 2)
                    yield Blocks.VERDANT_FROGLIGHT.defaultBlockState();
                // Walls at cx 0 cover cz 1 to 4, white concrete on layer 1 and white glass on
                // layer 2, which leaves each bay's corners open.
                if (b == 1 && cx == 0 && cz >= 1 && cz <= 4) yield Blocks.WHITE_CONCRETE.defaultBlockState();
                if (b == 2 && cx == 0 && cz >= 1 && cz <= 4) yield Blocks.WHITE_STAINED_GLASS.defaultBlockState();
                yield (b == 4 && cx == 3 && cz == 3) ? Blocks.SEA_LANTERN.defaultBlockState() : AIR;
            }
            // 銃砲店：カウンター、壁の鉄格子、奥の射撃レーン。
            case G_GUNSHOP -> {
                // The counter on lz 8 spans lx 3 to 20. Its slab, bars on every fourth cell and
                // soul lanterns fill the row, and anything else in it is air.
                if (lz == 8 && lx >= 3 && lx <= 20) {
                    if (b == 1) yield top(Blocks.POLISHED_BLACKSTONE_SLAB);
                    if (b == 2 && lx % 4 == 0) yield Blocks.IRON_BARS.defaultBlockState();
                    if (b == 4 && lx % 3 == 0) yield soul();
                    yield AIR;
                }
                // In the front area up to lz 6, cells whose -z neighbour is outside the interior
                // get iron bars on layers 1 to 3, forming a wall of bars.
                if (lz <= 6 && f.inside(lx, lz) && !f.inside(lx, lz - 1) && b >= 1 && b <= 3)
                    yield Blocks.IRON_BARS.defaultBlockState();
                // Barrels stand on lz 4 at every third lx, unless the bars rule above has already
                // taken the cell.
                if (lz == 4 && b == 1 && lx % 3 == 0) yield Blocks.BARREL.defaultBlockState();
                // The range covers lz 14 to 21. Lanes on lx % 3 == 1 carry carpet, with targets at
                // lz 21 and lights at lz 18, and bars on lz 14 at lx % 3 == 0 divide them.
                if (lz >= 14 && lz <= 21) {
                    if (lz == 21 && b <= 2 && lx % 3 == 1) yield Blocks.TARGET.defaultBlockState();
                    if (lz == 14 && b == 1 && lx % 3 == 0) yield Blocks.IRON_BARS.defaultBlockState();
                    if (b == 1 && lx % 3 == 1 && lz >= 15) yield Blocks.YELLOW_CARPET.defaultBlockState();
                    if (b == 4 && lx % 3 == 1 && lz == 18) yield Blocks.SEA_LANTERN.defaultBlockState();
                }
                yield AIR;
            }
            // ジム：6 マスごとの区画にジムの部屋レイアウトを敷き詰める。
            case G_GYM -> {
                // The gym tiles the floor with 6-cell modules and leaves air on every border line.
                int cx = lx % 6;
                int cz = lz % 6;
                if (cx == 0 || cz == 0) yield AIR;
                // Each module takes its orientation from p and its module indices, using the same
                // mapping of cells 1..5 to local 0..4 as furnish(). For lx = 14 and lz = 3 the
                // module is (2, 0) with origin (13, 1), giving local (1, 2) before mirroring, and
                // t = (p + 6) % 8.
                Frame gymModule = new Frame((p + (lx / 6) * 3 + lz / 6) % 8, 4,
                        lx / 6 * 6 + 1, lz / 6 * 6 + 1, f.rot, f.a, f.y, f.h, f.rise);
                int[] l = gymModule.local(lx, lz);
                // Modules get different palettes through p + lx / 6 + (lz / 6) * 3.
                yield gym(gymModule, l[0], l[1], b, p + lx / 6 + (lz / 6) * 3);
            }
            // ゲームセンター：6 マスごとの区画にアーケードの部屋レイアウトを敷き詰める。
            case G_ARCADE -> {
                int cx = lx % 6;
                int cz = lz % 6;
                // Arcade borders stay open, with neon on layer 4 where lx + lz is a multiple of 3.
                if (cx == 0 || cz == 0) {
                    yield b == 4 && (lx + lz) % 3 == 0 ? NEON[(p + lx) % NEON.length] : AIR;
                }
                // This follows the same module scheme as the gym, with multipliers 1 and 5 in the
                // orientation and 2 and 1 in the palette.
                Frame booth = new Frame((p + lx / 6 + (lz / 6) * 5) % 8, 4,
                        lx / 6 * 6 + 1, lz / 6 * 6 + 1, f.rot, f.a, f.y, f.h, f.rise);
                int[] l = booth.local(lx, lz);
                yield arcade(booth, l[0], l[1], b, p + (lx / 6) * 2 + lz / 6);
            }
            // バー：カウンター、酒棚、ボックス席。
            default -> {
                // The bar counter on lz 4 spans lx 3 to 20: a slab on layer 1, brewing stands on
                // every third cell of layer 2, and lanterns shifted by one cell on layer 4.
                if (lz == 4 && lx >= 3 && lx <= 20) {
                    yield b == 1 ? top(Blocks.POLISHED_BLACKSTONE_SLAB)
                            : b == 2 && lx % 3 == 0 ? Blocks.BREWING_STAND.defaultBlockState()
                            : b == 4 && lx % 3 == 1 ? hanging() : AIR;
                }
                // The back shelf on lz 2 has barrels, then brewing stands and decorated pots
                // alternating, then on layer 3 neon or a screen by the parity of lx, each in one
                // colour for the whole bar.
                if (lz == 2 && lx >= 3 && lx <= 20) {
                    yield b == 1 ? Blocks.BARREL.defaultBlockState()
                            : b == 2 ? lx % 2 == 0 ? Blocks.BREWING_STAND.defaultBlockState()
                            : Blocks.DECORATED_POT.defaultBlockState()
                            : b == 3 ? (lx % 2 == 0
                            ? NEON[p % NEON.length] : SCREENS[p % SCREENS.length]) : AIR;
                }
                // Fence stools in front of the counter stand at odd lx on lz 6.
                if (lz == 6 && lx >= 3 && lx <= 20 && lx % 2 == 1 && b == 1)
                    yield Blocks.WARPED_FENCE.defaultBlockState();
                int cx = lx % 6;
                // Booths sit where cx is 3, at lx 3, 9, 15 and 21. Each table at lz 15 or 18 has
                // seats on both sides facing opposite ways and a lantern above it.
                if (lz >= 14 && lz <= 19 && lx >= 2 && lx <= 21) {
                    Block seat = SEATS[p % SEATS.length];
                    if (b == 1 && cx == 3 && (lz == 15 || lz == 18)) yield top(Blocks.DARK_OAK_SLAB);
                    if (b == 1 && cx == 3 && (lz == 14 || lz == 17))
                        yield f.face(seat, 0, -1);
                    if (b == 1 && cx == 3 && (lz == 16 || lz == 19))
                        yield f.face(seat, 0, 1);
                    if (b == 4 && cx == 3 && (lz == 15 || lz == 18))
                        yield hanging();
                }
                // A single jukebox stands at (12, 10).
                if (b == 1 && lx == 12 && lz == 10) yield Blocks.JUKEBOX.defaultBlockState();
                yield AIR;
            }
        };
    }

    /** 店番の種類。該当しない店舗では null。 */
    static String keeper(long s, int x, int z) {
        // Uses the same ground() roll as floor() and shop(), so the role matches the clinic or gun
        // shop layout; callers get null for every other shop type.
        int zone = ground(s, x, z);
        return switch (zone) {
            case G_CLINIC -> "ripperdoc";
            case G_GUNSHOP -> "arms_dealer";
            default -> null;
        };
    }
}
