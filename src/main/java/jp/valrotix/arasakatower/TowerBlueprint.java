/*
 * Computes, in memory and with no randomness, the block layout of a multi-floor tower together
 * with the guards that patrol it, and can check that layout for walkability. The constructor runs
 * build(), which calls a fixed sequence of builder methods that write block-state strings into one
 * flat grid through set, fill and fput. Later steps overwrite earlier ones, and several steps read
 * the grid through get or isAir, so each depends on what already stands. spawns() runs last and
 * fills guards and soldierSpawns from patrol loops. Callers then stream every cell through
 * emit(Sink) and may call validate() to list blocked spawns, patrol cells or fixed points.
 */
package jp.valrotix.arasakatower;

import java.util.ArrayList;
import java.util.List;

/**
 * 荒咲アーコロジーの構造データを決定論的に計算する設計図。
 * 座標はすべてタワーの角の地面を原点とした相対座標（x東+, y上+, z南+）。
 * {@link #validate()} で敵の配置と巡回経路を検証できる。
 */
public final class TowerBlueprint {
    /**
     * The grid spans x 0..47, y 0..125 and z -6..47. The rows with negative z lie in front of the
     * south face, and only the plinth's forecourt steps are built there.
     */
    public static final int W = 48, H = 126, D = 48, ZMIN = -6;
    /**
     * Added to z so that the most negative row, z = -6, maps to offset 0 within a layer.
     */
    private static final int ZOFF = -ZMIN;

    /**
     * These are the slab heights of floors 1 to 7, each 13 above the previous one. The staircase
     * code relies on this even spacing, since FLOORS[0] + 13 * i equals FLOORS[i]. A floor's
     * standing level is its slab height plus one.
     */
    public static final int[] FLOORS = {4, 17, 30, 43, 56, 69, 82};
    /**
     * The roof slab fills y 107..110. Facade and corner work runs up to ROOF_BOTTOM + 3, which
     * equals ROOF_TOP.
     */
    public static final int ROOF_BOTTOM = 107, ROOF_TOP = 110;

    /**
     * A null grid cell, not AIR, marks a cell where nothing has been placed. isAir accepts both,
     * and emit writes AIR for null.
     */
    static final String BLK = "minecraft:black_concrete";
    static final String GRY = "minecraft:gray_concrete";
    static final String PDS = "minecraft:polished_deepslate";
    static final String DTL = "minecraft:deepslate_tiles";
    static final String PBS = "minecraft:polished_blackstone";
    static final String BGL = "minecraft:black_stained_glass";
    static final String LGY = "minecraft:light_gray_concrete";
    static final String SEA = "minecraft:sea_lantern";
    static final String AIR = "minecraft:air";
    /**
     * screen() lays this glass as the visible face and puts a backing block one cell behind it.
     */
    static final String SCREEN = "minecraft:light_blue_stained_glass";
    static final String PBB = "minecraft:polished_blackstone_bricks";

    /**
     * Callers append a [tile=N] property, with N running 0..99 over a 10x10 grid row by row from
     * the top row down.
     */
    public static final String EMBLEM = "arasakatower:corp_emblem";
    /** 4x4タイルの小エンブレム（受付の背面壁）。 */
    public static final String EMBLEM_SMALL = "arasakatower:corp_emblem_small";
    /**
     * PANEL is placed only on the two open elevator landings. DOOR fills the doorway of the office
     * on floor 7.
     */
    public static final String PANEL = "arasakatower:elevator_panel";
    public static final String DOOR = "arasakatower:security_door";

    /**
     * Holds one entry per cell. x varies fastest, then z shifted by ZOFF, then y.
     */
    private final String[] grid = new String[W * H * (D - ZMIN)];
    /**
     * Each entry is {x, y, z, floor}, with floors counted from 1. guard() appends to this list and
     * to guards together, so the two lists stay index-aligned.
     */
    public final List<int[]> soldierSpawns = new ArrayList<>(); // x,y,z,floor
    /**
     * validate() requires each of these fixed points to be a standing cell: open at the point and
     * the cell above, solid below. Each y is a slab plus one; for example, 70 = FLOORS[5] + 1 for
     * the lower elevator landing and 83 = FLOORS[6] + 1 for the upper one.
     */
    public final int[] lobbyReturn = {23, 5, 15};
    public final int[] elevatorBottom = {34, 70, 40};
    public final int[] elevatorTop = {34, 83, 40};
    public final int[] adamSpawn = {23, 83, 10};
    /** ヨリノブの位置（7F）。 */
    public final int[] yorinobuPos = {19, 83, 34};
    /** アダム戦の決闘エリア（x1,y1,z1,x2,y2,z2）。floor7。 */
    public static final int[] ARENA = {9, 83, 4, 38, 106, 29};

    /**
     * Several aliases hold the same strings as other constants: APANEL equals FACE, DARK equals
     * GRY, SEAM equals BLK and EDGE equals LGY. Changing one alias therefore leaves cells written
     * through its twin unchanged.
     */
    static final String FACE = "minecraft:cyan_terracotta";
    static final String APANEL = "minecraft:cyan_terracotta";
    static final String DARK = "minecraft:gray_concrete";
    static final String SEAM = "minecraft:black_concrete";
    static final String EDGE = "minecraft:light_gray_concrete";
    static final int SCX = 8;
    static final int SCZ = 39;

    /**
     * One patrolling enemy. type is a free-form string taken from spawns(), (x, y, z) is its start
     * cell on the route, and route is the closed loop of waypoints it was placed on.
     */
    public record Guard(String type, int x, int y, int z, int floor, int[][] route) {}
    public final List<Guard> guards = new ArrayList<>();

    public TowerBlueprint() {
        // The grid, guards and soldierSpawns are all filled here at construction, so every
        // accessor sees the finished layout.
        build();
    }

    // ===== 基本プリミティブ =====

    private int idx(int x, int y, int z) {
        // Example: (x=5, y=2, z=-6) gives (2 * 54 + 0) * 48 + 5 = 5189. Callers must check
        // inBounds first, as set and get do.
        return (y * (D - ZMIN) + (z + ZOFF)) * W + x;
    }

    public static boolean inBounds(int x, int y, int z) {
        // The bounds include the negative-z forecourt but exclude z = 48 and y = 126.
        return x >= 0 && x < W && y >= 0 && y < H && z >= ZMIN && z < D;
    }

    void set(int x, int y, int z, String state) {
        // Writes outside the grid are silently dropped. This lets fill ranges and offset
        // coordinates run past the edges without checks.
        if (inBounds(x, y, z)) grid[idx(x, y, z)] = state;
    }

    public String get(int x, int y, int z) {
        // Returns null both for an empty in-range cell and for any out-of-range cell, so callers
        // cannot tell the two apart.
        return inBounds(x, y, z) ? grid[idx(x, y, z)] : null;
    }

    boolean isAir(int x, int y, int z) {
        String s = get(x, y, z);
        // Invisible light blocks count as open. Later builders and validate() therefore treat
        // cells lit by hiddenLights as passable and free to overwrite, but a light underfoot does
        // not count as support.
        return s == null || s.equals(AIR) || s.startsWith("minecraft:light[");
    }

    void fill(int x1, int y1, int z1, int x2, int y2, int z2, String state) {
        // Corners may be given in any order because the loop bounds normalise them;
        // fill(5,0,0,2,0,0,s) writes x 2..5.
        for (int x = Math.min(x1, x2); x <= Math.max(x1, x2); x++)
            for (int y = Math.min(y1, y2); y <= Math.max(y1, y2); y++)
                for (int z = Math.min(z1, z2); z <= Math.max(z1, z2); z++)
                    set(x, y, z, state);
    }

    void clear(int x1, int y1, int z1, int x2, int y2, int z2) {
        // Clearing writes null rather than AIR, so the cell reads as empty both to get() == null
        // checks and to isAir.
        fill(x1, y1, z1, x2, y2, z2, null);
    }

    void walls(int x1, int y1, int z1, int x2, int y2, int z2, String state) {
        // Writes only the four vertical faces of the box between y1 and y2. The top and bottom
        // faces stay untouched, and the corner columns are written twice.
        fill(x1, y1, z1, x2, y2, z1, state);
        fill(x1, y1, z2, x2, y2, z2, state);
        fill(x1, y1, z1, x1, y2, z2, state);
        fill(x2, y1, z1, x2, y2, z2, state);
    }

    /**
     * Mirrors an x across the footprint centre: mx(7) = 40 and mx(0) = 47.
     */
    static int mx(int x) { return (W - 1) - x; }

    /** 東西反転時のブロック状態の向き補正。 */
    static String mirrorState(String s) {
        // Only the first matching facing is swapped. A state containing east is returned right
        // after the east-to-west replacement, without any check for west.
        if (s == null) return null;
        if (s.contains("facing=east")) return s.replace("facing=east", "facing=west");
        if (s.contains("facing=west")) return s.replace("facing=west", "facing=east");
        return s;
    }

    /** 全マスをsinkに流す。塔の手前（z<0）の空きマスは y<=12 の範囲だけairで出す。 */
    public void emit(Sink sink) {
        // Cells are delivered with y outermost, then z from -6, then x, so a sink receives whole
        // horizontal layers from the bottom up.
        for (int y = 0; y < H; y++)
            for (int z = ZMIN; z < D; z++)
                for (int x = 0; x < W; x++) {
                    String s = grid[idx(x, y, z)];
                    // Empty forecourt cells (z < 0) above y = 12 are not passed to the sink at
                    // all. Every other empty cell, whether inside the footprint or low in the
                    // forecourt, is sent as AIR.
                    if (z < 0 && s == null && y > 12) continue;
                    sink.accept(x, y, z, s == null ? AIR : s);
                }
    }

    /**
     * Callback for emit(). It receives each cell's coordinates and a non-null block-state string.
     */
    public interface Sink { void accept(int x, int y, int z, String state); }

    /** 4面共通の外装座標。side 0=z=0側(正面) 1=x=47側 2=z=47側(背面) 3=x=0側。u=面上の横位置、d=外面からの奥行き。 */
    void fput(int side, int u, int d, int y, String state) {
        // u runs along the face and d counts inward from the outer edge, so depth 3 on any side is
        // the shell plane. Example: side 1 with u = 10, d = 3 gives x = 44, z = 10; side 3 with u
        // = 0, d = 0 gives x = 0, z = 47.
        int x, z;
        switch (side) {
            case 0 -> { x = u; z = d; }
            case 1 -> { x = (W - 1) - d; z = u; }
            case 2 -> { x = (W - 1) - u; z = (D - 1) - d; }
            default -> { x = d; z = (D - 1) - u; }
        }
        set(x, y, z, state);
    }

    // ===== 全体構築 =====

    private void build() {
        // Order matters here because later steps overwrite cells and some steps read the grid. The
        // shell, roof and slabs come first so that the facade can stack armour against the shell.
        plinth();
        for (int side = 0; side < 4; side++) wallBody(side);
        roof();
        interiorFloors();
        // The facade runs before chamferCorners, which then cuts the corners out of the armour
        // added here.
        for (int side = 0; side < 4; side++) facade(side);
        chamferCorners();
        emblemFront();
        entrance();
        rooftop();
        stairwell();
        elevatorCore();
        // The floor builders run after the stairwell and the elevator core. floor2 to floor6 keep
        // the stairwell's slab holes by skipping null cells and the stairwell footprint, while
        // floor7 repaves its whole slab.
        floor1(); floor2(); floor3(); floor4(); floor5(); floor6(); floor7();
        // The light passes come after the floors because they only fill cells that isAir still
        // reports as open.
        ceilingLights();
        hiddenLights();
        // These passes rework what earlier steps built. receptionDecor restyles the lobby counter,
        // stairDecor hollows the stair core, and atriumTree plants the floor 2 atrium.
        receptionDecor();
        stairDecor();
        atriumTree();
        // Guard placement reads no grid cells, but validate() later checks its results against the
        // grid completed above.
        spawns();
    }

    // ===== 基礎・外殻 =====

    private void plinth() {
        // Builds a solid base over y 0..3 across the footprint, then overwrites the y = 3 course
        // with polished deepslate.
        fill(0, 0, 0, W - 1, 3, D - 1, GRY);      // 基礎
        fill(0, 3, 0, W - 1, 3, D - 1, PDS);
        // 正面手前の階段
        for (int k = 0; k < 5; k++) {
            // Builds five steps in the forecourt, one per row z = -5..-1. Step k sits at y = k
            // with grey fill beneath, so the last step at z = -1 is level with the lobby floor at
            // y = 4. For k = 0 the fill range y -1..0 is reversed and partly out of range, so only
            // y = 0 is written, and the stair row then overwrites it.
            int z = -5 + k;
            fill(17, 0, z, 30, k - 1, z, GRY);
            fill(18, k, z, 29, k, z, PDS + "_stairs[facing=south]");
            set(17, k, z, PDS);
            set(30, k, z, PDS);
        }
    }

    private void wallBody(int side) {
        // The shell is one block thick at depth 3 on each side, over u 3..44 and y 0..110, so the
        // sides meet at corner columns such as (3, 3) and (44, 3). Everything further out comes
        // from armor and chamferCorners.
        for (int u = 3; u <= 44; u++)
            for (int y = 0; y <= ROOF_TOP; y++) fput(side, u, 3, y, GRY);
    }

    private void roof() {
        // The roof is solid polished deepslate through y 107..110 over x and z 3..44, and its top
        // layer is then made grey.
        fill(3, ROOF_BOTTOM, 3, W - 4, ROOF_TOP, D - 4, PDS);
        fill(3, ROOF_TOP, 3, W - 4, ROOF_TOP, D - 4, GRY);
    }

    private void interiorFloors() {
        // Each slab spans x and z 4..43, just inside the shell. The stairwell and later floor
        // builders cut holes in it.
        for (int f : FLOORS) fill(4, f, 4, W - 5, f, D - 5, PDS);
    }

    /** 外壁の外側にdFront枚の外装を重ねる。最外層がfront、残りがrest。 */
    private void armor(int side, int u, int y, int dFront, String front, String rest) {
        // Depths run from 3 - dFront to 2, so the stack always ends against the shell at depth 3
        // and its first cell is the outermost. Example: dFront = 2 writes front at depth 1 and
        // rest at depth 2, leaving depth 0 as it was.
        for (int d = 0; d < dFront; d++) {
            fput(side, u, 3 - dFront + d, y, d == 0 ? front : rest);
        }
    }

    /** 正面パネルの下端高さ（中央が低く端ほど高い）。 */
    static int panelBottom(int u) {
        // The distance from the face centre, scaled and rounded, raises the panel edge toward the
        // ends. u = 23 gives 12 + round(0.425) = 12, u = 9 gives 12 + round(12.325) = 24, and u =
        // 0 gives 12 + round(19.975) = 32.
        return 12 + (int) Math.round(Math.abs(u - 23.5) * 0.85);
    }

    /** ファサード。四隅の厚い柱、正面の段状パネル、側面の大窓、背面の突き出し窓。 */
    private void facade(int side) {
        // The front and back faces get sloped panels and buttresses. The two side faces (1 and 3)
        // get the tall windows, stripes and ribs.
        boolean front = side == 0;
        boolean back = side == 2;
        boolean sides = !front && !back;

        for (int u = 0; u < W; u++) {
            // uDist is the distance to the nearer end of the face, from 0 to 23, so each face is
            // built symmetrically about its centre. sidePanel selects the half with u >= 24.
            int uDist = Math.min(u, (W - 1) - u);
            boolean sidePanel = u >= W / 2;

            // Runs from the lobby floor level y = 4 up to ROOF_TOP, leaving the plinth below
            // without armour.
            for (int y = 4; y <= ROOF_BOTTOM + 3; y++) {
                int dFront;
                String face;
                String rest = GRY;

                // The armour depth dFront and the outer block are chosen in priority order. Within
                // 4 of an end it is a three-deep corner pillar, up to 8 it is a one-deep band, and
                // beyond that it is a two-deep panel that later rules may change.
                if (uDist <= 4) {
                    // 角の厚い柱
                    dFront = 3; face = FACE;
                } else if (uDist <= 8) {
                    dFront = 1; face = FACE;
                } else {
                    dFront = 2;
                    face = FACE;
                    if (uDist == 9) face = PDS;                              // 縦リブ
                    // Near the roof the panels step back to one deep, and the row just above
                    // ROOF_BOTTOM becomes a light band.
                    if (y >= ROOF_BOTTOM + 2) { dFront = 1; face = FACE; }
                    if (y == ROOF_BOTTOM + 1) { face = LGY; }                // 屋根手前のコーニス帯
                    // On the side faces the panels are only one deep next to the rib (uDist 9..10)
                    // and below y = 8.
                    if (sides) {
                        if (uDist <= 10) { dFront = 1; face = FACE; }
                        if (y < 8) { dFront = 1; face = FACE; }
                    } else {
                        // 正面・背面は下端が斜めに上がるパネル
                        int half = panelBottom(u);
                        // Below the panel's lower edge the armour thins to a single black layer.
                        // The row just under the edge is a two-deep black lip, and the edge row
                        // itself is polished deepslate. Example: at u = 9, panelBottom is 24, so y
                        // 4..22 are one deep, y 23 is the lip and y 24 is the edge.
                        if (y < half - 1) { dFront = 1; face = BLK; rest = GRY; }
                        else if (y == half - 1) { dFront = 2; face = BLK; }
                        else if (y == half) { face = PDS; }
                        // パネル下の段状の控え柱
                        int bd = switch (uDist) {
                            // Buttresses stand under the panels at uDist 10-11, 14-15 and 18-19,
                            // reaching heights 10, 13 and 16, so they rise toward the face centre.
                            // All other columns get 0, meaning no buttress.
                            case 18, 19 -> 16;
                            case 14, 15 -> 13;
                            case 10, 11 -> 10;
                            default -> 0;
                        };
                        // Up to its height, a buttress overrides the panel rules above it with
                        // three-deep armour and a light cap at y = bd.
                        if (bd > 0 && y <= bd) {
                            dFront = 3; face = y == bd ? LGY : FACE;
                        }
                    }
                }

                // 最上段は笠木
                if (y == ROOF_TOP && dFront > 0) face = LGY;

                // armor only writes depths 3 - dFront to 2. Cells further out keep what they held,
                // so the window cuts below can clear any depth.
                armor(side, u, y, dFront, face, rest);

                if (sides) {
                    // 側面の大窓：枠、欄間、窓、照明付きの縦桟
                    if (u >= 17 && u <= 32 && y >= 12 && y <= 48) {
                        // The side-face window spans u 17..32 and y 12..48. Depth 0 is always
                        // cleared, depth 1 holds the frame only on the opening's border, and the
                        // inner depths are filled only inside that border.
                        boolean frame = u == 17 || u == 32 || y == 12 || y == 48;
                        fput(side, u, 0, y, null);
                        fput(side, u, 1, y, frame ? LGY : null);                    // 枠
                        if (!frame) {
                            // fy repeats every six rows from y = 13, and rows with fy 2 or 3 form
                            // transom bands (y 15-16, 21-22 and so on). On those rows, even u from
                            // 19 to 30 become cyan glass posts with a sea lantern set into the
                            // shell behind them. Other transom cells are grey and the remaining
                            // cells black.
                            int fy = (y - 13) % 6;
                            boolean transom = fy == 2 || fy == 3;                   // 欄間
                            boolean post = transom && u % 2 == 0 && u >= 19 && u <= 30;
                            fput(side, u, 2, y, post ? "minecraft:cyan_stained_glass"
                                    : transom ? GRY : BLK);
                            if (post) fput(side, u, 3, y, SEA);
                        }
                    }
                    // 片側上部の横縞
                    if (sidePanel && uDist >= 9 && uDist <= 15 && y >= 96 && y <= 106 && y % 2 == 0)
                        fput(side, u, 1, y, BLK);
                    // 縦リブ
                    if (uDist == 10 && y >= 8 && y <= ROOF_BOTTOM)
                        fput(side, u, 1, y, GRY);
                }

                // On the back face, cells with uDist >= 18 (u 18..29) and y 84..94 are cleared at
                // depths 0..2, and the shell itself becomes tinted glass.
                if (back) {
                    // 背面上部のガラス窓
                    if (uDist >= 18 && y >= 84 && y <= 94) {
                        for (int d = 0; d < 3; d++) fput(side, u, d, y, null);
                        fput(side, u, 3, y, "minecraft:gray_stained_glass");
                    }
                }
            }
        }
    }

    /** 四隅を面取りする。 */
    private void chamferCorners() {
        // Corner c maps (u, d) onto a corner of the footprint. c = 0 uses x = u, z = d; c = 1
        // mirrors x; c = 2 mirrors both; c = 3 mirrors z.
        for (int c = 0; c < 4; c++) {
            for (int u = 0; u <= 8; u++) {
                for (int d = 0; d <= 8; d++) {
                    int x = (c == 1 || c == 2) ? (W - 1) - u : u;
                    int z = c >= 2 ? (D - 1) - d : d;
                    for (int y = 4; y < H; y++) {
                        // Cells with u + d < 6 are emptied from y = 4 to the top of the grid,
                        // cutting a diagonal off each corner. The diagonal u + d = 6 turns grey
                        // (light at ROOF_TOP), and u + d = 7 gets the cyan face, both only up to
                        // ROOF_TOP. Example: (2, 3) is cleared, (2, 4) is the grey edge and (3, 4)
                        // is the face.
                        if (u + d < 6) { set(x, y, z, null); continue; }
                        if (u + d > 7) continue;
                        if (u > 3 && d > 3) continue;
                        if (y > ROOF_BOTTOM + 3) continue;
                        set(x, y, z, u + d == 6 ? (y == ROOF_BOTTOM + 3 ? LGY : GRY) : FACE);
                    }
                    // Two lantern strips per corner sit on the grey diagonal at (u, d) = (2, 4)
                    // and (4, 2), from y 101 to 107.
                    if (u + d == 6 && (u == 2 || u == 4))
                        for (int y = ROOF_TOP - 9; y <= ROOF_TOP - 3; y++) set(x, y, z, SEA);
                }
            }
        }
    }

    /** 正面上部の10x10エンブレム。 */
    private void emblemFront() {
        // The tile grid sits at x 19..28 and z = 1, with row r at y = 101 - r. Tile 0 is therefore
        // at (19, 101) and tile 99 at (28, 92).
        int x0 = 19;
        for (int c = 0; c < 10; c++)
            for (int r = 0; r < 10; r++)
                set(x0 + c, ROOF_BOTTOM - 6 - r, 1, EMBLEM + "[tile=" + (r * 10 + c) + "]");
    }

    // ===== エントランス =====

    private void entrance() {
        // The doorway x 20..27, y 5..10 is cut through all facade depths and the shell (z 0..3).
        // Glass goes in the shell above the opening, and a light floor is laid at y = 4.
        int x1 = 20, x2 = 27, y0 = 5, y1 = y0 + 5;
        for (int x = x1; x <= x2; x++) {
            clear(x, y0, 0, x, y1, 3);
            fill(x, y1 + 1, 3, x, y1 + 2, 3, BGL); // 入口上部のガラス
            fill(x, y0 - 1, 0, x, y0 - 1, 3, LGY); // 入口の床
        }
        // Jambs at x 19 and 28 and a lintel at y = 13 occupy only z 1..2, and a light strip is set
        // into the lintel's outer row.
        for (int y = y0 - 1; y <= y1 + 2; y++)
            for (int z = 1; z <= 2; z++) {
                set(x1 - 1, y, z, PDS);
                set(x2 + 1, y, z, PDS);
            }
        for (int x = x1 - 1; x <= x2 + 1; x++)
            for (int z = 1; z <= 2; z++) set(x, y1 + 3, z, PDS);
        for (int x = x1; x <= x2; x++) set(x, y1 + 3, 1, SEA);
    }

    // ===== 屋上 =====

    private void rooftop() {
        // 3段のパラペット（角は面取り）
        for (int ring = 0; ring <= 2; ring++) {
            // Each ring sits one block higher and one block further in: ring 0 at y 111 from edge
            // offset 1, ring 2 at y 113 from offset 3. cut is the distance from the nearest
            // corner, and cells with cut < 6 + ring are skipped, which keeps the chamfer.
            int y = ROOF_TOP + 1 + ring;
            int lo = 1 + ring;
            for (int x = lo; x <= (W - 1) - lo; x++)
                for (int z = lo; z <= (D - 1) - lo; z++) {
                    int mxd = Math.min(x, (W - 1) - x);
                    int mzd = Math.min(z, (D - 1) - z);
                    int cut = mxd + mzd;
                    if (cut < 6 + ring) continue;
                    // Only ring 0 fills its interior, which makes a deck over the roof. Rings 1
                    // and 2 write only their rim (cells on the outer line or on the chamfer line),
                    // and ring 2's rim is light.
                    boolean rim = mxd <= lo || mzd <= lo || cut <= 6 + ring;
                    if (!rim) { if (ring == 0) set(x, y, z, FACE); continue; }
                    set(x, y, z, ring == 2 ? LGY : FACE);
                }
        }
        // 中央の照明面とガラス
        int y = ROOF_TOP + 1;
        // On the deck at y 111, a grey frame surrounds a lantern field, with white glass over the
        // lanterns at y 112.
        fill(13, y, 9, 34, y, 38, GRY);
        fill(15, y, 11, 32, y, 36, SEA);
        fill(15, y + 1, 11, 32, y + 1, 36, "minecraft:white_stained_glass");
        // 東西の手すり壁（両端が低い）
        for (int z = 8; z <= 39; z++) {
            // k is the distance from the nearer end of z 8..39. The wall top is y + 2 at z = 8 and
            // 39, y + 3 one block in, and y + 4 from two blocks in, and each top cell is capped
            // light.
            int k = Math.min(z - 8, 39 - z);
            int top = y + 2 + Math.min(2, k);
            fill(12, y + 1, z, 13, top, z, FACE);
            set(12, top, z, LGY); set(13, top, z, LGY);
            fill(34, y + 1, z, 35, top, z, FACE);
            set(34, top, z, LGY); set(35, top, z, LGY);
        }
        fill(5, y, 3, 7, y + 1, 4, SEA);
        fill(18, y + 1, 39, 29, y + 2, 42, GRY);
        // アンテナ
        fill(26, y + 3, 40, 27, y + 6, 41, PBS);
        set(26, y + 7, 40, "minecraft:lightning_rod");
    }

    // ===== 階段室（x=4-13, z=34-43） =====

    private void stairwell() {
        // The stairwell walls run from y 5 to 81 (H - 45), stopping below the floor 7 slab at 82.
        // The shell closes the stairwell's west and north sides.
        fill(13, 5, 34, 13, H - 45, 43, PBS);             // 東側の壁
        fill(4, 5, 34, 13, H - 45, 34, PBS);               // 南側の壁
        // Holes are cut at x 4..12, z 35..43 in the slabs of floors 2 to 6 only. Floor 1 stays as
        // the base, and the floor 7 slab is never cut, so the stairs end at floor 6.
        for (int fi = 1; fi <= 5; fi++) {
            clear(4, FLOORS[fi], 35, 12, FLOORS[fi], 43); // 床スラブを抜く
        }
        // The solid core is temporary; stairDecor later removes its polished deepslate and lantern
        // cells.
        fill(6, 5, 37, 10, H - 45, 41, PDS);               // 中央の芯

        // Places eight lanterns per floor for floors 1 to 6, at slab height + 7: four on the
        // core's faces and four just outside it. stairDecor clears them again and lights the stair
        // differently.
        for (int fi = 0; fi < FLOORS.length - 1; fi++) {
            int y = FLOORS[fi] + 7;
            set(8, y, 36, SEA);
            set(8, y, 42, SEA);
            set(5, y, 39, SEA);
            set(11, y, 39, SEA);
            set(8, y, 37, SEA);
            set(8, y, 41, SEA);
            set(6, y, 39, SEA);
            set(10, y, 39, SEA);
        }
        // 各階の出入口
        for (int fi = 0; fi < FLOORS.length - 1; fi++) {
            // Cuts a two-wide, three-high doorway at x 7-8 in the z = 34 wall on floors 1 to 6,
            // with a lantern on each side one row above.
            int y = FLOORS[fi];
            for (int h = y + 1; h <= y + 3; h++) {
                set(7, h, 34, null);
                set(8, h, 34, null);
            }
            set(6, y + 4, 34, SEA);
            set(9, y + 4, 34, SEA);
        }

        // 1階分（13段）の階段：dy=床からの高さ、facing=nullは平らな踊り場
        record Step(int x1, int z1, int x2, int z2, int dy, String facing) {}
        // Describes one storey of steps relative to a slab. An entry landing at dy 0 is followed
        // by a south run, a corner landing, a west run, another landing and a north run, rising
        // one block per step to dy 13, the next floor's height. The last two rows at dy 13 are
        // flat and join the next storey's dy 0 landing.
        List<Step> steps = new ArrayList<>();
        for (int x = 4; x <= 12; x++) steps.add(new Step(x, 35, x, 36, 0, null)); // 入口前の踊り場
        for (int k = 0; k < 5; k++) steps.add(new Step(11, 37 + k, 12, 37 + k, 1 + k, "south"));
        steps.add(new Step(11, 42, 12, 43, 5, null));
        for (int k = 0; k < 5; k++) steps.add(new Step(10 - k, 42, 10 - k, 43, 6 + k, "west"));
        steps.add(new Step(4, 42, 5, 43, 10, null));
        for (int k = 0; k < 3; k++) steps.add(new Step(4, 41 - k, 5, 41 - k, 11 + k, "north"));
        for (int k = 0; k < 2; k++) steps.add(new Step(4, 38 - k, 5, 38 - k, 13, null));
        // Storey si starts at FLOORS[0] + 13 * si, which equals FLOORS[si]. Index 5 (floor 6)
        // draws only its dy 0 landing. Storey 0 skips dy 0 because the floor 1 slab already serves
        // as that landing; on other storeys the landing fills the slab hole.
        for (int si = 0; si < FLOORS.length - 1; si++) {
            int baseY = FLOORS[0] + 13 * si;
            for (Step s : steps) {
                int dy = s.dy();
                if (si == FLOORS.length - 2 && dy > 0) continue; // 最上階は踊り場のみ
                int y = baseY + dy;
                if (si == 0 && dy == 0) continue; // 1Fは床スラブがそのまま踊り場
                // Flat entries use the full block. Run entries use stair blocks whose facing
                // matches the direction in which that run rises.
                String st = s.facing() == null ? PDS : PDS + "_stairs[facing=" + s.facing() + "]";
                fill(s.x1(), y, s.z1(), s.x2(), y, s.z2(), st);
            }
        }
    }

    // ===== エレベーターコア（x=31-38, z=36-43） =====

    private void elevatorCore() {
        // The core's walls are x 31..38 at z = 36 plus the x = 31 and x = 38 sides up to z = 43,
        // rising from y 5 to 106. The shell at z = 44 closes the north side.
        int cx = 33;
        fill(31, 5, 36, 38, H - 20, 36, PBS);   // 南壁
        fill(31, 5, 36, 31, H - 20, 43, PBS);   // 西壁
        fill(38, 5, 36, 38, H - 20, 43, PBS);   // 東壁
        // Every floor gets a car floor at x 32..37, z 37..43. The last two indices (floors 6 and
        // 7) become open landings; the others show closed iron doors in a tiled frame.
        for (int fi = 0; fi < FLOORS.length; fi++) {
            int y = FLOORS[fi];
            fill(cx - 1, y, 37, cx + 4, y, 43, LGY); // かごの床
            boolean publicFloor = fi == FLOORS.length - 1 || fi == FLOORS.length - 2;
            if (!publicFloor) {
                // 閉じた扉と枠
                fill(cx, y + 1, 36, cx + 3, y + 4, 36, "minecraft:iron_block");
                fill(cx - 1, y + 1, 36, cx - 1, y + 5, 36, DTL);
                fill(cx + 4, y + 1, 36, cx + 4, y + 5, 36, DTL);
                fill(cx - 1, y + 5, 36, cx + 4, y + 5, 36, DTL);
            } else {
                // 6F・7Fは開いた乗り場
                clear(cx, y + 1, 36, cx + 3, y + 4, 36);
                // The open landings clear the door cells and add a ceiling, lights, the panel
                // block set into the shell at z = 44, and glass side strips at z = 43.
                // elevatorBottom (y 70) and elevatorTop (y 83) stand inside these cars.
                fill(cx - 1, y + 1, 36, cx - 1, y + 5, 36, LGY);
                fill(cx + 4, y + 1, 36, cx + 4, y + 5, 36, LGY);
                fill(cx - 1, y + 5, 36, cx + 4, y + 5, 36, LGY);
                fill(cx, y + 5, 35, cx + 3, y + 5, 35, SEA);
                fill(cx - 1, y + 6, 37, cx + 4, y + 6, 43, PDS); // かごの天井
                fill(cx, y + 6, 39, cx + 3, y + 6, 41, SEA);
                set(34, y + 2, 44, PANEL);
                fill(cx - 1, y + 1, 43, cx - 1, y + 4, 43, BGL);
                fill(cx + 4, y + 1, 43, cx + 4, y + 4, 43, BGL);
            }
        }
    }

    /** SCREENガラスの面を張り、(nx,nz)方向の背面に裏打ちを置く。 */
    void screen(int x1, int y1, int z1, int x2, int y2, int z2, int nx, int nz) {
        // x and z are normalised but y is not, so y1 must not exceed y2. Each glass cell gets a
        // backing block one step along (nx, nz). The backing is black only when it lies on the
        // shell plane (x or z equal to 3 or 44) and the next cell outward is open according to
        // isAir at call time; otherwise the backing is a lantern.
        for (int x = Math.min(x1, x2); x <= Math.max(x1, x2); x++)
            for (int y = y1; y <= y2; y++)
                for (int z = Math.min(z1, z2); z <= Math.max(z1, z2); z++) {
                    set(x, y, z, SCREEN);
                    int bx = x + nx, bz = z + nz;
                    // 外壁面にあって外が空いているなら黒、それ以外は照明
                    boolean b = bx == 3 || bx == W - 4 || bz == 3 || bz == D - 4;
                    boolean exposed = b && isAir(bx + nx, y, bz + nz);
                    set(bx, y, bz, exposed ? BLK : SEA);
                }
    }

    /** 3幅の机とモニター、椅子。 */
    void desk(int x, int z, int y) {
        // Occupies a 3 x 3 area from (x, z): a double row of top slabs at height y, monitors along
        // row z above them, a pressure plate on the middle of row z + 1, and a stair chair at (x +
        // 1, z + 2).
        for (int k = 0; k < 3; k++) {
            set(x + k, y, z, "minecraft:polished_deepslate_slab[type=top]");
            set(x + k, y, z + 1, "minecraft:polished_deepslate_slab[type=top]");
        }
        set(x, y + 1, z, "minecraft:black_stained_glass_pane");
        set(x + 1, y + 1, z, "minecraft:black_stained_glass_pane");
        set(x + 2, y + 1, z, "minecraft:black_stained_glass_pane");
        set(x + 1, y + 1, z + 1, "minecraft:heavy_weighted_pressure_plate");
        set(x + 1, y, z + 2, PBS + "_stairs[facing=south]");
    }

    /** 監視カメラ（オブザーバー）。 */
    void camera(int x, int y, int z, String facing) {
        set(x, y, z, "minecraft:observer[facing=" + facing + "]");
    }

    /** 吹き抜けの縁の手すり。 */
    void atriumRail(int y) {
        // Rails ring the square x and z 15..32 one block above y, and the same ring at y becomes a
        // light edge. Callers clear the slab over 16..31 first, so the ring sits just outside the
        // opening.
        for (int t = 15; t <= 32; t++) {
            set(t, y + 1, 15, "minecraft:polished_blackstone_wall");
            set(t, y + 1, 32, "minecraft:polished_blackstone_wall");
            set(15, y + 1, t, "minecraft:polished_blackstone_wall");
            set(32, y + 1, t, "minecraft:polished_blackstone_wall");
        }
        for (int t = 15; t <= 32; t++) {
            set(t, y, 15, LGY);
            set(t, y, 32, LGY);
            set(15, y, t, LGY);
            set(32, y, t, LGY);
        }
    }

    /** 吹き抜け四隅の柱。 */
    void atriumPillars(int y) {
        // Pillars stand on the rail corners and rise 12 blocks, ending just under the next slab 13
        // above.
        for (int[] p : new int[][]{{15, 15}, {32, 15}, {15, 32}, {32, 32}}) {
            fill(p[0], y + 1, p[1], p[0], y + 12, p[1], PBS);
            set(p[0], y + 6, p[1], SEA);
        }
    }

    /** 床yの上に高さ12の部屋の壁を立てる。 */
    void room(int x1, int z1, int x2, int z2, int y, String state) {
        // The walls fill the full storey from y + 1 to y + 12, up to the next slab. Openings are
        // cut afterwards with door().
        walls(x1, y + 1, z1, x2, y + 12, z2, state);
    }

    // ===== 各階 =====

    /** 壁の穴を開けて通路にする（高さ3）。 */
    void door(int x, int z, int y, int w, boolean alongX) {
        // alongX runs the opening along +x from (x, z); otherwise it runs along +z. The cells
        // become null, so validate() reads them as open.
        for (int i = 0; i < w; i++) for (int h = y + 1; h <= y + 3; h++) {
            if (alongX) set(x + i, h, z, null);
            else set(x, h, z + i, null);
        }
    }

    /** 1F ロビー：セキュリティゲート、受付、待合、受付背面のエンブレム。 */
    private void floor1() {
        // Floor 1 stands on the slab at y = 4, and hy = 5 is the standing level used for furniture
        // and the lobby guards.
        int y = FLOORS[0], hy = y + 1;

        // Lines every six blocks from x or z = 4 are black and the rest polished; for example, x =
        // 10 is a line because (10 - 4) % 6 = 0.
        for (int x = 4; x <= W - 5; x++)
            for (int z = 4; z <= D - 5; z++)
                set(x, y, z, (x - 4) % 6 != 0 && (z - 4) % 6 != 0 ? PDS : BLK);
        fill(22, y, 4, 25, y, 19, LGY); // 入口から受付への通路

        // セキュリティゲート（z=12）
        for (int x = 15; x <= 32; x++) set(x, hy, 12, null);
        // Gate posts stand at x 16, 19, ..., 31 with two plates after each post. The last post at
        // x = 31 gets no plates because x + 1 would exceed 31.
        for (int x = 16; x <= 31; x += 3) {
            fill(x, hy, 12, x, hy + 1, 12, PBS);
            set(x, hy + 2, 12, "minecraft:polished_blackstone_slab");
            set(x, hy + 1, 11, "minecraft:red_stained_glass");
            set(x, hy + 1, 13, "minecraft:lime_stained_glass");
            if (x + 1 <= 31) {
                set(x + 1, hy, 12, "minecraft:light_weighted_pressure_plate");
                set(x + 2, hy, 12, "minecraft:light_weighted_pressure_plate");
            }
        }
        // Panes fill the rest of the z = 12 line out to the shell at hy and hy + 1, including x =
        // 15 and x = 32, which the gate clear had reopened.
        for (int x = 4; x <= 15; x++) {
            set(x, hy, 12, "minecraft:black_stained_glass_pane");
            set(x, hy + 1, 12, "minecraft:black_stained_glass_pane");
        }
        for (int x = 32; x <= 43; x++) {
            set(x, hy, 12, "minecraft:black_stained_glass_pane");
            set(x, hy + 1, 12, "minecraft:black_stained_glass_pane");
        }

        // 受付カウンター
        for (int x = 18; x <= 29; x++) {
            set(x, hy, 20, PBS);
            set(x, hy + 1, 20, "minecraft:smooth_quartz_slab");
        }
        for (int z = 21; z <= 22; z++) {
            set(18, hy, z, PBS);
            set(18, hy + 1, z, "minecraft:smooth_quartz_slab");
            set(29, hy, z, PBS);
            set(29, hy + 1, z, "minecraft:smooth_quartz_slab");
        }
        // receptionDecor later restyles the counter and moves its floor lighting.
        for (int x = 19; x <= 28; x++) set(x, y, 20, SEA);
        set(21, hy, 22, PBS + "_stairs[facing=south]");
        set(26, hy, 22, PBS + "_stairs[facing=south]");
        set(21, hy + 1, 20, "minecraft:black_stained_glass_pane");
        set(26, hy + 1, 20, "minecraft:black_stained_glass_pane");

        // 受付背面の壁とエンブレム
        fill(17, hy, 27, 30, hy + 9, 27, PDS);
        // The back wall at z = 27 spans x 17..30 and y 5..14, with a black field behind the small
        // emblem. Tile r * 4 + c goes to x 22 + c, y 11 - r.
        fill(17, hy + 9, 27, 30, hy + 9, 27, SEA);
        fill(21, hy + 2, 27, 26, hy + 7, 27, BLK);
        for (int c = 0; c < 4; c++)
            for (int r = 0; r < 4; r++)
                set(22 + c, hy + 6 - r, 27, EMBLEM_SMALL + "[tile=" + (r * 4 + c) + "]");

        // 東西対称の待合スペース
        for (int side = 0; side < 2; side++) {
            // The waiting area is built once per side. Side 1 mirrors x with mx, so u = 7 becomes
            // x = 40.
            for (int u : new int[]{7, 8, 9, 10, 11}) {
                int x = side == 0 ? u : mx(u);
                set(x, hy, 16, PBS + "_stairs[facing=north]");
                set(x, hy, 22, PBS + "_stairs[facing=south]");
            }
            for (int u = 8; u <= 10; u++)
                for (int z = 18; z <= 20; z++)
                    set(side == 0 ? u : mx(u), hy, z, "minecraft:polished_deepslate_slab[type=top]");
            set(side == 0 ? 9 : mx(9), hy + 1, 19, "minecraft:potted_azalea_bush");
            for (int u = 6; u <= 12; u++)
                for (int z = 15; z <= 23; z++) {
                    int x = side == 0 ? u : mx(u);
                    // Carpet goes only on cells still open after the seats and tables are placed,
                    // so it never replaces furniture.
                    if (isAir(x, hy, z)) set(x, hy, z, "minecraft:black_carpet");
                }
            int sx = side == 0 ? 4 : 43;
            // Each wall screen backs outward, with nx = -1 on the west wall and +1 on the east
            // wall.
            screen(sx, hy + 3, 14, sx, hy + 6, 22, side == 0 ? -1 : 1, 0);
        }
        for (int[] p : new int[][]{{5, 5}, {42, 5}, {5, 32}, {42, 32}, {16, 26}, {31, 26}})
            set(p[0], hy, p[1], "minecraft:potted_bamboo");
        screen(20, hy + 7, 4, 27, hy + 9, 4, 0, -1); // 入口上の画面
        // Lays a light pad in front of the elevator doors at x 32..37.
        fill(32, y, 33, 37, y, 35, LGY);             // エレベーター前
    }

    /** 2F オフィス：デスク島、吹き抜け、ガラスの会議室、個室。 */
    private void floor2() {
        // Repaves the existing slab but skips null cells (holes already cut) and the stairwell
        // footprint x <= 13, z >= 34, so the stairwell opening survives.
        int y = FLOORS[1], hy = y + 1;
        for (int x = 4; x <= W - 5; x++) for (int z = 4; z <= D - 5; z++) {
            if (get(x, y, z) == null) continue;
            if (x <= 13 && z >= 34) continue; // 階段室
            set(x, y, z, GRY);
        }

        fill(4, y, 4, 29, y, 31, LGY);
        // デスク島（吹き抜けと重なるものは置かない）
        for (int x : new int[]{6, 12, 18, 24}) for (int z : new int[]{7, 14, 21}) {
            // A desk covers x..x+2 and z..z+2, so it is placed only if it ends before 14 on at
            // least one axis. Of the twelve candidates, this keeps the z = 7 row and the x = 6
            // column, six desks in all.
            if (x + 2 < 14 || z + 2 < 14) desk(x, z, hy);
        }

        // 吹き抜けの床模様と天井の開口
        for (int x = 16; x <= 31; x++)
            for (int z = 16; z <= 31; z++) {
                // ring is the Chebyshev distance from the centre line between 23 and 24, in whole
                // blocks. x = 23 or 24 gives 0, x = 22 gives 1 and x = 16 gives 7. Rings 0 to 2, 5
                // and 7 get their own blocks, and the others get polished deepslate.
                int ring = Math.max(Math.abs(x * 2 - (W - 1)), Math.abs(z * 2 - (D - 1))) / 2;
                set(x, y, z, switch (ring) {
                    case 7 -> LGY;
                    case 5 -> SEA;
                    case 2 -> LGY;
                    case 1 -> BLK;
                    case 0 -> BLK;
                    default -> PDS;
                });
                // The four rows above the atrium floor are cleared, removing anything earlier
                // steps placed there.
                for (int h = hy; h <= hy + 3; h++) set(x, h, z, null);
            }
        atriumPillars(y);
        // ガラスの会議室
        int bx1 = 31, bx2 = 42, bz1 = 4, bz2 = 15;
        // The conference room's glass walls stand at z = 15 and x = 31 and 42, from hy to hy + 3;
        // the shell forms its z = 4 side.
        for (int x = bx1; x <= bx2; x++) for (int h = hy; h <= hy + 3; h++) set(x, h, bz2, "minecraft:glass_pane");
        for (int z = bz1; z <= bz2; z++) for (int h = hy; h <= hy + 3; h++) {
            set(bx1, h, z, "minecraft:glass_pane");
            set(bx2, h, z, "minecraft:glass_pane");
        }
        // A one-wide frame at hy + 4 is filled and then hollowed, with corner posts at the z = 15
        // end.
        fill(bx1, hy + 4, bz1, bx2, hy + 4, bz2, PBS);
        fill(bx1 + 1, hy + 4, bz1 + 1, bx2 - 1, hy + 4, bz2 - 1, null);
        fill(bx1, hy, bz2, bx1, hy + 4, bz2, PBS);
        fill(bx2, hy, bz2, bx2, hy + 4, bz2, PBS);
        door(36, bz2, y, 2, true);
        // 会議テーブルと椅子
        fill(34, hy, 8, 39, hy, 11, "minecraft:polished_blackstone_slab[type=top]");
        for (int x = 35; x <= 38; x++) {
            set(x, hy, 7, PBS + "_stairs[facing=north]");
            set(x, hy, 12, PBS + "_stairs[facing=south]");
        }
        screen(34, hy + 1, 4, 39, hy + 3, 4, 0, -1);

        // 東側の個室
        room(31, 19, W - 6, 30, y, PBS);

        // The door goes through the room's west wall at z 24-25. The screen inside backs onto x =
        // 42, which is off the shell plane, so all of its backing cells are lanterns.
        door(31, 24, y, 2, false);
        screen(W - 7, hy + 1, 21, W - 7, hy + 4, 28, 1, 0);
        for (int z = 21; z <= 28; z++) {
            set(W - 9, hy, z, "minecraft:polished_deepslate_slab[type=top]");
            if (z % 2 == 0) set(W - 9, hy + 1, z, "minecraft:black_stained_glass_pane");
        }
        for (int z = 22; z <= 27; z += 2) set(W - 11, hy, z, PBS + "_stairs[facing=west]");

        set(5, hy, 32, "minecraft:potted_bamboo");
        set(29, hy, 5, "minecraft:potted_azalea_bush");
    }

    /** 3F 警備フロア：作戦室、倉庫、バリケード、監視カメラ。 */
    private void floor3() {
        // Tiles a line every eight blocks, skipping holes and the stairwell as floor 2 does.
        int y = FLOORS[2], hy = y + 1;
        for (int x = 4; x <= W - 5; x++) for (int z = 4; z <= D - 5; z++) {
            if (get(x, y, z) == null) continue; if (x <= 13 && z >= 34) continue;
            set(x, y, z, ((x - 4) % 8 == 0 || (z - 4) % 8 == 0) ? DTL : PDS); }

        // Floors 3 to 6 remove their slab over 16..31, so the atrium void runs from floor 2 up to
        // the floor 7 slab. The rail and pillars then edge the opening.
        clear(16, y, 16, 31, y, 31); atriumRail(y); atriumPillars(y);

        room(35, 4, W - 5, 14, y, PBS);

        door(35, 8, y, 2, false);
        screen(36, hy + 1, 4, W - 6, hy + 3, 4, 0, -1);
        for (int x = 37; x <= 42; x++) set(x, hy, 6, "minecraft:polished_deepslate_slab[type=top]");
        for (int x = 37; x <= 41; x += 2) set(x, hy, 8, PBS + "_stairs[facing=south]");

        room(4, 4, 12, 12, y, PBS);

        door(12, 7, y, 2, false);

        // 倉庫
        for (int x = 5; x <= 11; x++) { set(x, hy, 5, "minecraft:barrel[facing=south]"); set(x, hy + 1, 5, "minecraft:barrel[facing=south]"); }
        for (int x = 6; x <= 10; x += 2) set(x, hy, 9, PBS + "_slab");
        // 低いバリケード
        int[][] spots = {{20, 10}, {27, 10}, {10, 20}, {10, 27}, {37, 20}, {37, 27}, {20, 36}, {27, 36}};
        // Spots with z = 10 or 36 get a three-wide wall along x, and the others run along z. For
        // example, (20, 10) fills x 19..21 at z = 10.
        for (int[] s : spots) {
            boolean ns = s[1] == 10 || s[1] == 36;
            for (int t = -1; t <= 1; t++) set(ns ? s[0] + t : s[0], hy, ns ? s[1] : s[1] + t, "minecraft:polished_blackstone_wall");
        }
        // The cameras sit at hy + 9.
        camera(15, hy + 9, 14, "north"); camera(32, hy + 9, 14, "north");
        camera(15, hy + 9, 33, "south"); camera(32, hy + 9, 33, "south");
        camera(4, hy + 9, 23, "east"); camera(W - 5, hy + 9, 23, "west");
        camera(23, hy + 9, 4, "south");
        camera(24, hy + 9, D - 5, "north");
    }

    /** 鉄の両開き扉。上に鉄ブロック、脇にボタン。 */
    private void armoredDoor(int cx, int cz, int y, String facing) {
        int hy = y + 1;
        set(cx, hy, cz, "minecraft:iron_door[half=lower,facing=" + facing + ",hinge=left]");
        set(cx, hy + 1, cz, "minecraft:iron_door[half=upper,facing=" + facing + ",hinge=left]");
        // A north or south facing puts the two leaves side by side along x, with the right leaf at
        // cx + 1; any other facing puts them along z. Each leaf is a lower and an upper half, with
        // an iron block above.
        boolean horizontal = facing.equals("north") || facing.equals("south");
        int rx = horizontal ? cx + 1 : cx, rz = horizontal ? cz : cz + 1; // 右側の扉
        set(rx, hy, rz, "minecraft:iron_door[half=lower,facing=" + facing + ",hinge=right]");
        set(rx, hy + 1, rz, "minecraft:iron_door[half=upper,facing=" + facing + ",hinge=right]");
        set(rx, hy + 2, rz, "minecraft:iron_block");
        set(cx, hy + 2, cz, "minecraft:iron_block");

        // The buttons go one row above the standing level. For north or south they sit at x = cx -
        // 1 on both z sides of the wall; otherwise they sit at z = cz - 1 on both x sides.
        if (horizontal) {
            set(cx - 1, hy + 1, cz - 1, "minecraft:polished_blackstone_button[face=wall,facing=north]");
            set(cx - 1, hy + 1, cz + 1, "minecraft:polished_blackstone_button[face=wall,facing=south]");
        } else {
            set(cx - 1, hy + 1, cz - 1, "minecraft:polished_blackstone_button[face=wall,facing=west]");
            set(cx + 1, hy + 1, cz - 1, "minecraft:polished_blackstone_button[face=wall,facing=east]");
        }
    }

    /** 4F 武器庫：東西の保管室と北の金庫室。 */
    private void floor4() {
        int y = FLOORS[3], hy = y + 1;
        for (int x = 4; x <= W - 5; x++) for (int z = 4; z <= D - 5; z++) {
            if (get(x, y, z) == null) continue; if (x <= 13 && z >= 34) continue;
            set(x, y, z, PBB); }

        clear(16, y, 16, 31, y, 31); atriumRail(y); atriumPillars(y);

        // Builds two iron-walled storerooms, x 4..12 and x 35..43 over z 4..20, each with an
        // armoured door in its z = 20 wall at x = 7 or 39.
        for (int side = 0; side < 2; side++) {
            int x1 = side == 0 ? 4 : 35;
            int x2 = side == 0 ? 12 : 43;
            room(x1, 4, x2, 20, y, "minecraft:iron_block");
            fill(x1, hy + 3, 20, x2, hy + 3, 20, DTL);
            // Only the floor-level door cells are cleared here; armoredDoor then writes both
            // leaves and the iron blocks above them.
            int dx = side == 0 ? 7 : 39;
            set(dx, hy, 20, null); set(dx + 1, hy, 20, null);
            armoredDoor(dx, 20, y, "south");
            // 武器棚
            for (int z = 6; z <= 16; z += 5) for (int x = x1 + 2; x <= x2 - 2; x++) {
                set(x, hy, z, "minecraft:barrel[facing=up]");
                set(x, hy + 1, z, x % 2 == 0 ? "minecraft:iron_bars" : "minecraft:chain");
                set(x, hy + 2, z, "minecraft:polished_blackstone_slab");
            }
            set(x1 + 1, hy, 18, "minecraft:smithing_table");
            set(x2 - 1, hy, 18, "minecraft:grindstone[face=floor,facing=north]");
            int sx = side == 0 ? x1 + 1 : x2 - 1;
            // The screen sits one block inside the storeroom wall and backs onto x 4 or 43, off
            // the shell plane, so its backing is always a lantern.
            screen(sx, hy + 2, 9, sx, hy + 3, 14, side == 0 ? -1 : 1, 0);
        }
        // 金庫室
        room(16, 34, 30, D - 5, y, "minecraft:iron_block");
        fill(16, hy + 3, 34, 30, hy + 3, 34, DTL);
        set(23, hy, 34, null); set(24, hy, 34, null);
        // The vault door at x 23-24 faces north, set into the vault's south wall at z = 34.
        armoredDoor(23, 34, y, "north");
        for (int x = 18; x <= 28; x += 2) {
            set(x, hy, 41, "minecraft:chest[facing=north]");
            set(x, hy, 38, "minecraft:barrel[facing=up]");
        }
        // Places a lantern ceiling panel at y + 11, one below the top of the vault walls.
        fill(18, y + 11, 37, 28, y + 11, 41, SEA);

        camera(15, hy + 9, 15, "north"); camera(32, hy + 9, 32, "south");
    }

    /** 5F 研究・医療フロア：西の研究室、東の手術室。 */
    private void floor5() {
        int y = FLOORS[4], hy = y + 1;
        for (int x = 4; x <= W - 5; x++) for (int z = 4; z <= D - 5; z++) {
            // (x + z) % 4 == 0 gives black diagonal stripes on every fourth diagonal.
            if (get(x, y, z) == null) continue; if (x <= 13 && z >= 34) continue;
            set(x, y, z, (x + z) % 4 == 0 ? BLK : DTL); }

        clear(16, y, 16, 31, y, 31); atriumRail(y); atriumPillars(y);

        room(4, 4, 12, 20, y, PBS);

        door(12, 11, y, 2, false);
        // 光る作業台
        fill(6, hy, 9, 10, hy, 15, PBS);
        fill(7, hy, 10, 9, hy, 14, SEA);
        fill(7, hy + 1, 10, 9, hy + 1, 14, SCREEN);
        // This screen backs onto the shell at x = 3. Its backing turns black where the cell at x =
        // 2 is open and is a lantern where armour stands there.
        screen(4, hy + 2, 7, 4, hy + 5, 17, -1, 0);
        for (int z = 10; z <= 14; z += 2) { set(5, hy, z, PBS + "_stairs[facing=west]"); set(11, hy, z, PBS + "_stairs[facing=east]"); }

        room(35, 4, W - 5, 20, y, PBS);

        door(35, 11, y, 2, false);
        // 手術台
        for (int z = 6; z <= 16; z += 5) {
            set(40, hy, z, "sandevistan:surgery_table[facing=east,half=lower]");
            set(41, hy, z, "sandevistan:surgery_table[facing=east,half=upper]");
            set(42, hy + 1, z, "minecraft:brewing_stand"); set(42, hy, z, "minecraft:polished_blackstone");
        }
        // ガラスの培養槽
        for (int z = 5; z <= 19; z += 3) {
            // Places tanks every third z from 5 to 17, each three tall, with one lantern above and
            // one set into the floor below.
            fill(37, hy, z, 37, hy + 2, z, "minecraft:cyan_stained_glass");
            set(37, hy + 3, z, SEA); set(37, y, z, SEA);
        }
        // 北側の講義席
        for (int x = 18; x <= 29; x++)
            for (int z = 36; z <= 40; z += 2)
                set(x, hy, z, PBS + "_stairs[facing=south]");
        // This screen backs onto the shell at z = 44.
        screen(18, hy + 2, D - 5, 29, hy + 5, D - 5, 0, 1);
        camera(15, hy + 9, 15, "north"); camera(32, hy + 9, 15, "north");
    }

    /** 6F ネット管制フロア：東の管制室、西のサーバーラック。 */
    private void floor6() {
        int y = FLOORS[5], hy = y + 1;
        for (int x = 4; x <= W - 5; x++) for (int z = 4; z <= D - 5; z++) {
            if (get(x, y, z) == null) continue; if (x <= 13 && z >= 34) continue;
            set(x, y, z, (x - 4) % 10 == 0 || (z - 4) % 10 == 0 ? "minecraft:red_concrete" : BLK); }

        clear(16, y, 16, 31, y, 31); atriumRail(y); atriumPillars(y);

        // The control room spans x 35..43, z 4..30 and gets a three-wide door at z 16..18.
        room(35, 4, W - 5, 30, y, PBS);

        door(35, 16, y, 3, false);
        // This screen on x = 43 backs onto the shell at x = 44.
        screen(W - 5, hy + 2, 6, W - 5, hy + 7, 28, 1, 0);
        for (int z = 7; z <= 27; z++) {
            set(W - 9, hy, z, "minecraft:polished_deepslate_slab[type=top]");
            if (z % 3 == 0) set(W - 9, hy + 1, z, "minecraft:black_stained_glass_pane");
        }
        for (int z = 8; z <= 26; z += 3) set(W - 11, hy, z, PBS + "_stairs[facing=west]");
        // サーバーラックの列（z=17は通路）
        for (int x = 6; x <= 12; x += 3)
            for (int z = 6; z <= 28; z++) { if (z == 17) continue;
                // Racks at x 6, 9 and 12 run along z 6..28, with z = 17 left open as a cross
                // aisle. Each four-high column cycles glass, bricks and black by (z + y2) % 3, so
                // the pattern shifts diagonally, and a cap sits at hy + 4.
                for (int y2 = hy; y2 <= hy + 3; y2++) set(x, y2, z, (z + y2) % 3 == 0 ? "minecraft:light_blue_stained_glass" : (z + y2) % 3 == 1 ? PBB : BLK); set(x, hy + 4, z, PDS); }
        // Redstone blocks at x 4, 10, ..., 40 sit at y 80, two below the floor 7 slab.
        for (int x = 4; x <= W - 5; x += 6) set(x, y + 11, 4, "minecraft:redstone_block");

        camera(15, hy + 9, 15, "north"); camera(32, hy + 9, 32, "south");
        camera(4, hy + 9, 33, "east"); camera(30, hy + 9, D - 5, "north");
    }

    /** 7F 最上階：南の決闘ホールと、北の和風の執務室。 */
    private void floor7() {
        // Floor 7 paves its whole slab, including the stairwell footprint, since this slab was
        // never cut. Solid fill then occupies x 4..7, x 40..43 up to z 30, and x 39..43 from z 36,
        // all up to y 106.
        int y = FLOORS[6], hy = y + 1;
        for (int x = 4; x <= W - 5; x++) for (int z = 4; z <= D - 5; z++) set(x, y, z, BLK);
        fill(4, hy, 4, 7, H - 20, D - 5, PDS);
        fill(W - 8, hy, 4, W - 5, H - 20, 30, PDS);
        fill(W - 9, hy, 36, W - 5, H - 20, D - 5, PDS);
        // ホールの壁
        fill(8, hy, 4, 8, H - 20, 30, BLK);
        // The hall walls at x = 8, x = 39 and z = 30 enclose x 9..38, z 4..29, the same area as
        // ARENA.
        fill(W - 9, hy, 4, W - 9, H - 20, 30, BLK);
        fill(8, hy, 30, W - 9, H - 20, 30, BLK);
        // Adds a glass strip at hy + 11 in each side wall, with lanterns behind it in the solid
        // fill.
        for (int z = 4; z <= 29; z++) {
            set(8, hy + 11, z, "minecraft:cyan_stained_glass"); set(7, hy + 11, z, SEA);
            set(W - 9, hy + 11, z, "minecraft:cyan_stained_glass"); set(W - 8, hy + 11, z, SEA);
        }
        // 中央の通路
        for (int x = 13; x <= W - 14; x++) for (int z = 4; z <= 29; z++) {
            set(x, y, z, x == 14 || x == W - 15 ? "minecraft:yellow_concrete" : x == 13 || x == W - 14 ? GRY : LGY);
        }
        // 東西の光る柱ブロック
        for (int t = 0; t < 2; t++) {
            // Builds two rows of five glowing blocks at x 9..12 and x 35..38, each four cells
            // along z from z = 5, 10, ..., 25 and eleven high. px is the face toward the aisle and
            // lx the cell behind it. Rim cells (block ends and top row) get cyan glass and non-rim
            // cells in the second column get red glass between hy + 1 and hy + 8, both with a
            // lantern behind.
            int sx = t == 0 ? 9 : 35, px = t == 0 ? 12 : 35, lx = t == 0 ? 11 : 36;
            for (int z0 = 5; z0 <= 25; z0 += 5) {
                int z1 = z0 + 3;
                fill(sx, hy, z0, sx + 3, hy + 10, z1, BLK);
                for (int z = z0; z <= z1; z++) for (int y2 = hy; y2 <= hy + 10; y2++) {
                    boolean rim = z == z0 || z == z1 || y2 == hy + 10;
                    boolean spine = !rim && (z - z0) % 2 == 1 && y2 >= hy + 1 && y2 <= hy + 8;
                    if (rim) { set(px, y2, z, "minecraft:cyan_stained_glass"); set(lx, y2, z, SEA); }
                    else if (spine) { set(px, y2, z, "minecraft:red_stained_glass"); set(lx, y2, z, SEA); }
                }
                fill(sx, hy + 11, z0, sx + 3, hy + 11, z1, PDS);
            }
        }
        // 南壁の画面枠
        fill(17, hy, 4, 30, hy + 14, 4, BLK);
        // The screen frame on the south wall z = 4 covers x 17..30, y 83..97: a polished panel
        // with two light rows inside a cyan glass border, with lanterns on top.
        fill(19, hy, 4, 28, hy + 11, 4, PDS);
        for (int x = 19; x <= 28; x++) { set(x, hy + 4, 4, SEA); set(x, hy + 8, 4, SEA); }
        for (int y2 = hy; y2 <= hy + 12; y2++) { set(18, y2, 4, "minecraft:cyan_stained_glass"); set(29, y2, 4, "minecraft:cyan_stained_glass"); }
        for (int x = 18; x <= 29; x++) set(x, hy + 12, 4, "minecraft:cyan_stained_glass");
        set(21, hy + 13, 4, SEA); set(26, hy + 13, 4, SEA);
        // 北壁のエンブレム
        {
            fill(16, hy + 7, 30, 29, hy + 20, 30, BLK);
            // The emblem on the hall's north wall fills x 18..27, with row dy at y 101 - dy, in
            // the same tile order as emblemFront.
            for (int dx = 0; dx < 10; dx++)
                for (int dy = 0; dy < 10; dy++)
                    set(18 + dx, hy + 18 - dy, 30, EMBLEM + "[tile=" + (dy * 10 + dx) + "]");
        }
        // 天井照明
        for (int z = 6; z <= 28; z += 5)
            for (int x : new int[]{17, 18, 29, 30}) set(x, 106, z, "minecraft:pearlescent_froglight");
        // Adds black strips at y 105-106 above the aisle edges x = 13 and x = 34.
        for (int z = 4; z <= 29; z++) {
            set(13, 106, z, BLK);
            set(34, 106, z, BLK);
            set(13, 105, z, BLK);
            set(34, 105, z, BLK);
        }
        // エレベーターへの開口
        clear(33, hy, 30, 37, hy + 4, 30);
        // The opening at x 33..37, five high, leads through the hall's north wall to an elevator
        // lobby at z 31..35, which has a ceiling at y = 95 and is closed on the west by x = 30.
        fill(32, hy + 5, 30, 38, hy + 5, 30, SEA);
        fill(31, y, 31, 43, y, 35, LGY);
        fill(31, 95, 31, 43, 95, 35, PDS);
        for (int x = 32; x <= 42; x += 3) set(x, 94, 33, "minecraft:lantern[hanging=true]");
        fill(30, hy, 31, 30, 106, 35, PBS);
        // 執務室
        fill(8, hy, 31, 8, 106, 43, PBS);
        // The office floor is black, with a polished border on x = 9, x = 29 and z = 43. Its
        // ceiling is solid from y 95 to 106.
        for (int x = 9; x <= 29; x++)
            for (int z = 31; z <= 43; z++)
                set(x, y, z, x != 9 && x != 29 && z != 43 ? BLK : PBS);
        fill(9, 95, 31, 29, 95, 43, PDS);
        fill(9, 96, 31, 29, 106, 43, PDS);
        // DOOR blocks fill x 18..20 from hy to hy + 3 in the hall's north wall, under a red
        // lintel.
        for (int x = 18; x <= 20; x++)
            for (int y2 = hy; y2 <= hy + 3; y2++) set(x, y2, 30, DOOR);
        fill(17, hy + 4, 30, 21, hy + 4, 30, "minecraft:red_concrete");
        // 障子風の東西壁
        for (int z = 32; z <= 42; z++)
            for (int y2 = hy; y2 <= hy + 9; y2++) {
                // Frame cells are those where (z - 32) or (y2 - hy) is a multiple of 3, with white
                // wool between, on both x = 9 and x = 29.
                boolean frame = (z - 32) % 3 == 0 || (y2 - hy) % 3 == 0;
                set(9, y2, z, frame ? "minecraft:dark_oak_planks" : "minecraft:white_wool");
                set(29, y2, z, frame ? "minecraft:dark_oak_planks" : "minecraft:white_wool");
            }
        // 机
        for (int x = 15; x <= 23; x++) {
            set(x, hy, 37, PBS);
            set(x, hy + 1, 37, "minecraft:dark_oak_slab");
        }
        set(15, hy, 37, "minecraft:gilded_blackstone");
        set(23, hy, 37, "minecraft:gilded_blackstone");
        set(17, hy + 1, 37, "minecraft:black_stained_glass_pane");
        set(21, hy + 1, 37, "minecraft:lantern");
        fill(11, y, 32, 15, y, 35, "minecraft:bamboo_mosaic");
        set(13, hy, 33, "minecraft:dark_oak_slab");
        set(13, hy, 34, "minecraft:dark_oak_slab");
        // 桜の木
        fill(26, hy, 40, 26, hy + 4, 40, "minecraft:cherry_log");
        // Leaves fill a diamond of radius 3 around the cell five above hy on the trunk, leaving
        // out the trunk top at dy = 4. For example, dx = 2, dz = 1, dy = 5 sums to 3 and is
        // placed, while dx = 2, dz = 2 is not.
        for (int dx = -2; dx <= 2; dx++)
            for (int dz = -2; dz <= 2; dz++)
                for (int dy = 4; dy <= 6; dy++)
                    if (Math.abs(dx) + Math.abs(dz) + Math.abs(dy - 5) <= 3 && (dx != 0 || dz != 0 || dy != 4))
                        set(26 + dx, hy + dy, 40 + dz, "minecraft:cherry_leaves[persistent=true]");
        set(11, hy, 42, "minecraft:potted_bamboo");
        set(11, hy, 39, "minecraft:potted_flowering_azalea_bush");
        set(27, hy, 32, "minecraft:potted_bamboo");
        set(11, hy, 32, "minecraft:potted_azalea_bush");
        // Lanterns hang at y = 94, just under the office ceiling at y 95.
        for (int x = 12; x <= 26; x += 7)
            for (int z = 33; z <= 41; z += 4)
                set(x, 94, z, "minecraft:lantern[hanging=true]");
        for (int x = 14; x <= 17; x++)
            fill(x, hy, 42, x, hy + 2, 42, x % 2 == 0 ? "minecraft:red_terracotta" : "minecraft:dark_oak_planks");
    }

    // ===== 照明 =====

    /** 各階の天井に格子状の照明（吹き抜けの上は2Fまでのみ）。 */
    private void ceilingLights() {
        // For floors 1 to 6, lights go one below the next slab on a 6-block grid from 7 to 41, and
        // inside the atrium square 15..32 only the first two floors get them. A light is set only
        // where the cell and the cell below are open and the cell above is solid, so it always
        // hangs from a slab.
        for (int fi = 0; fi < FLOORS.length - 1; fi++) {
            int y = FLOORS[fi + 1] - 1;
            for (int x = 7; x <= 41; x += 6)
                for (int z = 7; z <= 41; z += 6)
                    if ((x < 15 || x > 32 || z < 15 || z > 32 || fi < 2) && isAir(x, y, z)
                            && isAir(x, y - 1, z) && !isAir(x, y + 1, z))
                        set(x, y, z, SEA);
        }
    }

    /** 見えない光源ブロックで床の明るさを補う。 */
    private void hiddenLights() {
        // Places invisible level-13 lights two above each slab on a 5-block grid, only in open
        // cells. Because isAir counts them as open, later passes may overwrite them.
        for (int fi = 0; fi < FLOORS.length; fi++) {
            int y = FLOORS[fi] + 2;
            for (int x = 5; x <= 42; x += 5)
                for (int z = 5; z <= 42; z += 5)
                    if (isAir(x, y, z)) set(x, y, z, "minecraft:light[level=13]");
        }
        // A second set of lights at y = 90 fills the floor 7 hall at level 15.
        for (int x = 11; x <= 37; x += 6)
            for (int z = 6; z <= 28; z += 6)
                if (isAir(x, 90, z)) set(x, 90, z, "minecraft:light[level=15]");
    }

    // ===== 敵の配置 =====

    /** (x,z) の組の列を高さhyの巡回経路にする。 */
    private static int[][] loop(int hy, int... pts) {
        // pts are (x, z) pairs; an odd trailing value is dropped by the integer division.
        int[][] r = new int[pts.length / 2][];
        for (int i = 0; i < r.length; i++) r[i] = new int[]{pts[2 * i], hy, pts[2 * i + 1]};
        return r;
    }

    /** 閉じた経路に沿って t(0-1) 位置の座標を返す。 */
    private static int[] along(int[][] r, double t) {
        // The route length is the Manhattan dist over every segment, including the closing one
        // back to r[0], and the route must be non-empty. For a non-negative t, t % 1 keeps its
        // fractional part. Example: the lobby loop has sides 19, 16, 19, 16 (total 70), and t =
        // 0.5 gives target 35, which passes the first side and ends exactly at the corner (33,
        // 30).
        double total = 0;
        int n = r.length;
        for (int i = 0; i < n; i++) total += dist(r[i], r[(i + 1) % n]);
        double target = (t % 1) * total;
        for (int i = 0; i < n; i++) {
            int[] a = r[i], b = r[(i + 1) % n];
            double d = dist(a, b);
            // The i == n - 1 test returns on the last segment even if rounding leaves target
            // slightly above d, and f is clamped to 1. Within a segment the point is a rounded
            // linear interpolation. For example, t = 0.25 on the lobby loop gives target 17.5 on
            // the first side, so x = 14 + 17.5 = 31.5, which rounds to 32.
            if (target <= d || i == n - 1) {
                double f = d == 0 ? 0 : Math.min(1, target / d);
                return new int[]{(int) Math.round(a[0] + (b[0] - a[0]) * f), a[1],
                        (int) Math.round(a[2] + (b[2] - a[2]) * f)};
            }
            target -= d;
        }
        return r[0];
    }

    private static double dist(int[] a, int[] b) {
        // Ignores y, since all points of one loop share the same y.
        return Math.abs(a[0] - b[0]) + Math.abs(a[2] - b[2]);
    }

    private void guard(String type, int floor, int[][] route, double startT) {
        // The start cell is computed once, and the record keeps the whole route alongside it.
        int[] p = along(route, startT);
        guards.add(new Guard(type, p[0], p[1], p[2], floor, route));
        soldierSpawns.add(new int[]{p[0], p[1], p[2], floor});
    }

    private void spawns() {
        // Floors 1 and 2 use hand-written loops at standing height (slab + 1). Start fractions
        // such as 0, 0.25, 0.5 and 0.75 spread guards that share a loop around it.
        int y0 = FLOORS[0] + 1, y1 = FLOORS[1] + 1;

        // 1F
        int[][] lobby = loop(y0, 14, 14, 33, 14, 33, 30, 14, 30);
        int[][] center = loop(y0, 6, 7, 41, 7, 41, 10, 6, 10);
        guard("rifleman", 1, lobby, 0.0);
        guard("rifleman", 1, lobby, 0.5);
        guard("blade", 1, lobby, 0.25);
        guard("rifleman", 1, center, 0.0);
        guard("rifleman", 1, center, 0.5);
        guard("blade", 1, center, 0.75);
        // 2F
        int[][] dev = loop(y1, 17, 17, 30, 17, 30, 30, 17, 30);
        int[][] labs = loop(y1, 5, 5, 28, 5, 28, 11, 5, 11);
        int[][] backroom = loop(y1, 30, 17, 43, 17, 43, 33, 30, 33);
        guard("rifleman", 2, labs, 0.0);
        guard("netrunner", 2, labs, 0.5);
        guard("sniper", 2, backroom, 0.1);
        guard("rifleman", 2, backroom, 0.6);
        guard("blade", 2, dev, 0.0);
        guard("rifleman", 2, dev, 0.5);

        // 3F〜6F：「種類:経路:開始位置」
        String[][] plans = {
                {},
                {},
                {},
                {"rifleman:ring:0", "heavy:ring:0.5", "sniper:back:0", "netrunner:front:0", "rifleman:front:0.5", "heavy:ring:0.25"},
                {"rifleman:ring:0", "heavy:ring:0.5", "blade:front:0", "mech:ring:0.25", "rifleman:front:0.5", "heavy:front:0.75"},
                {"rifleman:ring:0", "netrunner:ring:0.5", "blade:ring:0.25", "blade:ring:0.75", "sniper:front:0", "netrunner:front:0.5", "heavy:front:0.25", "rifleman:front:0.75"},
                {"heavy:ring:0", "heavy:ring:0.5", "mech:ring:0.25", "mech:ring:0.75", "rifleman:front:0", "sniper:back:0", "netrunner:front:0.5", "rifleman:back:0.5"},
        };
        // Floors 3 to 6 share three route shapes rebuilt at each floor's standing height. ring
        // runs around the atrium at 13..34, front is a rectangle near the south wall, and back is
        // a two-point line at z = 38 walked out and back.
        for (int f = 3; f <= 6; f++) {
            int y = FLOORS[f - 1] + 1;
            int[][] ring = loop(y, 13, 13, 34, 13, 34, 33, 13, 33);
            int[][] front = loop(y, 15, 6, 32, 6, 32, 11, 15, 11);
            int[][] back = loop(y, 15, 38, 29, 38);
            // plans is indexed by floor number, so entries 0 to 2 are empty and only 3 to 6 are
            // read. Each entry splits on ':' into type, route and start; any route name other than
            // ring or front selects back.
            for (String plan : plans[f]) {
                String[] fields = plan.split(":");
                int[][] route = fields[1].equals("ring") ? ring : fields[1].equals("front") ? front : back;
                // In total 40 guards are placed: 6 on each of floors 1 and 2, then 6, 6, 8 and 8
                // on floors 3 to 6.
                guard(fields[0], f, route, Double.parseDouble(fields[2]));
            }
        }
    }

    // ===== 検証 =====

    /** 敵のスポーン位置・巡回経路・主要地点が通行可能かを検査する。空のリストを返せば合格。 */
    public List<String> validate() {
        List<String> bad = new ArrayList<>();
        for (int[] s : soldierSpawns) {
            // A standing cell needs open space at feet and head and a cell below that is not open.
            // Lights count as open, so a light underfoot fails this check.
            if (!isAir(s[0], s[1], s[2]) || !isAir(s[0], s[1] + 1, s[2]) || isAir(s[0], s[1] - 1, s[2]))
                bad.add("bad soldier spawn " + s[0] + "," + s[1] + "," + s[2] + " -> " + get(s[0], s[1], s[2]) + " / below " + get(s[0], s[1] - 1, s[2]));
        }
        for (Guard g : guards)
            for (int l = 0; l < g.route().length; l++) {
                // Each segment, including the closing one from the last point to the first, is
                // walked cell by cell along an L-shaped path, first along x and then along z,
                // covering dist(a, b) + 1 cells with both ends included.
                int[] a = g.route()[l], b = g.route()[(l + 1) % g.route().length];
                int steps = (int) dist(a, b);
                for (int s = 0; s <= steps; s++) {
                    // x方向に進んでからz方向に進む
                    int x = a[0] + Integer.signum(b[0] - a[0]) * Math.min(s, Math.abs(b[0] - a[0]));
                    int z = a[2] + Integer.signum(b[2] - a[2]) * Math.max(0, s - Math.abs(b[0] - a[0]));
                    String above = get(x, a[1] + 1, z);
                    // A button in the head cell is accepted as headroom.
                    boolean headroomOk = isAir(x, a[1] + 1, z) || (above != null && above.contains("button"));
                    if (!isAir(x, a[1], z) || !headroomOk || isAir(x, a[1] - 1, z))
                        bad.add("route blocked " + g.type() + " floor " + g.floor() + " at " + x + "," + a[1] + "," + z + " -> " + get(x, a[1], z));
                }
            }
        // The five fixed points are checked with the same standing rule as the spawns.
        for (int[] p : new int[][]{lobbyReturn, elevatorBottom, elevatorTop, adamSpawn, yorinobuPos}) {
            if (!isAir(p[0], p[1], p[2]) || !isAir(p[0], p[1] + 1, p[2]) || isAir(p[0], p[1] - 1, p[2]))
                bad.add("bad point " + p[0] + "," + p[1] + "," + p[2] + " -> " + get(p[0], p[1], p[2]));
        }
        // Each problem adds one message, so an empty list means every check passed.
        return bad;
    }

    // ===== 仕上げの装飾 =====

    private void receptionDecor() {
        // Replaces floor1's counter blocks in place with polished deepslate and slabs, and adds a
        // front ledge of top slabs at z = 19 that is tiled over x 21..26. A light strip is also
        // set into the slab at z = 19, beside floor1's strip at z = 20.
        int y = FLOORS[0], hy = y + 1;
        for (int x = 18; x <= 29; x++) { set(x, hy, 20, PDS); set(x, hy + 1, 20, PDS + "_slab[type=bottom]"); set(x, hy, 19, PDS + "_slab[type=top]"); }
        for (int z = 21; z <= 22; z++) { set(18, hy, z, PDS); set(18, hy + 1, z, PDS + "_slab[type=bottom]"); set(29, hy, z, PDS); set(29, hy + 1, z, PDS + "_slab[type=bottom]"); }
        for (int x = 21; x <= 26; x++) set(x, hy, 19, DTL);
        for (int x = 19; x <= 28; x++) set(x, y, 19, SEA);

        // 受付背面の壁（エンブレムは残す）
        for (int x = 17; x <= 30; x++)
            for (int y2 = hy; y2 <= hy + 8; y2++) {
                // Cells whose state starts with the custom namespace prefix, the small emblem
                // tiles, are kept. Every other cell in x 17..30, y 5..13 is rewritten, black in
                // the emblem field and tiled around it.
                String s = get(x, y2, 27);
                if (s == null || !s.startsWith("arasakatower:")) {
                    boolean inner = x >= 21 && x <= 26 && y2 >= hy + 2 && y2 <= hy + 7;
                    set(x, y2, 27, inner ? BLK : DTL);
                }
            }
        for (int y2 = hy; y2 <= hy + 8; y2++) {
            set(18, y2, 27, "minecraft:ochre_froglight");
            set(29, y2, 27, "minecraft:ochre_froglight");
            // With hy = 5, rows y2 = 6, 9 and 12 skip the trim, so the tiled wall shows there
            // between the froglight columns and the rest.
            if (y2 % 3 != 0) {
                set(19, y2, 27, PBS);
                set(28, y2, 27, PBS);
            }
        }
        // Places a screen strip on the wall's front face at z = 26, level with its top row.
        for (int x = 20; x <= 27; x++) set(x, hy + 8, 26, SCREEN);
        // 受付上の吊り照明
        int cy = FLOORS[1] - 1;
        set(20, cy, 23, "minecraft:chain");
        set(27, cy, 23, "minecraft:chain");
        // cy is FLOORS[1] - 1 = 16, directly under the floor 2 slab. Chains are set there at x 20
        // and 27, with a row of end rods one lower.
        for (int x = 20; x <= 27; x++) set(x, cy - 1, 23, "minecraft:end_rod[facing=east]");
    }

    /** 階段室の芯を抜き、手すりと照明を付け直す。 */
    private void stairDecor() {
        String wall = PBS;
        // Hollows the core box x 6..10, z 37..41 from y 5 to 81 by removing only polished
        // deepslate and lanterns, so other blocks in that box stay.
        for (int y = 5; y <= H - 45; y++)
            for (int x = 6; x <= 10; x++)
                for (int z = 37; z <= 41; z++)
                    { String g = get(x, y, z);
                        if (PDS.equals(g) || SEA.equals(g)) set(x, y, z, null); }
        for (int fi = 0; fi < FLOORS.length - 1; fi++) {
            int y = FLOORS[fi] + 7;
            // The four outer lanterns left by stairwell are removed only if they are still
            // lanterns. Each floor then gets a lantern in the east wall at x = 13 and an invisible
            // light in the hollow centre.
            for (int[] lp : new int[][]{{8, 36}, {8, 42}, {5, 39}, {11, 39}}) {
                if (SEA.equals(get(lp[0], y, lp[1]))) { set(lp[0], y, lp[1], null); }
            }
            set(13, y, 39, SEA); set(8, y, 39, "minecraft:light[level=11]");
        }
        // 最上部の床
        fill(6, FLOORS[FLOORS.length - 2], 37, 10, FLOORS[FLOORS.length - 2], 41, PDS);
        // 階段の内側の手すり
        for (int si = 0; si < 5; si++) {
            // Inner rails for storeys 0 to 4 follow the three runs one block inward: x = 10 beside
            // the south run, z = 41 beside the west run and x = 6 beside the north run, each rail
            // at the height of its step.
            int baseY = FLOORS[0] + 13 * si;
            for (int k = 0; k < 5; k++) rail(10, baseY + 1 + k, 37 + k, "south");
            for (int k = 0; k < 5; k++) rail(10 - k, baseY + 6 + k, 41, "west");
            for (int k = 0; k < 3; k++) rail(6, baseY + 11 + k, 41 - k, "north");
        }
        // 踊り場側の手すり
        for (int fi = 0; fi < 5; fi++) {
            // On floors 1 to 5 a rail closes the core edge x 6..9 at z = 37 and the cell (6, 38).
            // Above floor 1, a row at slab height over x 6..10, z = 37 also refills part of the
            // hollowed core.
            int y = FLOORS[fi];
            for (int x = 6; x <= 9; x++) set(x, y + 1, 37, wall);
            set(6, y + 1, 38, wall);
            if (fi > 0) {
                for (int x = 6; x <= 10; x++) set(x, y, 37, wall);
            }
        }
    }

    private void rail(int x, int y, int z, String facing) {
        // A rail is two solid blocks at y - 1 and y, with a stair cap at y + 1 added only where
        // that cell is empty or an invisible light, so existing steps and walls are kept.
        for (int dy = y - 1; dy <= y; dy++) set(x, dy, z, PBS);
        String above = get(x, y + 1, z);
        if (above == null || above.startsWith("minecraft:light[")) set(x, y + 1, z, PBS + "_stairs[facing=" + facing + "]");
    }

    /** 2F吹き抜けの植え込みと樹木。 */
    private void atriumTree() {
        // Builds a planter on floor 2 at x 19..28, z 20..27: a polished rim around dirt at hy =
        // 18, then a slab rim around moss at top = 19, with lantern strips set into the slab on
        // both z sides.
        int y = FLOORS[1], hy = y + 1;
        int x1 = 19, x2 = 28, z1 = 20, z2 = 27;
        int top = y + 2;
        // 植え込み
        for (int x = x1; x <= x2; x++)
            for (int z = z1; z <= z2; z++) {
                boolean edge = x == x1 || x == x2 || z == z1 || z == z2;
                set(x, hy, z, edge ? PBS : "minecraft:dirt");
                set(x, top, z, edge ? "minecraft:polished_blackstone_slab[type=bottom]" : "minecraft:moss_block");
            }
        for (int x = x1; x <= x2; x++) {
            set(x, y, z1 - 1, SEA); set(x, y, z2 + 1, SEA);
        }
        for (int[] p : new int[][]{{21, 22}, {26, 22}, {22, 25}, {25, 25}, {23, 21}})
            set(p[0], top, p[1], "minecraft:verdant_froglight");
        String[] plants = {"minecraft:fern", "minecraft:short_grass", "minecraft:azalea", "minecraft:fern",
                "minecraft:moss_carpet", "minecraft:flowering_azalea"};
        // n advances only when a plant is placed, so plants cycle through the list in placement
        // order. Cells are chosen by (x * 7 + z * 3) % 4 == 0; for example, (20, 24) gives 212, a
        // multiple of 4. Cells above froglights get moss carpet instead.
        int n = 0;
        for (int x = x1 + 1; x <= x2 - 1; x++)
            for (int z = z1 + 1; z <= z2 - 1; z++) {
                if ("minecraft:verdant_froglight".equals(get(x, top, z))) set(x, top + 1, z, "minecraft:moss_carpet");
                else if ((x * 7 + z * 3) % 4 == 0) set(x, top + 1, z, plants[n++ % plants.length]);
            }
        {   // 幹（各段の位置、下3段は2本幅）
            // stem[i] is the trunk cell at y = sy + i, so the trunk rises 17 blocks from y 20 to
            // 36, shifting by at most one block per level. The first three levels are doubled at x
            // + 1.
            int[][] stem = {{23,23},{23,23},{24,23},{24,23},{24,24},{23,24},{23,24},{22,24},{22,24},
                {23,24},{23,23},{24,23},{24,23},{23,23},{23,24},{23,24},{23,24}};
            int sy = top + 1;
            for (int i = 0; i < stem.length; i++) {
                set(stem[i][0], sy + i, stem[i][1], "minecraft:stripped_birch_wood");
                if (i < 3) set(stem[i][0] + 1, sy + i, stem[i][1], "minecraft:stripped_birch_wood");
            }
            int topY = sy + stem.length;
            // 樹冠：x, y, z, x半径, z半径（先頭4つは枝の先）
            int[][] crowns = {{17, sy + 6, 22, 3, 2}, {29, sy + 8, 25, 3, 2}, {19, sy + 11, 26, 3, 2},
                {28, sy + 13, 21, 3, 2}, {23, topY, 23, 4, 3}, {23, topY + 1, 24, 2, 2}};
            int[][] ends = {{17, 22}, {29, 25}, {19, 26}, {28, 21}};
            // 幹から枝の先まで斜めに枝を伸ばす
            for (int b = 0; b < 4; b++) {
                // Each branch starts from the trunk cell at its crown's level (capped at the top
                // entry) and steps toward the tip, taking as many steps as the larger of |dx| and
                // |dz|. The first half sits two below the crown and the rest one below. Example:
                // crown 0 starts from stem[6] = (23, 24) toward (17, 22) in 6 steps; s = 1 gives
                // (22, 24) at sy + 4 and s = 3 gives (20, 23) at sy + 5.
                int[] crown = crowns[b];
                int from = Math.min(crown[1] - sy, stem.length - 1);
                int fx = stem[from][0], fz = stem[from][1];
                int steps = Math.max(Math.abs(ends[b][0] - fx), Math.abs(ends[b][1] - fz));
                for (int s = 1; s <= steps; s++) {
                    int px = fx + Math.round((float) ((ends[b][0] - fx) * s) / steps);
                    int pz = fz + Math.round((float) ((ends[b][1] - fz) * s) / steps);
                    set(px, crown[1] - 1 + (s * 2 >= steps ? 0 : -1), pz, "minecraft:stripped_birch_wood");
                }
            }
            // 楕円の葉（中心付近は2段）
            for (int[] c : crowns) {
                for (int dx = -c[3]; dx <= c[3]; dx++)
                    for (int dz = -c[4]; dz <= c[4]; dz++) {
                        // Leaves fill an ellipse with half-widths c[3] and c[4], each denominator
                        // padded by 0.6. For radii 3 and 2, (3, 0) scores 9 / 9.6 and is inside,
                        // while (3, 1) scores about 0.94 + 0.22 and is outside. Placement is
                        // clipped to x 16..30, z 16..31 and only goes into open or light cells, so
                        // trunk and branches stay. Cells scoring under 0.35 get a second leaf
                        // layer above.
                        double d = dx * dx / (c[3] * c[3] + 0.6) + dz * dz / (c[4] * c[4] + 0.6);
                        if (d > 1) continue;
                        int px = c[0] + dx, pz = c[2] + dz;
                        if (px < 16 || px > 30 || pz < 16 || pz > 31 || !isAirOrLight(px, c[1], pz)) continue;
                        set(px, c[1], pz, "minecraft:spruce_leaves[persistent=true]");
                        if (d < 0.35 && isAirOrLight(px, c[1] + 1, pz)) set(px, c[1] + 1, pz, "minecraft:spruce_leaves[persistent=true]");
                    }
            }
            set(23, topY - 1, 23, "minecraft:light[level=12]");
        }
        set(24, top, 22, "minecraft:verdant_froglight");
    }

    private boolean isAirOrLight(int x, int y, int z) {
        String s = get(x, y, z);
        // Accepts empty, air and invisible light cells, the same three cases isAir accepts.
        return s == null || s.equals(AIR) || s.startsWith("minecraft:light[");
    }
}
