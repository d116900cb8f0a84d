package jp.valrotix.sandevistan.city;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Procedural 24x24 high-rise: a lobby and stacked 6-block floors of apartments up to y=119
 * (rooms with beds, chests, crafting tables, furnaces and doors), a central ladder shaft with
 * call buttons, a steel-framed facade with diagonal bracing and a number sign, and a roof deck
 * with a lightning rod.
 */
public final class MegaBuilding {
    private MegaBuilding() {}

    /**
     * A y below H gives floor f = y / FLOOR, from 0 to 19. f 0 is the lobby.
     */
    public static final int H = 120, FLOOR = 6, FLOORS = 19;
    static final BlockState AIR = Blocks.AIR.defaultBlockState();
    static final BlockState WALL = Blocks.GRAY_CONCRETE.defaultBlockState();
    static final BlockState WALL2 = Blocks.LIGHT_GRAY_CONCRETE.defaultBlockState();
    static final BlockState DARK = Blocks.BLACK_CONCRETE.defaultBlockState();
    static final BlockState SLAB = Blocks.SMOOTH_STONE.defaultBlockState();
    static final BlockState GLASS = Blocks.GRAY_STAINED_GLASS.defaultBlockState();
    static final BlockState LIGHT = Blocks.SEA_LANTERN.defaultBlockState();
    static final BlockState NEON = Blocks.PEARLESCENT_FROGLIGHT.defaultBlockState();
    static final BlockState INNER = Blocks.WHITE_CONCRETE.defaultBlockState();
    static final BlockState CARPET = Blocks.GRAY_CARPET.defaultBlockState();
    /**
     * These are the coordinates of the call buttons placed in at(), so keep them in step with its
     * button check.
     */
    public static final int ELEV_BX = 12, ELEV_BZ = 11;
    public static final BlockState ELEV_BUTTON = Blocks.POLISHED_BLACKSTONE_BUTTON.defaultBlockState()
            .setValue(net.minecraft.world.level.block.ButtonBlock.FACE, net.minecraft.world.level.block.state.properties.AttachFace.WALL)
            .setValue(net.minecraft.world.level.block.ButtonBlock.FACING, net.minecraft.core.Direction.WEST); // call button beside the shaft ladder
    /** Building-local chest positions (x, z). */
    public static final int[][] CHEST = {{4, 1}, {16, 1}, {4, 22}, {16, 22}, {1, 9}, {22, 9}};
    /** Building-local unit positions (x, z). */
    public static final int[][] UNIT = {{6, 3}, {17, 3}, {6, 20}, {17, 20}, {3, 11}, {20, 11}};
    /** Block at a building-local position; index picks the digit shown on the facade sign. */
    static BlockState at(int index, int lx, int y, int lz) {
        // Above the parapet only the crown is built: lightning rods at (11, 11) from H+3 to H+8,
        // under a redstone lamp at H+9 (y 129).
        if (y > H + 2) return (lx == 11 && lz == 11 && y <= H + 9)
                ? (y == H + 9 ? Blocks.REDSTONE_LAMP.defaultBlockState() : Blocks.LIGHTNING_ROD.defaultBlockState())
                : AIR; // roof crown
        boolean edge = lx == 0 || lx == 23 || lz == 0 || lz == 23;
        // Parapet at y 121 and 122.
        if (y == H + 1 || y == H + 2) return edge ? STEEL : AIR;          // open roof, parapet on the edge
        // The ladder gap in the deck lets the shaft reach the roof.
        if (y == H) return (lx == 11 && lz == 11) ? ladder() : SLAB;       // roof deck
        // Example: y 45 gives f 7 and dy 3. dy 0 is each floor's slab.
        int f = y / FLOOR, dy = y % FLOOR;
        boolean inCore = lx >= 10 && lx <= 13 && lz >= 10 && lz <= 13;     // 4x4 central core = shaft
        boolean coreWall = inCore && (lx == 10 || lx == 13 || lz == 10 || lz == 13);
        // Checked before the edge, slab and core-wall rules so the ladder column is never
        // interrupted. At y 0 it falls through to the lobby floor.
        if (lx == 11 && lz == 11 && y >= 1) return ladder();               // shaft ladder climbs to the roof
        // Placed at dy 2 on every floor. Facing west, it hangs on the core wall at x 13 beside the
        // ladder.
        if (lx == ELEV_BX && lz == ELEV_BZ && y % FLOOR == 2 && y < H) return ELEV_BUTTON; // floor-call button in shaft
        if (edge) return facade(index, lx, y, lz, f, dy);
        // The lobby floor alternates andesite and diorite by (lx + lz) parity. Upper floors are
        // smooth stone throughout.
        if (dy == 0) return inCore && !(lx == 11 && lz == 11)
                ? (f == 0 ? Blocks.POLISHED_ANDESITE.defaultBlockState() : SLAB)
                : (f == 0 ? (((lx + lz) % 2 == 0) ? Blocks.POLISHED_ANDESITE.defaultBlockState() : Blocks.POLISHED_DIORITE.defaultBlockState()) : SLAB);
        if (coreWall) { // shaft walls with an opening on the +z side
            // A doorway two wide and two high at x 11 and 12 on the +z wall reaches the ladder
            // from each floor.
            if (lz == 13 && (lx == 11 || lx == 12) && (dy == 1 || dy == 2)) return AIR; // shaft doorway
            if (dy == 5 && lz == 13 && lx == 10) return LIGHT; // light beside the doorway
            return Blocks.POLISHED_DEEPSLATE.defaultBlockState();              // solid shaft walls
        }
        if (inCore) return AIR;                                            // open shaft
        if (f == 0) return lobby(lx, dy, lz);
        // Lights go where both coordinates are 2 mod 5, so x and z are 2, 7, 12, 17 or 22.
        if (dy == 5) return (lx % 5 == 2 && lz % 5 == 2) ? LIGHT : AIR;    // ceiling lights
        // Cross walls run at z 5 and 18, with side walls at x 5 and 18 between them. A wall at x
        // 12 splits the north and south strips into two rooms each.
        boolean wall = (lz == 5 || lz == 18) && lx >= 1 && lx <= 22
                    || (lx == 5 || lx == 18) && lz >= 6 && lz <= 17
                    || (lx == 12) && (lz <= 4 || lz >= 19);
        if (wall) {
            // door() returns null off its fixed spots, which leaves solid wall there.
            BlockState d = door(lx, dy, lz); if (d != null) return d; // doors in the room walls
            return (dy == 4 && (lz == 5 || lz == 18) && lx % 4 == 0) ? Blocks.REDSTONE_LAMP.defaultBlockState() : INNER;
        }
        // The hall between the side-room walls stays empty at every height.
        if (lx >= 6 && lx <= 17 && lz >= 6 && lz <= 17) // open hall around the shaft
            return AIR;
        // Everything left is inside a room and is furnished by flat().
        return flat(lx, dy, lz);
    }
    // ---- steel frame + window facade ----
    static final BlockState STEEL = Blocks.POLISHED_DEEPSLATE.defaultBlockState();
    static final BlockState BRACE = Blocks.BLACK_CONCRETE.defaultBlockState();
    static final BlockState PANEL = Blocks.BROWN_TERRACOTTA.defaultBlockState();
    static final BlockState PANEL2 = Blocks.GRAY_TERRACOTTA.defaultBlockState();
    static final BlockState WIN_LIT = Blocks.SHROOMLIGHT.defaultBlockState();   // bright warm apartment
    static final BlockState WIN_DARK = Blocks.BROWN_STAINED_GLASS.defaultBlockState();
    static final BlockState WIN_DIM = Blocks.ORANGE_STAINED_GLASS.defaultBlockState();
    static final BlockState SIGN = Blocks.WHITE_CONCRETE.defaultBlockState();   // number sign background
    static final BlockState INK = Blocks.BLACK_CONCRETE.defaultBlockState();
    static BlockState facade(int index, int lx, int y, int lz, int f, int dy) {
        final boolean zEdge = lz == 0 || lz == 23;
        // a runs 0 to 23 along each face, rising left to right as seen from outside. On the +z
        // face it equals lx, on the x = 0 face it equals lz.
        final int a = zEdge ? (lz == 0 ? 23 - lx : lx) : (lx == 0 ? lz : 23 - lz);
        if (a == 0 || a == 23) return STEEL;                                   // corner posts
        // number sign near the top of each face (y 108..116)
        final int arx = a - 12, ery = 116 - y;
        // The sign spans a 12..21 and y 108..116. It is checked before the bracing, so the
        // diagonals never cross it.
        if (arx >= 0 && arx < 10 && ery >= 0 && ery < 9) {
            final int fx = arx - 1, fy = ery - 2;
            // The glyph area is 7 wide and 5 tall (y 114 down to 110, top row first): a fixed
            // digit 0, a blank column, then digit index.
            if (fy >= 0 && fy < 5 && fx >= 0 && fx < 7) {
                // index selects DIGIT directly, so it must be 0..5.
                final int slot = fx < 3 ? 0 : (fx >= 4 ? index : -1);
                // fx - 4 maps the right glyph's columns to 0..2.
                if (slot >= 0 && DIGIT[slot].charAt(fy * 3 + (fx < 3 ? fx : fx - 4)) == '1') return INK;
            }
            return (arx == 0 || arx == 9 || ery == 0 || ery == 8) ? STEEL : SIGN;
        }
        // rise grows from 1 at y 0 to 22 at y 120. At y 60 it is 11.5, so a 10 to 13 are brace and
        // the two diagonals cross at mid-height.
        final double rise = 1.0 + (double) y / H * 21.0;                       // diagonal I-beam bracing, both corners, up the whole face
        if (Math.abs(a - rise) < 1.6 || Math.abs(a - (23.0 - rise)) < 1.6) return BRACE;
        if (f == 0) {
            // entrance gap on the +z front
            if (lz == 23 && lx >= 9 && lx <= 14 && dy >= 1 && dy <= 3) return AIR;
            if (dy == 4) return NEON;
            if (dy >= 1 && dy <= 3) return (a % 3 == 0) ? STEEL : Blocks.GRAY_STAINED_GLASS.defaultBlockState();
            return STEEL;
        }
        // Every fourth column (a 4, 8, ..., 20) is steel on all floors above the lobby.
        if (dy == 0) return (a % 4 == 0) ? STEEL : PANEL2;                     // floor spandrel
        if (a % 4 == 0) return STEEL;                                          // window mullion
        if (dy == 2 || dy == 3) {                                              // some windows lit / some dark
            // A deterministic value in 0..15: 0..5 lit, 6..8 dim, 9..15 dark, so about 6, 3 and 7
            // windows in 16. index varies the pattern between buildings, while rebuilding the same
            // building gives the same windows.
            final int h = (a * 31 + y * 17 + index * 7) & 15;
            return h < 6 ? WIN_LIT : (h < 9 ? WIN_DIM : WIN_DARK);
        }
        return PANEL;
    }
    // ---- 3x5 pixel digit glyphs, row by row ----
    private static final String[] DIGIT = {
        "111" + "101" + "101" + "101" + "111",
        "010" + "110" + "010" + "010" + "111",
        "111" + "001" + "111" + "100" + "111",
        "111" + "001" + "111" + "001" + "111",
        "101" + "101" + "111" + "001" + "001",
        "111" + "100" + "111" + "001" + "111"
    };
    static boolean digitPixel(int f, int a, int dy) {
        // Each glyph pixel covers 2x2 blocks. Digit 0 fills fx 0..5, 6..7 are blank and digit f
        // fills 8..13, so f must be 0..5.
        final int fx = a - 5, fy = dy;
        if (fx < 0 || fx >= 14 || fy < 0 || fy >= 10) return false;
        final int slot = fx < 6 ? 0 : (fx >= 8 ? f : -1);
        if (slot < 0) return false;
        final int cx = (fx < 6 ? fx : fx - 8) / 2, cy = fy / 2;
        return DIGIT[slot].charAt(cy * 3 + cx) == '1';
    }
    // ---- real apartment layout ----
    static BlockState ladder() {
        // Facing south hangs the ladder on the block to its north: the core wall at z 10, or the
        // roof slab at y H.
        return Blocks.LADDER.defaultBlockState().setValue(net.minecraft.world.level.block.LadderBlock.FACING, net.minecraft.core.Direction.SOUTH);
    }
    static BlockState door(int lx, int dy, int lz) { // two-high doors in the room walls (dy 1-2)
        if (dy != 1 && dy != 2) return null;
        net.minecraft.core.Direction face = null;
        // The spots are (8,5), (15,5), (8,18), (15,18), (5,11) and (18,12), all on walls drawn by
        // at().
        if (lz == 5 && (lx == 8 || lx == 15)) face = net.minecraft.core.Direction.SOUTH;
        if (lz == 18 && (lx == 8 || lx == 15)) face = net.minecraft.core.Direction.NORTH;
        if (lx == 5 && lz == 11) face = net.minecraft.core.Direction.EAST;
        if (lx == 18 && lz == 12) face = net.minecraft.core.Direction.WEST;
        if (face == null) return null;
        return Blocks.SPRUCE_DOOR.defaultBlockState()
                .setValue(net.minecraft.world.level.block.DoorBlock.FACING, face)
                .setValue(net.minecraft.world.level.block.DoorBlock.HALF,
                        dy == 1 ? net.minecraft.world.level.block.state.properties.DoubleBlockHalf.LOWER
                                : net.minecraft.world.level.block.state.properties.DoubleBlockHalf.UPPER);
    }
    static BlockState flat(int lx, int dy, int lz) {                  // apartment room furniture
        // Apart from a lantern on each table at dy 2, only the layer just above the slab holds
        // furniture.
        if (dy != 1) return (dy == 2 && isTable(lx, lz)) ? Blocks.LANTERN.defaultBlockState() : AIR;
        final boolean north = lz <= 4, south = lz >= 19;
        final boolean west = lx <= 4 && !north && !south;             // side rooms
        final boolean east = lx >= 19 && !north && !south;
        if (north || south) {                                         // north/south rooms: bed, chest, kitchen
            final int bx = (lx <= 11) ? 1 : 13;                       // bed at x=1 in the west half, x=13 in the east half
            // hz is the row against the outer wall and fz the next row in, so the bed head touches
            // the outer wall.
            final int hz = north ? 1 : 22, fz = north ? 2 : 21;
            final net.minecraft.core.Direction out = north ? net.minecraft.core.Direction.NORTH : net.minecraft.core.Direction.SOUTH;
            if (lx == bx && lz == hz) return bed(out, net.minecraft.world.level.block.state.properties.BedPart.HEAD);
            if (lx == bx && lz == fz) return bed(out, net.minecraft.world.level.block.state.properties.BedPart.FOOT);
            // These chests land on (4,1), (16,1), (4,22) and (16,22), which CHEST also lists, so
            // move both together.
            if (lx == bx + 3 && lz == hz)   // chest next to the bed, opening into the room
                return Blocks.CHEST.defaultBlockState().setValue(net.minecraft.world.level.block.ChestBlock.FACING,
                        out.getOpposite());
            if (lx == bx + 4 && lz == hz) return Blocks.CRAFTING_TABLE.defaultBlockState();
            if (lx == bx + 5 && lz == hz) return Blocks.FURNACE.defaultBlockState().setValue(
                    net.minecraft.world.level.block.FurnaceBlock.FACING, out.getOpposite());
            if (lx == bx + 8 && lz == hz) // potted plant by the kitchen
                return Blocks.POTTED_BAMBOO.defaultBlockState();
            // Checked before the seats so the table at (9, 3) keeps its fence where a seat would
            // overlap it.
            if (isTable(lx, lz)) return Blocks.SPRUCE_FENCE.defaultBlockState();
            if ((lx == bx + 7 || lx == bx + 8) && lz == fz + (north ? 1 : -1)) return Blocks.GRAY_WOOL.defaultBlockState(); // seat
            return ((lx + lz) % 2 == 0) ? CARPET : AIR;   // checkered carpet
        }
        if (!west && !east) return AIR;               // nothing between the side rooms
        final int sx = west ? 1 : 22, sfx = west ? 2 : 21;            // bed head / foot column at the outer wall
        final net.minecraft.core.Direction side = west ? net.minecraft.core.Direction.WEST : net.minecraft.core.Direction.EAST;
        if (lx == sx && lz == 7) return bed(side, net.minecraft.world.level.block.state.properties.BedPart.HEAD);
        if (lx == sfx && lz == 7) return bed(side, net.minecraft.world.level.block.state.properties.BedPart.FOOT);
        // Side chests sit at (1,9) and (22,9), which CHEST also lists.
        if (lx == sx && lz == 9) return Blocks.CHEST.defaultBlockState().setValue(net.minecraft.world.level.block.ChestBlock.FACING,
                side.getOpposite());
        if (lx == sx && lz == 10) return Blocks.CRAFTING_TABLE.defaultBlockState();
        if (lx == sx && lz == 15) return Blocks.POTTED_BAMBOO.defaultBlockState();
        if (isTable(lx, lz)) return Blocks.SPRUCE_FENCE.defaultBlockState();
        return ((lx + lz) % 2 == 0) ? CARPET : AIR;
    }
    
    static boolean isTable(int lx, int lz) {
        // Tables stand at x 9 and 19 on z 3 and 20 in the north and south rooms, and at x 3 and 20
        // on z 13 in the side rooms.
        return ((lx == 9 || lx == 19) && (lz == 3 || lz == 20)) || ((lx == 3 || lx == 20) && lz == 13);
    }    static BlockState bed(net.minecraft.core.Direction out, net.minecraft.world.level.block.state.properties.BedPart part) {
        return Blocks.GRAY_BED.defaultBlockState()
                .setValue(net.minecraft.world.level.block.BedBlock.FACING, out)
                .setValue(net.minecraft.world.level.block.BedBlock.PART, part);
    }

    static BlockState lobby(int lx, int dy, int lz) {
        // Lights go where both coordinates are 1 mod 4.
        if (dy == 5) return (lx % 4 == 1 && lz % 4 == 1) ? LIGHT : AIR;        // ceiling light panels
        if (dy == 4 && (lx == 1 || lx == 22)) return NEON;
        // Top slabs at z 15 form a bench across x 8..15, with lanterns at both ends.
        if (lz == 15 && lx >= 8 && lx <= 15 && dy == 1) return Blocks.POLISHED_BLACKSTONE_SLAB.defaultBlockState()
                .setValue(net.minecraft.world.level.block.SlabBlock.TYPE, net.minecraft.world.level.block.state.properties.SlabType.TOP);
        if (lz == 15 && (lx == 8 || lx == 15) && dy == 2) return Blocks.LANTERN.defaultBlockState();  // bench lights
        if ((lx == 1 || lx == 22) && lz % 4 == 2 && lz >= 2 && lz <= 20)      // window seats
            return dy == 1 ? Blocks.CYAN_CONCRETE.defaultBlockState() : (dy == 2 ? Blocks.SEA_LANTERN.defaultBlockState() : AIR);
        if ((lx == 4 || lx == 19) && lz >= 18 && lz <= 21 && dy == 1) return Blocks.SPRUCE_STAIRS.defaultBlockState(); // entry stoops
        if (lz == 1 && lx >= 4 && lx <= 19) {                                  // reception desk
            // An iron counter two blocks high, capped in black at dy 3.
            if (dy <= 3) return dy == 3 ? DARK : Blocks.IRON_BLOCK.defaultBlockState();
            return AIR;
        }
        return AIR;
    }
}
