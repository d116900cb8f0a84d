package jp.valrotix.sandevistan.city;

/**
 * District map of the city.
 *
 * District membership is a raster (NcMap.district(x,z)): each tile-pixel
 * takes the district whose silhouette polygon contains it. Polygons, roads
 * and label anchors are given in reference units and scaled to world blocks
 * by SX and SZ.
 */
public final class NcMap {
    public static final int COLS = 8, ROWS = 10, TILE = 448;
    public static final int W = COLS * TILE, H = ROWS * TILE; // 3584 x 4480
    /**
     * Reference units to blocks: 3584 / 480 ≈ 7.47 and 4480 / 580 ≈ 7.72, so the two axes scale
     * slightly differently.
     */
    static final double SX = W / 480.0, SZ = H / 580.0;

    public static final int NONE = -1;
    public static final int WATSON = 0, WESTBROOK = 1, CENTER = 2, HEYWOOD = 3,
            PACIFICA = 4, SANTO = 5, BADLANDS = 6, MORRO = 7;

    public static final String[] NAME = {
            "watson", "westbrook", "city_center", "heywood",
            "pacifica", "santo_domingo", "badlands", "morro_rock"};

    /** Danger tier per district, 1..5. */
    public static final int[] DANGER = {4, 3, 2, 4, 5, 4, 3, 2};

    /** Tower and Heywood anchors, in global world blocks. */
    public static final int TOWER_GX = 1194, TOWER_GZ = 1892;
    public static final int HEY_GX = 1269, HEY_GZ = 2286;

    /**
     * Row-major tile index: 1892 / 448 = 4 and 1194 / 448 = 2, giving 4 * 8 + 2 = 34.
     */
    public static final int TOWER_TILE = (TOWER_GZ / TILE) * COLS + (TOWER_GX / TILE);

    // ---------- Silhouette polygons (reference units, traced) ----------

    private static final int[][] POLY = {
        // watson
        {95,140, 100,95, 205,78, 262,118, 250,168, 232,205, 165,207, 105,205},
        // westbrook
        {262,118, 300,110, 332,180, 326,262, 286,266, 240,250, 232,205, 250,168},
        // city_center
        {105,205, 165,207, 232,205, 240,250, 226,264, 120,264, 100,236},
        // heywood
        {120,264, 226,264, 242,286, 212,322, 150,328, 116,300},
        // pacifica
        {150,328, 212,322, 206,378, 200,415, 160,426, 118,405, 108,360, 118,330},
        // santo_domingo
        {226,264, 240,250, 286,266, 326,262, 328,300, 322,342, 272,382, 206,378, 212,322, 242,286},
        // ---- outside ----
        // badlands
        {55,70, 90,20, 240,8, 335,35, 300,90, 262,118, 205,78, 100,95},
        // badlands
        {332,120, 400,125, 462,190, 465,310, 420,335, 326,330, 328,300, 326,262, 332,180},
        // badlands
        {25,440, 108,405, 200,415, 272,382, 322,342, 345,470, 300,565, 120,575, 35,520},
        // morro_rock
        {15,205, 65,178, 95,215, 70,258, 18,250},
    };
    /**
     * District id for each POLY entry, by position, so it must keep POLY's length and order. The
     * three badlands pieces share id 6.
     */
    private static final int[] POLY_D = {0, 1, 2, 3, 4, 5, 6, 6, 6, 7};

    // ---------- Highways (reference units, traced) ----------

    private static final int[][] ROADS = {
        {205,78, 220,40, 250,10},
        {326,220, 400,215, 470,240},
        {300,362, 300,450, 262,560},
        {160,425, 110,500, 60,560},
        {100,236, 70,230, 40,225},
    };

    // ---------- District raster (built once from the polygons) ----------

    static final int RES = 4; // world blocks per raster pixel
    static final int RW = W / RES, RH = H / RES; // 896 x 1120

    /**
     * Built lazily by raster() under its lock and never rebuilt once set.
     */
    private static byte[] RASTER;

    /**
     * Even-odd ray cast over flat x,z pairs, starting with the closing edge from the last vertex.
     * The division only runs when the edge crosses pz, so zj always differs from zi.
     */
    private static boolean inside(int[] poly, double px, double pz) {
        boolean in = false;
        for (int i = 0, j = poly.length - 2; i < poly.length; j = i, i += 2) {
            double xi = poly[i], zi = poly[i + 1], xj = poly[j], zj = poly[j + 1];
            if ((zi > pz) != (zj > pz)
                    && px < (xj - xi) * (pz - zi) / (zj - zi) + xi) in = !in;
        }
        return in;
    }

    static synchronized byte[] raster() {
        if (RASTER != null) return RASTER;
        byte[] r = new byte[RW * RH];
        for (int cx = 0; cx < RW; cx++) for (int cz = 0; cz < RH; cz++) {
            // sample at the pixel centre, warped by a sine jitter so the
            // borders are not straight lines
            double wx = (cx + 0.5) * RES, wz = (cz + 0.5) * RES;
            // Jitter is at most 1.6 + 0.9 = 2.5 reference units per axis, roughly 19 blocks, so
            // borders can shift that far from the traced lines.
            double u = wx / SX + 1.6 * Math.sin(wz * 0.031) + 0.9 * Math.sin(wz * 0.097 + 1.0);
            double v = wz / SZ + 1.6 * Math.sin(wx * 0.027 + 2.0) + 0.9 * Math.sin(wx * 0.083);
            int d = NONE;
            // The first containing polygon wins, so the city districts, listed first, take shared
            // edges and overlaps. Pixels in no polygon stay NONE.
            for (int p = 0; p < POLY.length && d == NONE; p++) if (inside(POLY[p], u, v)) d = POLY_D[p];
            // Column-major. NONE survives the byte cast and reads back as -1.
            r[cx * RH + cz] = (byte) d;
        }
        RASTER = r;
        return r;
    }

    public static int district(int x, int z) {
        if (x < 0 || z < 0 || x >= W || z >= H) return NONE;
        // Example: block (1000, 2000) reads pixel 250 * 1120 + 500.
        return raster()[(x / RES) * RH + (z / RES)];
    }

    /**
     * Ids 0..5 are the city. Badlands and morro_rock lie outside it.
     */
    public static boolean city(int d) { return d >= 0 && d <= 5; }

    /** Does this tile contain any district (only city districts if cityOnly)? */
    public static boolean tileUsed(int tx, int tz, boolean cityOnly) {
        // Samples every 8 blocks, 56 x 56 points per tile. Tiles off the map find only NONE and
        // return false.
        for (int x = tx * TILE; x < (tx + 1) * TILE; x += 8)
            for (int z = tz * TILE; z < (tz + 1) * TILE; z += 8) {
                int d = district(x, z);
                if (cityOnly ? city(d) : d != NONE) return true;
            }
        return false;
    }

    /** Distance (world blocks) from a point to the nearest traced highway. */
    public static double highway(int x, int z) {
        double best = 1e9;
        // The nearest point is found in reference units, then its offset is scaled back to blocks
        // per axis.
        double ru = x / SX, rv = z / SZ;
        for (int[] road : ROADS) for (int i = 0; i + 3 < road.length; i += 2) {
            double ax = road[i], az = road[i + 1], bx = road[i + 2], bz = road[i + 3];
            double dx = bx - ax, dz = bz - az;
            // Clamping keeps the nearest point on the segment. Consecutive road points must
            // differ, or the divisor is zero.
            double t = Math.max(0, Math.min(1, ((ru - ax) * dx + (rv - az) * dz) / (dx * dx + dz * dz)));
            best = Math.min(best, Math.hypot((ru - ax - dx * t) * SX, (rv - az - dz * t) * SZ));
        }
        return best;
    }

    /** Road polylines converted to global world-block coordinates. */
    public static int[][] roadsGlobal() {
        int[][] out = new int[ROADS.length][];
        for (int i = 0; i < ROADS.length; i++) {
            out[i] = new int[ROADS[i].length];
            for (int j = 0; j < ROADS[i].length; j += 2) {
                // Truncated toward zero: 205 * 7.47 gives 1530.
                out[i][j] = (int) (ROADS[i][j] * SX);
                out[i][j + 1] = (int) (ROADS[i][j + 1] * SZ);
            }
        }
        return out;
    }

    /** Label anchors in global world blocks, each with its district id. */
    public static int[][] labels() {
        // These are in reference units and follow POLY order.
        int[][] gp = {{185, 112}, {285, 205}, {165, 228}, {170, 290}, {160, 380}, {268, 330}, {200, 40}, {410, 260}, {170, 490}, {50, 220}};
        int[][] out = new int[gp.length][];
        for (int i = 0; i < gp.length; i++) {
            out[i] = new int[]{(int) (gp[i][0] * SX), (int) (gp[i][1] * SZ), POLY_D[i]};
        }
        return out;
    }

    private NcMap() {}
}
