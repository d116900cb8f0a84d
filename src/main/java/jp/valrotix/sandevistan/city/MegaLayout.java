/*
 * Builds a repeatable road network for one 448×448 area from a seed and rasterises it into
 * per-block grids of road distance, arc length, road overlap and plot ownership. Block-level
 * questions are answered from those grids: the street surface, lamps, lots, alley plots, stashes,
 * shops and travel terminals, plus the block an alley plot places at each height. Net's
 * constructor draws every road with one Random, add files each segment into a coarse cell index,
 * and query reads that index to find the nearest road. raster calls query once per block, then
 * places lots and plots greedily on a summed-area table of blocked ground. Two static maps cache
 * nets: net() returns a rasterised one, while light() may return one holding only segments, which
 * is what travel points and the overview map use. City-tagged seeds find their place in a larger
 * mosaic through tile(), gx() and gz(), and NcMap then supplies districts, the plaza centre and
 * megamall tiles.
 */
package jp.valrotix.sandevistan.city;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Road network for a city seed over a 448×448 area: wavy avenues along both
 * axes, a ring boulevard, a diagonal and short wandering streets. Lots and
 * alley plots are only placed on ground that stays clear of the roads.
 *
 * <p>Road rasterisation: per column, the nearest segment's centreline offset
 * picks a stripe pattern (centre dash / central divider / width-scaled edge
 * lines); heavier multi-road overlaps become asphalt instead.</p>
 */
public final class MegaLayout {

    public static final int SIZE = 448;
    /**
     * Side of a full lot in blocks; a lot anchored at (bx,bz) owns the cells bx..bx+27 by
     * bz..bz+27.
     */
    static final int FOOT = 28;
    /**
     * Owner ids at or above this value mark alley plots (id minus MINI_BASE indexes minis); ids
     * from 0 up to it index lots, and -1 marks free ground.
     */
    static final int MINI_BASE = 1048576;
    /** Width of the raised pedestrian sidewalk band, in blocks, on each side. */
    static final double SIDEWALK = 3.0;
    /**
     * Half side of the plaza square; inPlaza and add measure against it, and raster widens it by
     * SIDEWALK.
     */
    static final int PLAZA = 34;

    private MegaLayout() {
    }

    /**
     * One straight piece of a road: endpoints, half width hw, the id shared by all pieces of the
     * same road, its length, and off, the road's arc length before this piece starts.
     */
    record Seg(double ax, double az, double bx, double bz, double hw, int road, double len, double off) {
    }

    /**
     * Road segments of one seed plus the rasterised grids and plot lists built from them; the
     * grids and lists stay null or empty until raster has run.
     */
    static final class Net {
        final List<Seg> segs = new ArrayList<>();
        /**
         * Spatial index of cellSize-block cells, index i * gridSize + j; each cell lists every
         * segment whose padded bounding box reaches it, or is null when none does.
         */
        final List<Seg>[] grid;
        final int cellSize = 16;
        final int gridSize = SIZE / cellSize + 1;
        /**
         * Per block, index x * SIZE + z: distance to the nearest centreline minus that road's half
         * width, so values at or below 0 lie on the carriageway.
         */
        float[] edge;
        /**
         * Arc length along the nearest road at each block, which drives dash, divider and lamp
         * spacing.
         */
        float[] along;
        /**
         * Number of distinct roads whose surface covers each block, capped at 4; 2 or more marks a
         * junction.
         */
        byte[] cover;
        /**
         * Plot id per block: -1 free, a lot index below MINI_BASE, or MINI_BASE plus an alley-plot
         * index.
         */
        int[] owner;
        final long seed;
        final boolean ncity;
        final boolean plaza;
        final double pcx, pcz;
        /**
         * Set only at the end of raster, so a second call returns at once and readers reached
         * through net() see finished grids.
         */
        boolean rasterised;
        /**
         * Centre that the ring boulevard and the street-start rejection use; it is the plaza
         * centre when there is a plaza, otherwise 224,224.
         */
        double cx, cz;
        /**
         * Still in use after the constructor, because raster draws from it when thinning 7-block
         * plots; the plot layout therefore depends on every draw the constructor made first.
         */
        Random rnd;
        /**
         * Lot anchors {bx, bz} in placement order; a lot's id is its index here.
         */
        final List<int[]> lots = new ArrayList<>();
        /**
         * Alley plots {bx, bz, side}; plot k has owner id MINI_BASE + k.
         */
        final List<int[]> minis = new ArrayList<>();
        /**
         * Anchors packed as bx in the high 32 bits and bz in the low 32, the key format used
         * across the file.
         */
        final Set<Long> lotKeys = new HashSet<>();
        /**
         * Anchor of the lot chosen for the spire; it stays -1 when raster finds no lot.
         */
        int spireI = -1;
        int spireJ = -1;
        /**
         * Terminal positions, filled lazily by travelPoints; travelKeys holds the same points
         * packed as keys for terminal().
         */
        volatile int[][] travel;
        Set<Long> travelKeys;

        /**
         * Every road gets a fresh id from the road counter, and all its pieces share that id, so
         * query counts overlapping pieces of one road once. The rnd draws happen in a fixed order,
         * and adding or moving a draw reshapes the city of every seed.
         */
        @SuppressWarnings("unchecked")
        Net(long seed) {
            this.seed = seed;
            ncity = nc(seed);
            plaza = hasPlaza(seed);
            pcx = plazaX(seed);
            pcz = plazaZ(seed);
            grid = new List[gridSize * gridSize];
            rnd = new Random(seed ^ 0x5EEDC17FL);
            int road = 0;
            // wavy avenues along both axes
            for (int axis = 0; axis < 2; axis++) {
                // Avenue cross positions start between 26 and 45 and step by 96 to 143 while they
                // stay below 418, which gives about three or four avenues per axis.
                for (double u = 26 + rnd.nextInt(20); u < SIZE - 30; u += 96 + rnd.nextInt(48)) {
                    // About one avenue in three gets half width 6, which enables the lane dividers
                    // in street; the others get 4.5.
                    double hw = rnd.nextInt(3) == 0 ? 6.0 : 4.5;
                    // Two sine waves, with amplitudes 6..19 and 2..6 and periods 140..299 and
                    // 50..89, make each avenue wander around its cross position.
                    polyline(axis, u, 6 + rnd.nextInt(14), rnd.nextDouble() * 6.28,
                            140 + rnd.nextInt(160), 2 + rnd.nextInt(5), 50 + rnd.nextInt(40), hw, road++);
                }
            }
            // Without a plaza the ring and the street rejection centre on the middle of the area.
            cx = plaza ? pcx : 224;
            cz = plaza ? pcz : 224;
            // ring boulevard around the centre
            double ringR = 92 + rnd.nextInt(18);
            double ringLen = 0;
            int ringSegs = 72;
            // The ring is built only when the tile has a plaza or is not a city tile. Its 72
            // chords advance one shared offset, so arc length runs continuously around the loop.
            for (int s = 0; s < ringSegs && (plaza || !ncity); s++) {
                double al = 2 * Math.PI * s / ringSegs, be = 2 * Math.PI * (s + 1) / ringSegs;
                // The radius swings by ±8% with three lobes per turn; with ringR 100, for example,
                // it varies from 92 to 108.
                double r1 = ringR * (1 + 0.08 * Math.sin(al * 3 + 1));
                double r2 = ringR * (1 + 0.08 * Math.sin(be * 3 + 1));
                ringLen = add(cx + Math.cos(al) * r1, cz + Math.sin(al) * r1,
                        cx + Math.cos(be) * r2, cz + Math.sin(be) * r2, 5.0, road, ringLen);
            }
            // The whole ring gets one id, even when no ring pieces were added.
            road++;
            // corner-to-corner diagonal with a sine wiggle
            boolean flip = rnd.nextBoolean();
            // Runs corner to corner 10 blocks in from the border, from (10,10) to (438,438) or,
            // when flipped, from (10,438) to (438,10).
            double x1 = 10, z1 = flip ? SIZE - 10 : 10, x2 = SIZE - 10, z2 = flip ? 10 : SIZE - 10;
            double dLen = 0;
            for (int s = 0; s < 40; s++) {
                double t1 = s / 40.0, t2 = (s + 1) / 40.0;
                // One full sine period along the diagonal pushes it up to 18 blocks to either side
                // of the straight line.
                double wiggle1 = Math.sin(t1 * Math.PI * 2) * 18, wiggle2 = Math.sin(t2 * Math.PI * 2) * 18;
                // Unit normal of the straight diagonal; every wiggle offset is applied along it.
                double px = z2 - z1, pz = -(x2 - x1), pl = Math.hypot(px, pz);
                px /= pl;
                pz /= pl;
                dLen = add(x1 + (x2 - x1) * t1 + px * wiggle1, z1 + (z2 - z1) * t1 + pz * wiggle1,
                        x1 + (x2 - x1) * t2 + px * wiggle2, z1 + (z2 - z1) * t2 + pz * wiggle2, 6.5, road, dLen);
            }
            road++;
            // short wandering streets, started outside the ring
            for (int k = 0; k < 7; k++) {
                // Candidate start is kept at least 30 blocks from the border.
                double sx = 30 + rnd.nextDouble() * (SIZE - 60), sz = 30 + rnd.nextDouble() * (SIZE - 60);
                // Starts closer than ringR + 30 to the centre are redrawn. k-- repeats the
                // iteration, so exactly seven streets are made, and each retry consumes more rnd
                // draws.
                if (Math.hypot(sx - cx, sz - cz) < ringR + 30) {
                    k--;
                    continue;
                }
                // The street heads roughly along x or z, tilted by up to ±0.35 radians.
                double ang = (rnd.nextBoolean() ? 0 : Math.PI / 2) + (rnd.nextDouble() - 0.5) * 0.7;
                // The number of 8-block steps is reach / 8 truncated; reach 60, for example, gives
                // 7 steps, about 56 blocks of street.
                double reach = 40 + rnd.nextInt(50), streetLen = 0;
                double x = sx, z = sz;
                for (int step = 0; step < (int) (reach / 8); step++) {
                    // A small random turn per step, at most ±0.125 radians, makes the street
                    // wander.
                    ang += (rnd.nextDouble() - 0.5) * 0.25;
                    double nx = x + Math.cos(ang) * 8, nz = z + Math.sin(ang) * 8;
                    streetLen = add(x, z, nx, nz, 3.0, road, streetLen);
                    x = nx;
                    z = nz;
                }
                // Each wandering street gets its own id.
                road++;
            }
            // border roads along the tile edges
            if (ncity) {
                // City tiles get 6-wide roads on all four edges, reaching 8 blocks past the
                // corners, so roads meet where tiles join.
                add(0, -8, 0, SIZE + 8, 6, road++, 0);
                add(SIZE, -8, SIZE, SIZE + 8, 6, road++, 0);
                add(-8, 0, SIZE + 8, 0, 6, road++, 0);
                add(-8, SIZE, SIZE + 8, SIZE, 6, road++, 0);
            }
        }

        /**
         * Synchronized on the Net, so two threads never build the grids twice; the early return
         * keeps every later call cheap.
         */
        synchronized void raster() {
            if (rasterised) {
                return;
            }
            edge = new float[SIZE * SIZE];
            along = new float[SIZE * SIZE];
            cover = new byte[SIZE * SIZE];
            owner = new int[SIZE * SIZE];
            for (int x = 0; x < SIZE; x++) {
                for (int z = 0; z < SIZE; z++) {
                    // Sampling at the block centre (x + 0.5) keeps a one-block road symmetric
                    // about its centreline.
                    double[] q = query(x + 0.5, z + 0.5);
                    int i = x * SIZE + z;
                    edge[i] = (float) (q[0] - q[1]);
                    along[i] = (float) q[2];
                    // Coverage above 4 is clamped so it fits in a byte; street and lamp only ask
                    // whether it is at least 1 or 2.
                    cover[i] = (byte) Math.min(4, q[3]);
                    // All ground starts free; the lot and plot passes below stamp their ids over
                    // it.
                    owner[i] = -1;
                }
            }
            // summed-area table of "lot block must avoid this ground"
            int[] sat = new int[(SIZE + 1) * (SIZE + 1)];
            // The table holds one extra row and column of zeros, so sat[(x+1)*(SIZE+1)+z+1] counts
            // blocked cells in [0,x]×[0,z].
            for (int x = 0; x < SIZE; x++) {
                for (int z = 0; z < SIZE; z++) {
                    // Ground is blocked when it lies on a road, curb or sidewalk (edge at most 4),
                    // inside the plaza square widened by SIDEWALK, or, on city tiles, outside a
                    // city district.
                    int blocked = edge[x * SIZE + z] <= 4
                            || plaza && Math.abs(x + 0.5 - pcx) < PLAZA + SIDEWALK
                            && Math.abs(z + 0.5 - pcz) < PLAZA + SIDEWALK
                            || ncity && !NcMap.city(district(seed, x, z)) ? 1 : 0;
                    // Standard summed-area recurrence: this cell plus the sums above and to the
                    // left, minus the overlap counted twice.
                    sat[(x + 1) * (SIZE + 1) + z + 1] = blocked + sat[x * (SIZE + 1) + z + 1]
                            + sat[(x + 1) * (SIZE + 1) + z] - sat[x * (SIZE + 1) + z];
                }
            }
            // Anchors step by 2 from 3, and the condition bx + FOOT < SIZE - 3 stops them at 415,
            // which keeps every lot at least 3 blocks inside the border. The scan is greedy, so
            // earlier anchors win.
            for (int bz = 3; bz + FOOT < SIZE - 3; bz += 2) {
                for (int bx = 3; bx + FOOT < SIZE - 3; bx += 2) {
                    // footprint must be clear and must not touch a lot at its corners or side midpoints
                    if (rectSum(sat, bx, bz, FOOT, FOOT) != 0
                            || owned(bx - 1, bz - 1) || owned(bx + FOOT, bz - 1)
                            || owned(bx - 1, bz + FOOT) || owned(bx + FOOT, bz + FOOT)
                            || owned(bx + 14, bz - 1) || owned(bx - 1, bz + 14)) {
                        continue;
                    }
                    // The id is taken before the add, so it equals the new lot's index in lots.
                    int id = lots.size();
                    lots.add(new int[]{bx, bz});
                    lotKeys.add(((long) bx << 32) | (bz & 0xffffffffL));
                    // Stamping the footprint lets later anchors' owned() probes see this lot.
                    for (int x = bx; x < bx + FOOT; x++) {
                        for (int z = bz; z < bz + FOOT; z++) {
                            owner[x * SIZE + z] = id;
                        }
                    }
                }
            }
            // Plot sizes are tried largest first, so 16-block plots claim the space before 11 and
            // 7 fill the gaps left around them.
            for (int side : new int[]{16, 11, 7}) {
                for (int bz = 3; bz + side < SIZE - 3; bz += 2) {
                    for (int bx = 3; bx + side < SIZE - 3; bx += 2) {
                        // Both tests run on the footprint grown by one block, so a plot keeps at
                        // least a one-block gap from roads, lots and every earlier plot.
                        if (rectSum(sat, bx - 1, bz - 1, side + 2, side + 2) != 0
                                || !freeAll(bx - 1, bz - 1, side + 2, side + 2)) {
                            continue;
                        }
                        if (side == 7 && rnd.nextInt(3) == 0) {
                            continue; // skip about a third of the smallest plots
                        }
                        // Plot ids are offset by MINI_BASE so they can never collide with lot
                        // indices in owner.
                        int id = MINI_BASE + minis.size();
                        minis.add(new int[]{bx, bz, side});
                        for (int x = bx; x < bx + side; x++) {
                            for (int z = bz; z < bz + side; z++) {
                                owner[x * SIZE + z] = id;
                            }
                        }
                    }
                }
            }
            // spire goes on the lot nearest the city centre
            double best = 1e9;
            // Strict < keeps the first lot of the list on equal distances.
            for (int[] l : lots) {
                double d = Math.hypot(l[0] + FOOT / 2.0 - cx, l[1] + FOOT / 2.0 - cz);
                if (d < best) {
                    best = d;
                    spireI = l[0];
                    spireJ = l[1];
                }
            }
            // each megamall takes the city lot nearest its mapped position in this tile
            if (ncity) {
                // Only megamalls whose mapped position falls inside this tile are placed here;
                // megaLot repeats the same mapping to find the tile.
                for (int m = 0; m < MEGA_PX.length; m++) {
                    // Map pixels are scaled by 8960/1200 in x and 8960/1160 in z to mosaic blocks;
                    // {165,182}, for example, becomes about (1232,1405), which is tile column 2
                    // and row 3.
                    int gx = (int) (MEGA_PX[m][0] * (8960 / 1200.0)), gz = (int) (MEGA_PX[m][1] * (8960 / 1160.0));
                    // The tile index is column plus row times NcMap.COLS, the same layout tile(),
                    // gx() and gz() use.
                    if (gx / SIZE + gz / SIZE * NcMap.COLS != tile(seed)) {
                        continue;
                    }
                    // Converts to tile-local blocks, so the example becomes about (336,61).
                    gx %= SIZE;
                    gz %= SIZE;
                    int[] pick = null;
                    double pd = 1e9;
                    for (int[] l : lots) {
                        // The candidate lot's centre must lie in a city district.
                        if (!NcMap.city(district(seed, l[0] + FOOT / 2, l[1] + FOOT / 2))) {
                            continue;
                        }
                        double ld = Math.hypot(l[0] + FOOT / 2.0 - gx, l[1] + FOOT / 2.0 - gz);
                        if (ld < pd) {
                            pd = ld;
                            pick = l;
                        }
                    }
                    // A tile with no city lot gets no megamall; megaNum then returns 0 and megaLot
                    // returns null.
                    if (pick != null) {
                        megas.put(((long) pick[0] << 32) | (pick[1] & 0xffffffffL), m + 1);
                    }
                }
            }
            // Set last, so callers arriving after the early return see every grid and list filled.
            rasterised = true;
        }

        /**
         * Packed lot key mapped to megamall number 1..5; raster fills it.
         */
        final Map<Long, Integer> megas = new HashMap<>();
        Map<Long, Integer> shops; // lotKey → shop kind (see SHOP_*)

        /**
         * True only for in-range cells owned by a full lot; alley plots and free ground give
         * false, as do coordinates off the area.
         */
        boolean owned(int x, int z) {
            return x >= 0 && z >= 0 && x < SIZE && z < SIZE
                    && owner[x * SIZE + z] >= 0 && owner[x * SIZE + z] < MINI_BASE;
        }

        /**
         * Sum of blocked cells in [x, x+w) × [z, z+h), clipped to the area, so a rectangle hanging
         * over the border only counts its inside. For a lot this is rectSum(sat, bx, bz, 28, 28),
         * and 0 means fully clear.
         */
        static int rectSum(int[] sat, int x, int z, int w, int h) {
            int x2 = Math.min(SIZE, x + w), z2 = Math.min(SIZE, z + h);
            int x1 = Math.max(0, x), z1 = Math.max(0, z);
            int stride = SIZE + 1;
            return sat[x2 * stride + z2] - sat[x1 * stride + z2]
                    - sat[x2 * stride + z1] + sat[x1 * stride + z1];
        }

        /**
         * Requires every cell still at -1; callers must pass a rectangle inside the area, since
         * there is no bounds check here.
         */
        boolean freeAll(int x, int z, int w, int h) {
            for (int xx = x; xx < x + w; xx++) {
                for (int zz = z; zz < z + h; zz++) {
                    if (owner[xx * SIZE + zz] != -1) {
                        return false;
                    }
                }
            }
            return true;
        }

        /**
         * Samples the wavy centreline every 8 blocks from -10 to 458 and joins consecutive samples
         * into segments with one chained offset. For axis 0 the road runs along z at x ≈ cross,
         * and for axis 1 it runs along x at z ≈ cross.
         */
        void polyline(int axis, double cross, double amp1, double ph1, double p1, double amp2, double p2,
                      double hw, int road) {
            double prevM = -1, prevC = -1, len = 0;
            for (double m = -10; m <= SIZE + 10; m += 8) {
                double c = cross + amp1 * Math.sin(m / p1 * 2 * Math.PI + ph1)
                        + amp2 * Math.sin(m / p2 * 2 * Math.PI + ph1 * 2);
                // The first sample only seeds prevM and prevC; segments start from the second one.
                if (m > -10) {
                    len = axis == 0 ? add(prevC, prevM, c, m, hw, road, len)
                            : add(prevM, prevC, m, c, hw, road, len);
                }
                prevM = m;
                prevC = c;
            }
        }

        /**
         * Records one segment with offset off and returns off plus its length, which callers chain
         * into the next piece.
         */
        double add(double x1, double z1, double x2, double z2, double hw, int road, double off) {
            double len = Math.hypot(x2 - x1, z2 - z1);
            // Measured from the plaza centre, which plazaX and plazaZ give even on tiles without a
            // plaza; the plaza flag below decides whether it matters.
            double mx = (x1 + x2) / 2 - pcx, mz = (z1 + z2) / 2 - pcz;
            // A piece is dropped when its midpoint lies within the plaza square grown by the half
            // width. The returned offset still grows, so dashes and lamps keep their rhythm on
            // both sides of the plaza.
            if (plaza && Math.abs(mx) < PLAZA + hw && Math.abs(mz) < PLAZA + hw) {
                // segments inside the plaza are dropped but still advance the offset
                return off + len;
            }
            Seg s = new Seg(x1, z1, x2, z2, hw, road, len, off);
            segs.add(s);
            // Cells are filled out to half width plus sidewalk plus 1.5. A point near enough to
            // have a road, curb or sidewalk from this segment then finds it in its own cell, and
            // query only reads that one cell.
            double reach = hw + SIDEWALK + 1.5;
            int i0 = (int) Math.floor((Math.min(x1, x2) - reach) / cellSize);
            int i1 = (int) Math.floor((Math.max(x1, x2) + reach) / cellSize);
            int j0 = (int) Math.floor((Math.min(z1, z2) - reach) / cellSize);
            int j1 = (int) Math.floor((Math.max(z1, z2) + reach) / cellSize);
            // Clamping to the grid allows roads that start or end off the area, such as border
            // roads and avenue ends.
            for (int i = Math.max(0, i0); i <= Math.min(gridSize - 1, i1); i++) {
                for (int j = Math.max(0, j0); j <= Math.min(gridSize - 1, j1); j++) {
                    List<Seg> c = grid[i * gridSize + j];
                    if (c == null) {
                        grid[i * gridSize + j] = c = new ArrayList<>(4);
                    }
                    c.add(s);
                }
            }
            return off + len;
        }

        /** True when no cell of the footprint is within street reach. */
        boolean clear(int bx, int bz, int side, double reach) {
            // Samples every third block of the footprint, including x = 0 and z = 0.
            for (int x = 0; x <= side; x += 3) {
                for (int z = 0; z <= side; z += 3) {
                    double[] q = query(bx + Math.min(x, side), bz + Math.min(z, side));
                    // Fails once any sample lies within sidewalk plus reach of a road's surface.
                    if (q[0] <= q[1] + SIDEWALK + reach) {
                        return false;
                    }
                }
            }
            return true;
        }

        /** [distance to nearest centreline, its half width, along, coverage] */
        double[] query(double x, double z) {
            // Only the cell containing the point is read; add's padding is what makes that enough.
            int i = (int) Math.floor(x / cellSize), j = (int) Math.floor(z / cellSize);
            // With no segment in the cell, the result is distance 1e9 and half width 0, which
            // raster turns into a huge edge value, meaning open ground.
            double best = 1e9, bestW = 0, bestAlong = 0;
            int cover = 0;
            if (i >= 0 && j >= 0 && i < gridSize && j < gridSize && grid[i * gridSize + j] != null) {
                // coverage counts distinct roads per point
                int[] seen = new int[8];
                // At most 8 distinct roads are counted per point, because the seen array is fixed
                // at 8.
                int nSeen = 0;
                for (Seg s : grid[i * gridSize + j]) {
                    double dx = s.bx - s.ax, dz = s.bz - s.az, len2 = dx * dx + dz * dz;
                    // Projection parameter along the segment, clamped to [0,1] so ends behave like
                    // round caps; a zero-length piece uses its start point.
                    double t = len2 < 1e-9 ? 0 : Math.max(0, Math.min(1, ((x - s.ax) * dx + (z - s.az) * dz) / len2));
                    double d = Math.hypot(x - (s.ax + dx * t), z - (s.az + dz * t));
                    // A piece adds to coverage only when the point lies on its surface, and pieces
                    // of a road already seen add nothing.
                    if (d <= s.hw) {
                        boolean dup = false;
                        for (int k = 0; k < nSeen; k++) {
                            if (seen[k] == s.road) {
                                dup = true;
                            }
                        }
                        if (!dup && nSeen < seen.length) {
                            seen[nSeen++] = s.road;
                            cover++;
                        }
                    }
                    // Nearest is judged by distance minus half width, that is by surface edge, so
                    // a point 5 from a 6-wide road (gap -1) picks it over a point 2 from a 3-wide
                    // street (gap -1 ties, first kept).
                    if (d - s.hw < best - bestW) {
                        best = d;
                        bestW = s.hw;
                        // Arc length of the foot point: the piece's offset plus the fraction along
                        // it times its length.
                        bestAlong = s.off + t * s.len;
                    }
                }
            }
            return new double[]{best, bestW, bestAlong, cover};
        }
    }

    /**
     * The strict < PLAZA bounds give a square 68 blocks wide around the plaza centre.
     */
    static boolean inPlaza(long seed, int x, int z) {
        return hasPlaza(seed) && Math.abs(x + 0.5 - plazaX(seed)) < PLAZA
                && Math.abs(z + 0.5 - plazaZ(seed)) < PLAZA;
    }

    public static boolean hasPlaza(long seed) {
        // non-city seeds always have a plaza; in the city mosaic only tile 34 does
        return !nc(seed) || tile(seed) == NcMap.TOWER_TILE;
    }

    /**
     * City tiles subtract the tile's mosaic origin from NcMap's tower position, so the plaza may
     * land outside this tile. Other seeds use the area centre.
     */
    public static double plazaX(long seed) {
        return nc(seed) ? NcMap.TOWER_GX - SIZE * (tile(seed) % NcMap.COLS) : 224.0;
    }

    public static double plazaZ(long seed) {
        return nc(seed) ? NcMap.TOWER_GZ - SIZE * (tile(seed) / NcMap.COLS) : 224.0;
    }

    /**
     * Rasterised nets by seed; net() keeps this map at nine entries at most.
     */
    private static final java.util.Map<Long, Net> NETS = new java.util.HashMap<>();
    /**
     * Nets built by light() that may not be rasterised, cleared all at once after 96 entries;
     * net() promotes a net from here instead of rebuilding it.
     */
    private static final java.util.Map<Long, Net> LIGHT = new java.util.HashMap<>();

    static synchronized Net net(long seed) {
        Net n = NETS.get(seed);
        if (n == null) {
            // Removes whichever key the HashMap iterates first, so the evicted seed is arbitrary
            // rather than the oldest.
            if (NETS.size() > 8) {
                NETS.remove(NETS.keySet().iterator().next());
            }
            // Reuses a net light() already built, which keeps segments and any travel data
            // computed on it.
            n = LIGHT.containsKey(seed) ? LIGHT.get(seed) : new Net(seed);
            NETS.put(seed, n);
        }
        // Runs on every call; after the first run raster returns at once.
        n.raster();
        return n;
    }

    /** Net without rasterisation; reuses a rasterised one when it is cached. */
    static synchronized Net light(long seed) {
        // A cached rasterised net holds the same segments, so it is returned as is.
        Net n = NETS.get(seed);
        if (n != null) {
            return n;
        }
        n = LIGHT.get(seed);
        if (n == null) {
            // The whole map is dropped rather than one entry; nets still held in NETS survive.
            if (LIGHT.size() > 96) {
                LIGHT.clear();
            }
            LIGHT.put(seed, n = new Net(seed));
        }
        return n;
    }

    /** Lot owning (x,z): {bx, bz, x - bx + 8, z - bz + 8} or null. */
    static int[] lotAt(long seed, int x, int z) {
        // Off-area coordinates return null before any net is built.
        if (x < 0 || z < 0 || x >= SIZE || z >= SIZE) {
            return null;
        }
        Net net = net(seed);
        int id = net.owner[x * SIZE + z];
        // Free ground and alley-plot ids both give null; miniAt handles plot ids.
        if (id < 0 || id >= MINI_BASE) {
            return null;
        }
        int[] l = net.lots.get(id);
        // The last two values are the offset inside the lot plus 8; with a lot at (100,40), block
        // (103,40) gives {100, 40, 11, 8}.
        return new int[]{l[0], l[1], x - l[0] + 8, z - l[1] + 8};
    }

    /** Megamall positions on the 1200×1160 map grid. */
    public static final int[][] MEGA_PX = {
        {165, 182}, {242, 186}, {176, 302}, {246, 304}, {156, 394}  // megamalls 1..5
    };

    /**
     * Shop kinds stored in the shops map; 0 means no shop.
     */
    public static final int SHOP_CLINIC = 1, SHOP_GUNS = 2, SHOP_DEN = 3;
    /**
     * District ids as NcMap.district returns them; lotDistrict clamps into this 0..5 range.
     */
    public static final int D_WATSON = 0;
    public static final int D_WESTBROOK = 1;
    public static final int D_CENTER = 2;
    public static final int D_HEYWOOD = 3;
    public static final int D_PACIFICA = 4;
    public static final int D_SANTO = 5;

    /** lotKey → shop kind, at most three per tile. */
    public static synchronized Map<Long, Integer> shops(long seed) {
        // Goes through net() so lots and megas exist before selection.
        Net n = net(seed);
        // The result is computed once per net and then shared, so callers must not change the
        // returned map.
        if (n.shops != null) {
            return n.shops;
        }
        // A LinkedHashMap keeps the order of selection.
        Map<Long, Integer> out = new LinkedHashMap<>();
        // Non-city seeds always get an empty map.
        if (nc(seed)) {
            List<int[]> cl = new ArrayList<>();
            List<int[]> gun = new ArrayList<>();
            for (int[] l : n.lots) {
                // Skips lots whose centre is outside a city district and lots taken by a megamall.
                if (!NcMap.city(district(seed, l[0] + 14, l[1] + 14)) || megaNum(seed, l[0], l[1]) > 0) {
                    continue;
                }
                // Type 3 lots become clinic candidates and type 2 lots gun candidates; other types
                // are ignored.
                int t = lotType(seed, l[0], l[1]);
                if (t == 3) {
                    cl.add(l);
                } else if (t == 2) {
                    gun.add(l);
                }
            }
            // Sorting by a seeded hash gives a shuffled but repeatable order per seed.
            Comparator<int[]> byHash = Comparator
                    .comparingInt(l -> CityLayout.r(seed, l[0], l[1], 83, 100000));
            cl.sort(byHash);
            gun.sort(byHash);
            // Clinic candidates come before gun candidates, so gun lots are reached only when
            // fewer than three clinics exist.
            List<int[]> all = new ArrayList<>(cl);
            all.addAll(gun);
            int shops = Math.min(3, all.size());
            for (int s = 0; s < shops; s++) {
                // The kind follows position in the list, 1, 2, then 3, not the list the lot came
                // from.
                out.put(((long) all.get(s)[0] << 32) | (all.get(s)[1] & 0xffffffffL), s % 3 + 1);
            }
        }
        n.shops = out;
        return out;
    }

    /**
     * Expects a lot anchor; any other position returns 0.
     */
    public static int shopKind(long seed, int x, int z) {
        if (!nc(seed)) {
            return 0;
        }
        Integer k = shops(seed).get(((long) x << 32) | (z & 0xffffffffL));
        return k == null ? 0 : k;
    }

    /** Mega number at lot (bx,bz), 0 = none (assigned in raster). */
    static int megaNum(long seed, int bx, int bz) {
        // Non-city seeds never have megamalls, and no net is built for them here.
        if (!nc(seed)) {
            return 0;
        }
        // Builds or fetches the rasterised net, because megas is filled in raster.
        Integer m = net(seed).megas.get(((long) bx << 32) | (bz & 0xffffffffL));
        return m == null ? 0 : m;
    }

    /** Lot of Megamall {@code m} (1..5): {tile, bx, bz} or null. */
    public static int[] megaLot(long seed, int m) {
        // Uses the same scaling as raster, so the tile computed here is the one whose raster
        // placed megamall m.
        int gx = (int) (MEGA_PX[m - 1][0] * (8960 / 1200.0)), gz = (int) (MEGA_PX[m - 1][1] * (8960 / 1160.0));
        int tIdx = (gx / SIZE) + (gz / SIZE) * NcMap.COLS;
        // Builds the rasterised net of that tile from its fragment seed, whichever tile seed was
        // passed.
        for (Map.Entry<Long, Integer> e : net(ncSeed(seed, tIdx)).megas.entrySet()) {
            if (e.getValue() == m) {
                // The key splits back into bx from the high 32 bits and bz from the low 32.
                return new int[]{tIdx, (int) (e.getKey() >> 32), e.getKey().intValue()};
            }
        }
        return null;
    }

    /** Lot anchors (bx, bz) of this area. */
    static List<int[]> lots(long seed) {
        // Returns the net's own list, so callers that change it change the cached layout.
        return net(seed).lots;
    }

    /** Is (bx, bz) a lot anchor of this area? */
    static boolean hasLot(long seed, int bx, int bz) {
        return net(seed).lotKeys.contains(((long) bx << 32) | (bz & 0xffffffffL));
    }

    /** Anchor position of a prop slot inside a lot. */
    static int[] lotPos(long seed, int bx, int bz, int lx, int lz) {
        // The slot offset plus a 2-block inset from the lot anchor; the seed plays no part.
        return new int[]{bx + 2 + lx, bz + 2 + lz};
    }

    /** Scaled distance of a lot centre from the heart. */
    static double rad(long seed, int bx, int bz) {
        // Uses the lot centre, 14 blocks in from the anchor.
        double cxw = bx + FOOT / 2.0, czw = bz + FOOT / 2.0;
        if (nc(seed)) {
            // City tiles measure in mosaic blocks from the tower and divide by 600.
            return Math.hypot(gx(seed, (int) cxw) - NcMap.TOWER_GX, gz(seed, (int) czw) - NcMap.TOWER_GZ) / 600.0;
        }
        // Other seeds measure from the area centre and divide by 224; a lot at (196,196), for
        // example, has centre (210,210) and rad ≈ 19.8 / 224 ≈ 0.088.
        return Math.hypot(cxw - 224, czw - 224) / 224.0;
    }

    /** Is this lot downtown? */
    static boolean cdown(long seed, int bx, int bz) {
        // Only real lot anchors can be downtown.
        if (!hasLot(seed, bx, bz)) {
            return false;
        }
        if (nc(seed)) {
            return lotDistrict(seed, bx, bz) == D_CENTER;
        }
        // Seeded jitter moves the downtown radius a little per lot, so its edge looks ragged
        // instead of circular.
        double j = (CityLayout.r(seed, bx, bz, 61, 100) - 50) / 1000.0;
        return rad(seed, bx, bz) < 0.36 + j;
    }

    /** Lot type (0..4, 6 for a megamall). */
    static int lotType(long seed, int bx, int bz) {
        // Builds the rasterised net first, because megaNum and cdown read megas and lotKeys.
        net(seed); // ensures the net is rasterised
        if (nc(seed)) {
            int m = megaNum(seed, bx, bz);
            if (m > 0) {
                return 6;
            }
            return ncType(seed, bx, bz);
        }
        // rr is a seeded roll per lot; the thresholds below turn it into a type, with more distant
        // lots favouring types 2, 4 and then 1.
        int rr = CityLayout.r(seed, bx, bz, 62, 100);
        double rad = rad(seed, bx, bz);
        // downtown lots are type 3 or 0 only
        if (cdown(seed, bx, bz)) {
            // Downtown lots take type 3 when rr < 6 and type 0 otherwise.
            return rr < 6 ? 3 : 0;
        }
        if (rr < 6) {
            return 3;
        }
        // With rr = 10 and rad 0.4, for example, rr is not below 6 but is below 12 with rad above
        // 0.30, so the lot gets type 2.
        if (rr < 12 && rad > 0.30) {
            return 2;
        }
        if (rr < 17 && rad > 0.62) {
            return 4;
        }
        // Lots with rad below 0.65 become type 1 when rr < 38, farther lots when rr < 62; all
        // others get 0.
        return rr < (rad < 0.65 ? 38 : 62) ? 1 : 0;
    }

    /** Building height of lot (bx,bz). */
    static int height(long seed, int bx, int bz) {
        int kind = lotType(seed, bx, bz);
        // Megamalls have a fixed height on every seed.
        if (kind == 6) {
            return 120;
        }
        // City tiles take district-based heights from ncHeight.
        if (nc(seed)) {
            return ncHeight(seed, bx, bz, kind);
        }
        double rad = rad(seed, bx, bz);
        int rr = CityLayout.r(seed, bx, bz, 4, 8);
        if (kind == 5) {
            return 150;
        }
        if (kind == 0 && cdown(seed, bx, bz)) {
            // Near the core the height is 100 + 10 × min(5, rr), so rr = 3 gives 130; the rest of
            // downtown gets 55 + 8 × rr.
            return rad < 0.18 ? 100 + 10 * Math.min(5, rr) : 55 + 8 * rr;
        }
        if (kind == 0) {
            // Outside downtown, type 0 lots are taller within rad 0.62 than beyond it.
            return rad < 0.62 ? 35 + 5 * rr : 20 + 4 * rr;
        }
        if (kind == 1) {
            // Type 1 uses its own roll with salt 5.
            return 15 + 5 * CityLayout.r(seed, bx, bz, 5, 3);
        }
        if (kind == 4) {
            return 11;
        }
        return 0;
    }

    // ── NIGHT CITY mosaic ─────────────────────────────────────────────────

    public static final String[] D_NAME = NcMap.NAME;

    /** Per-district danger. */
    public static final int[] D_DANGER = NcMap.DANGER;

    /** City seeds carry tag byte 0x4F in their top byte. */
    public static boolean nc(long seed) {
        // Compares the whole top byte, so only that byte marks a city tile.
        return (seed >>> 56) == 0x4FL;
    }

    /** Fragment seed of tile {@code t} of the megacity {@code seed}. */
    public static long ncSeed(long seed, int t) {
        // Keeps the low 48 bits of the megacity seed, sets the tag byte, stores t in bits 48..55
        // and forces bit 0 on, so tile() on the result gives back t (for t below 256) and nc() is
        // true.
        return (seed & 0xFFFFFFFFFFFFL) | 0x4F00000000000000L | (long) t << 48 | 1L;
    }

    /**
     * Reads bits 48..55, the field ncSeed writes.
     */
    public static int tile(long seed) {
        return (int) ((seed >>> 48) & 0xFF);
    }

    /** Global mosaic x/z of a tile-local block (8 tiles of 448 per row). */
    public static int gx(long seed, int x) {
        // Tile column is tile % COLS, so the x origin is SIZE times the column.
        return SIZE * (tile(seed) % NcMap.COLS) + x;
    }

    /**
     * Tile row is tile / COLS, so the z origin is SIZE times the row.
     */
    public static int gz(long seed, int z) {
        return SIZE * (tile(seed) / NcMap.COLS) + z;
    }

    /** District id of a tile-local block (−1 = outside Night City). */
    public static int district(long seed, int x, int z) {
        return nc(seed) ? NcMap.district(gx(seed, x), gz(seed, z)) : -1;
    }

    /** District of a lot, clamped to 0..5. */
    static int lotDistrict(long seed, int bx, int bz) {
        // Samples the lot centre, and the clamp maps -1 (outside the city) to 0, which is
        // D_WATSON.
        return Math.max(0, Math.min(5, district(seed, bx + 14, bz + 14)));
    }

    /**
     * One row of palette choices per district index 0..5, in the order of the D_ constants.
     */
    static final int[][] D_PAL = {{3, 4, 0, 7}, {2, 0, 5, 4}, {1, 5, 0, 2}, {6, 5, 3, 1}, {8, 2, 4, 6}, {7, 1, 3, 0}};

    /** Palette index of a lot, picked from its district's choices. */
    static int palette(long seed, int bx, int bz) {
        int[] pal = D_PAL[lotDistrict(seed, bx, bz)];
        // Salt 8 picks an entry from the row with equal weight for each.
        return pal[CityLayout.r(seed, bx, bz, 8, pal.length)];
    }

    /** Travel terminal positions beside the wide roads. */
    public static int[][] travelPoints(long seed) {
        // Only segments and query are needed, so the net does not have to be rasterised.
        Net net = light(seed);
        // Cached on the net, so the scan runs once per net.
        if (net.travel != null) {
            return net.travel;
        }
        List<int[]> pts = new ArrayList<>();
        Set<Long> keys = new java.util.HashSet<>();
        for (Seg s : net.segs) {
            // Half width below 4.5 skips the wandering streets; avenues, the ring, the diagonal
            // and the border roads qualify.
            if (s.hw() < 4.5) {
                continue; // terminals stand on the big avenues
            }
            // Unit direction of the piece; len is never zero here because pieces come from
            // distinct sample points.
            double ux = (s.bx() - s.ax()) / s.len(), uz = (s.bz() - s.az()) / s.len();
            // Walks the piece in 2-block steps looking for spots whose whole arc length is 100
            // past a multiple of 200. A piece can yield zero, one or more such spots depending on
            // its offset.
            for (double t = 0; t < s.len(); t += 2) {
                if (Math.floorMod((int) (s.off() + t), 200) != 100) {
                    continue;
                }
                // Steps left of the direction by half width plus SIDEWALK, onto that road's
                // sidewalk band.
                double px = s.ax() + ux * t - uz * (s.hw() + SIDEWALK), pz = s.az() + uz * t + ux * (s.hw() + SIDEWALK);
                int ipx = (int) Math.floor(px), ipz = (int) Math.floor(pz);
                // Rejects spots within 6 of the border, inside the plaza, or outside a city
                // district.
                if (ipx < 6 || ipz < 6 || ipx >= SIZE - 6 || ipz >= SIZE - 6 || inPlaza(seed, ipx, ipz)
                        || !NcMap.city(district(seed, ipx, ipz))) {
                    continue;
                }
                // Re-queries the integer block, since rounding may have moved the spot off the
                // band or nearer to another road.
                double[] q = net.query(ipx + 0.5, ipz + 0.5);
                // Distance from this block to the nearest road's surface.
                double gap = q[0] - q[1];
                // the anchor must stand on the sidewalk of a single road, off the lamp rhythm
                if (q[3] >= 1 || gap <= SIDEWALK - 0.5 || gap > SIDEWALK + 0.5 || Math.floorMod((int) q[2], 14) == 0) {
                    // The spot must not lie on any carriageway, must sit within half a block of
                    // SIDEWALK from the surface, and must avoid arc lengths divisible by 14, where
                    // lamps stand.
                    continue;
                }
                boolean spaced = true;
                for (int[] p : pts) {
                    // A new terminal needs a Manhattan distance of at least 140 from every
                    // terminal already kept, so the earliest segments claim spots first.
                    if (Math.abs(p[0] - ipx) + Math.abs(p[1] - ipz) < 140) {
                        spaced = false;
                    }
                }
                if (spaced) {
                    pts.add(new int[]{ipx, ipz});
                    keys.add(((long) ipx << 32) | ipz);
                }
            }
        }
        // Keys are stored before travel is published, so a caller that sees travel set also finds
        // the keys.
        net.travelKeys = keys;
        return net.travel = pts.toArray(new int[0][]);
    }

    public static boolean terminal(long seed, int x, int z) {
        if (!nc(seed)) {
            return false;
        }
        Net net = light(seed);
        // Fills travelKeys on first use.
        if (net.travel == null) {
            travelPoints(seed);
        }
        return net.travelKeys.contains(((long) x << 32) | z);
    }

    /**
     * Barrel turned to face up, used as a stash on alley-plot roofs and on open ground.
     */
    public static final BlockState STASH =
            Blocks.BARREL.defaultBlockState().setValue(BarrelBlock.FACING, Direction.UP);

    /** Is there a loose stash barrel at (x,z)? Only on free ground beside a plot. */
    static boolean stash(long seed, int x, int z) {
        // The 2-block margin also keeps the neighbour reads below within the grid.
        if (x < 2 || z < 2 || x >= SIZE - 2 || z >= SIZE - 2 || inPlaza(seed, x, z)) {
            return false;
        }
        if (nc(seed) && !NcMap.city(district(seed, x, z))) {
            return false;
        }
        // A seeded roll must hit 0, which keeps stashes sparse.
        if (CityLayout.r(seed, x, z, 131, 260) != 0) {
            return false;
        }
        Net net = net(seed);
        int i = x * SIZE + z;
        // Needs free ground farther than 4.5 from any road surface, that is beyond the sidewalk.
        if (net.owner[i] != -1 || net.edge[i] <= 4.5) {
            return false;
        }
        // Needs a lot or plot directly beside it on one of its four sides; owner >= 0 counts both.
        return net.owner[i - 1] >= 0 || net.owner[i + 1] >= 0 || net.owner[i - SIZE] >= 0
                || net.owner[i + SIZE] >= 0;
    }

    /** Terminal block for part {@code part}. */
    static BlockState terminalAt(int part) {
        BlockState state;
        // Part 0 is the base and part 1 the light; any other part is air.
        switch (part) {
            case 0:
                state = Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState();
                break;
            case 1:
                state = Blocks.SEA_LANTERN.defaultBlockState();
                break;
            default:
                state = CityLayout.AIR;
                break;
        }
        return state;
    }

    /**
     * Colour per district id as 0xRRGGBB; the code reads red from bits 16..23 and blue from bits
     * 0..7.
     */
    static final int[] D_RGB = {16720418, 16746496, 16768256, 2284834, 13387007, 4491519, 13145680, 10127984};

    /**
     * Overview map of the whole mosaic at a quarter of block scale: districts,
     * their borders, tile roads and global roads. ABGR pixels, index x * height + z.
     */
    public static int[] regionPixels(long seed) {
        int w = NcMap.RW, h = NcMap.RH, scale = NcMap.RES;
        // Pixel (x,z) stands for mosaic block (x × scale, z × scale).
        int[] px = new int[w * h];
        for (int x = 0; x < w; x++) {
            for (int z = 0; z < h; z++) {
                int d = NcMap.district(x * scale, z * scale);
                int r, g, b;
                // Cells outside every district get a fixed dark colour.
                if (d < 0) {
                    r = 6;
                    g = 8;
                    b = 22;
                } else {
                    int rgb = D_RGB[d];
                    // City districts are dimmed more (0.16) than other districts (0.22).
                    double k = NcMap.city(d) ? 0.16 : 0.22;
                    // Each channel is scaled by k and lifted by 8, blue by 14; a channel of 200 in
                    // a city district, for example, becomes 200 × 0.16 + 8 = 40.
                    r = (int) ((rgb >> 16 & 0xff) * k + 8.0);
                    g = (int) ((rgb >> 8 & 0xff) * k + 8.0);
                    b = (int) ((rgb & 0xff) * k + 14.0);
                    // A pixel is a border when the pixel to its left or above belongs to another
                    // district; row 0 and column 0 never count.
                    boolean border = x > 0 && z > 0 && (NcMap.district((x - 1) * scale, z * scale) != d
                            || NcMap.district(x * scale, (z - 1) * scale) != d);
                    if (border && NcMap.city(d)) {
                        r = 200;
                        g = 200;
                        b = 230;
                    }
                }
                // Packed with red lowest and blue in bits 16..23, the ABGR order stated above.
                px[x * h + z] = 0xff000000 | b << 16 | g << 8 | r;
            }
        }
        // Checks tile indices 0..79 and skips any that NcMap marks unused.
        for (int t = 0; t < 80; t++) {
            int tx = t % NcMap.COLS, tz = t / NcMap.COLS;
            if (!NcMap.tileUsed(tx, tz, true)) {
                continue;
            }
            // Light nets are enough for segments; this may build many of them, and LIGHT clears
            // itself once it passes 96.
            for (Seg s : light(ncSeed(seed, t)).segs) {
                // Samples each segment every 2 blocks, more often than one pixel per RES blocks.
                for (double a = 0; a <= s.len(); a += 2) {
                    double sx = s.ax() + (s.bx() - s.ax()) * a / s.len();
                    double sz = s.az() + (s.bz() - s.az()) * a / s.len();
                    // Parts of roads that hang past their tile edge are skipped, so each tile only
                    // draws its own.
                    if (sx < 0 || sz < 0 || sx >= SIZE || sz >= SIZE) {
                        continue;
                    }
                    int d = NcMap.district(tx * SIZE + (int) sx, tz * SIZE + (int) sz);
                    if (!NcMap.city(d)) {
                        continue;
                    }
                    int rgb = D_RGB[d];
                    int mx = (tx * SIZE + (int) sx) / scale, mz = (tz * SIZE + (int) sz) / scale;
                    // Roads with half width 6 or more give thick = 1, a 3×3 stamp; narrower ones
                    // stamp one pixel.
                    int thick = s.hw() >= 6.0 ? 1 : 0; // wide roads are drawn three pixels wide
                    for (int dx = -thick; dx <= thick; dx++) {
                        for (int dz = -thick; dz <= thick; dz++) {
                            int ix = mx + dx, iz = mz + dz;
                            if (ix >= 0 && iz >= 0 && ix < w && iz < h) {
                                int r = Math.min(255, (rgb >> 16 & 0xff) / 2 + 60);
                                int g = Math.min(255, (rgb >> 8 & 0xff) / 2 + 60);
                                px[ix * h + iz] = 0xff000000 | Math.min(255, (rgb & 0xff) / 2 + 70) << 16
                                        | g << 8 | r;
                            }
                        }
                    }
                }
            }
        }
        // Global roads arrive as flat x,z lists, and each consecutive pair of points forms one
        // straight run.
        for (int[] road : NcMap.roadsGlobal()) {
            // Stops while k + 3 is still inside the list, so a trailing single coordinate is
            // ignored.
            for (int k = 0; k + 3 < road.length; k += 2) {
                double len = Math.hypot(road[k + 2] - road[k], road[k + 3] - road[k + 1]);
                for (double a = 0; a <= len; a += 2) {
                    int ix = (int) ((road[k] + (road[k + 2] - road[k]) * a / len) / scale);
                    int iz = (int) ((road[k + 1] + (road[k + 3] - road[k + 1]) * a / len) / scale);
                    if (ix >= 0 && iz >= 0 && ix < w && iz < h) {
                        // Global roads are drawn last, over district colours and tile roads.
                        px[ix * h + iz] = 0xFF60A0D0;
                    }
                }
            }
        }
        return px;
    }

    /** Sidewalk spawn in Heywood nearest a fixed point of tile 42, in mosaic coordinates. */
    public static int[] heywoodSpawn(long seed) {
        // Works in tile 42 of this megacity, whatever the seed's own tile.
        long tileSeed = ncSeed(seed, 42);
        // Start point in tile-local blocks.
        int ox = 373, oz = 46;
        // Builds the rasterised net because edge is read directly.
        Net net = net(tileSeed);
        // search square rings outward from the start point
        for (int ring = 0; ring < 160; ring++) {
            // Visits every cell of the (2·ring+1)² square and keeps only its outline; ring 0 is
            // the start point itself, and the search reaches at most 159 blocks out.
            for (int dx = -ring; dx <= ring; dx++) {
                for (int dz = -ring; dz <= ring; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) {
                        continue;
                    }
                    int x = ox + dx, z = oz + dz;
                    // Candidates must lie 4 blocks inside the tile and in Heywood, and must not be
                    // a lot, alley plot, lamp or terminal.
                    if (x < 4 || z < 4 || x >= SIZE - 4 || z >= SIZE - 4 || district(tileSeed, x, z) != D_HEYWOOD
                            || lotAt(tileSeed, x, z) != null || miniAt(tileSeed, x, z) != null
                            || lamp(tileSeed, x, z) || terminal(tileSeed, x, z)) {
                        continue;
                    }
                    double e = net.edge[x * SIZE + z];
                    // Edge between 1.5 and 3.0 lies on the sidewalk, past the curb, which ends at
                    // 1.0.
                    if (e > 1.5 && e <= 3.0) {
                        return new int[]{gx(tileSeed, x), gz(tileSeed, z)};
                    }
                }
            }
        }
        // Without a match in 160 rings, NcMap's fixed Heywood point is used.
        return new int[]{NcMap.HEY_GX, NcMap.HEY_GZ};
    }

    static int ncType(long seed, int bx, int bz) {
        // Uses the same salt 62 roll as lotType for non-city seeds.
        int rr = CityLayout.r(seed, bx, bz, 62, 100);
        int[] th;
        // Each row holds cumulative limits for types 3, 2, 4 and 1; anything at or above the last
        // limit becomes 0.
        switch (lotDistrict(seed, bx, bz)) {
            case D_WATSON -> th = new int[]{4, 16, 28, 75};
            case D_WESTBROOK -> th = new int[]{5, 20, 26, 50};
            // All four limits equal make the city centre produce only type 3 (rr < 6) or type 0.
            case D_CENTER -> th = new int[]{6, 6, 6, 6};
            case D_HEYWOOD -> th = new int[]{12, 18, 28, 80};
            case D_PACIFICA -> th = new int[]{12, 16, 45, 75};
            default -> th = new int[]{5, 10, 24, 85};
        }
        // In Watson, for example, rr = 20 clears 4 and 16 but falls below 28, so the lot gets type
        // 4.
        if (rr < th[0]) {
            return 3;
        }
        if (rr < th[1]) {
            return 2;
        }
        if (rr < th[2]) {
            return 4;
        }
        if (rr < th[3]) {
            return 1;
        }
        return 0;
    }

    static int ncHeight(long seed, int bx, int bz, int kind) {
        int rr = CityLayout.r(seed, bx, bz, 4, 8);
        int d = lotDistrict(seed, bx, bz);
        if (kind == 0) {
            if (d == D_CENTER) {
                // Near the tower (rad < 0.25) towers start at 80 and grow 3 per step of rr; the
                // rest of the centre grows 6 per step from 55.
                return rad(seed, bx, bz) < 0.25 ? 80 + 3 * rr : 55 + 6 * rr;
            }
            // In Westbrook, for example, rr = 2 gives 40 + 12 = 52.
            return switch (d) {
                case D_WESTBROOK -> 40 + 6 * rr;
                case D_PACIFICA -> 35 + 6 * rr;
                case D_SANTO -> 30 + 3 * rr;
                default -> 25 + 4 * rr;
            };
        }
        if (kind == 1) {
            // Westbrook type 1 buildings start 5 blocks higher than those elsewhere.
            return (d == D_WESTBROOK ? 20 : 15) + 5 * CityLayout.r(seed, bx, bz, 5, 3);
        }
        if (kind == 4) {
            return 11;
        }
        return 0;
    }

    /** Alley micro-plot containing (x,z): {bx, bz, lx, lz, side, roofY} or null. */
    static int[] miniAt(long seed, int x, int z) {
        if (x < 0 || z < 0 || x >= SIZE || z >= SIZE) {
            return null;
        }
        Net net = net(seed);
        int id = net.owner[x * SIZE + z];
        // Negative ids and lot ids both return null, so only plot ids pass.
        if (id < MINI_BASE) {
            return null;
        }
        // Plot index is the id minus MINI_BASE.
        int[] m = net.minis.get(id - MINI_BASE);
        int side = m[2];
        // Distance from the area centre, scaled by 224, for every seed, city tiles included.
        double rad = Math.hypot(m[0] + side / 2.0 - 224, m[1] + side / 2.0 - 224) / 224.0;
        // v is the number of storeys: big plots near the centre get 6 or more, other big plots 3
        // or more, 11-block plots 2 or more and 7-block plots 1 or more.
        int v = side >= 16 ? (rad < 0.4 ? 6 + CityLayout.r(seed, m[0], m[1], 91, 8) : 3 + CityLayout.r(seed, m[0], m[1], 91, 4)) :
                side >= 11 ? 2 + CityLayout.r(seed, m[0], m[1], 91, 4) : 1 + CityLayout.r(seed, m[0], m[1], 91, 2);
        // roofY is v × 5 + 1, so 3 storeys put the roof at 16, just above the floor slab at 15.
        return new int[]{m[0], m[1], x - m[0], z - m[1], side, v * 5 + 1};
    }

    /**
     * Default facade blocks for non-city seeds; the salt 93 roll picks one per plot.
     */
    private static final BlockState[] MINI_WALL = {
        Blocks.GRAY_CONCRETE.defaultBlockState(), Blocks.LIGHT_GRAY_CONCRETE.defaultBlockState(),
        Blocks.BLACK_CONCRETE.defaultBlockState(), Blocks.CYAN_TERRACOTTA.defaultBlockState(),
        Blocks.BRICKS.defaultBlockState(), Blocks.POLISHED_DEEPSLATE.defaultBlockState(),
    };
    /**
     * Neon blocks for roof rims and sign bands, picked per plot with salt 94.
     */
    private static final BlockState[] MINI_NEON = {
        Blocks.PEARLESCENT_FROGLIGHT.defaultBlockState(), Blocks.SEA_LANTERN.defaultBlockState(),
        Blocks.VERDANT_FROGLIGHT.defaultBlockState(), Blocks.OCHRE_FROGLIGHT.defaultBlockState(),
        Blocks.MAGENTA_CONCRETE.defaultBlockState(),
    };

    /** Wall blocks per Night-City district. */
    private static final BlockState[][] D_MINI = {
        {Blocks.BRICKS.defaultBlockState(), Blocks.RED_TERRACOTTA.defaultBlockState(),
            Blocks.GRAY_CONCRETE.defaultBlockState(), Blocks.POLISHED_BLACKSTONE.defaultBlockState()},
        {Blocks.BLACK_CONCRETE.defaultBlockState(), Blocks.DARK_OAK_PLANKS.defaultBlockState(),
            Blocks.PURPLE_TERRACOTTA.defaultBlockState(), Blocks.GRAY_CONCRETE.defaultBlockState()},
        {Blocks.WHITE_CONCRETE.defaultBlockState(), Blocks.LIGHT_GRAY_CONCRETE.defaultBlockState(),
            Blocks.QUARTZ_BLOCK.defaultBlockState()},
        {Blocks.TERRACOTTA.defaultBlockState(), Blocks.WHITE_TERRACOTTA.defaultBlockState(),
            Blocks.SMOOTH_SANDSTONE.defaultBlockState(), Blocks.LIME_TERRACOTTA.defaultBlockState()},
        {Blocks.CRACKED_STONE_BRICKS.defaultBlockState(), Blocks.MOSSY_STONE_BRICKS.defaultBlockState(),
            Blocks.CYAN_TERRACOTTA.defaultBlockState()},
        {Blocks.POLISHED_ANDESITE.defaultBlockState(), Blocks.BLUE_TERRACOTTA.defaultBlockState(),
            Blocks.LIGHT_GRAY_CONCRETE.defaultBlockState(), Blocks.IRON_BLOCK.defaultBlockState()},
    };

    /**
     * Block of an alley plot at height y: a shell with floors every five blocks,
     * a door, a neon band and window slits; the inside stays open.
     */
    static BlockState mini(long seed, int[] m, int y) {
        // Expects the array from miniAt; lx and lz are offsets inside the plot.
        int lx = m[2], lz = m[3], side = m[4], roofY = m[5];
        // Only the inner corner cell (1,1), one block above the roof, can hold the stash, and only
        // for some plots.
        if (y == roofY + 1 && lx == 1 && lz == 1 && CityLayout.r(seed, m[0], m[1], 132, 7) == 0) {
            return STASH; // rooftop stash barrel
        }
        if (y > roofY) {
            return CityLayout.AIR;
        }
        // Shell cells form the outer ring of the plot; everything else is interior.
        boolean shell = lx == 0 || lz == 0 || lx == side - 1 || lz == side - 1;
        BlockState wall = MINI_WALL[CityLayout.r(seed, m[0], m[1], 93, MINI_WALL.length)];
        if (nc(seed)) { // districts get their own facade palette
            // District of the plot centre, clamped into the D_MINI rows; the same salt 93 is
            // reused, so the roll picks within the district's list.
            BlockState[] dp = D_MINI[Math.max(0, Math.min(5, district(seed, m[0] + side / 2, m[1] + side / 2)))];
            wall = dp[CityLayout.r(seed, m[0], m[1], 93, dp.length)];
        }
        BlockState neon = MINI_NEON[CityLayout.r(seed, m[0], m[1], 94, MINI_NEON.length)];
        // The roof layer is checked before floors, so a roof height that is a multiple of 5 would
        // still get a roof.
        if (y == roofY) {
            return shell ? neon : Blocks.SMOOTH_STONE_SLAB.defaultBlockState();
        }
        // Floor slabs every 5 blocks above ground, darker on the shell.
        if (y % 5 == 0 && y > 0) { // storey floor
            return shell ? Blocks.BLACK_CONCRETE.defaultBlockState() : Blocks.POLISHED_ANDESITE.defaultBlockState();
        }
        if (!shell) {
            // The only interior block below the roof apart from floor slabs is a lantern on the
            // ground at the plot centre.
            return y == 0 && lx == side / 2 && lz == side / 2
                    ? Blocks.LANTERN.defaultBlockState() : CityLayout.AIR;
        }
        // Corner columns stay solid wall, so doors, neon and windows never break a corner.
        boolean corner = (lx == 0 || lx == side - 1) && (lz == 0 || lz == side - 1);
        if (corner) {
            return wall;
        }
        // On x-facing walls lz runs along the wall, otherwise lx, so one index describes every
        // face.
        int ring = lx == 0 || lx == side - 1 ? lz : lx; // ring coordinate
        // A 2-wide, 3-high doorway at mid-wall on every face; with side 7, for example, it covers
        // ring 2 and 3.
        if (y <= 2 && (ring == side / 2 || ring == side / 2 - 1)) {
            return CityLayout.AIR; // door
        }
        // The sign band leaves the two cells next to each corner as wall.
        if (y == 3 && ring >= 2 && ring <= side - 3) {
            return neon; // sign band above the door
        }
        // Window rows at heights 2 and 3 of each storey, with wall every third cell; the door and
        // sign checks above take the ground storey first.
        if ((y % 5 == 2 || y % 5 == 3) && ring % 3 != 0) {
            return Blocks.GRAY_STAINED_GLASS.defaultBlockState(); // window slits
        }
        return wall;
    }

    /** Road surface at (x,z), or null where there is no street. */
    static BlockState street(long seed, int x, int z) {
        if (x < 0 || z < 0 || x >= SIZE || z >= SIZE) {
            return null;
        }
        // On city tiles, ground outside a city district has no streets at all.
        if (nc(seed) && !NcMap.city(district(seed, x, z))) {
            return null;
        }
        // Builds the rasterised net because the per-block grids are read directly.
        Net net = net(seed);
        int i = x * SIZE + z;
        double e = net.edge[i];
        double along = net.along[i];
        if (e <= 0.0) {
            // Re-queries because the grids keep only the edge gap, and the markings need the
            // centre distance and half width.
            double[] q = net.query(x + 0.5, z + 0.5);
            double dist = q[0];
            double hw = q[1];
            // At junctions markings are suppressed: plain asphalt with a concrete dot where (x +
            // z) is a multiple of 8.
            if (net.cover[i] >= 2) {
                return ((x + z) & 7) == 0 ? Blocks.GRAY_CONCRETE.defaultBlockState() : CityLayout.ASPHALT;
            }
            // Within 0.55 of the centreline, 3 blocks painted then 3 blank along the road.
            if (hw >= 4.5 && dist < 0.55 && (int) (along / 3.0) % 2 == 0) {
                return CityLayout.LINE_Y; // centre dash
            }
            // A band between 1.0 and 0.4 inside the surface edge.
            if (hw >= 4.5 && dist > hw - 1.0 && dist <= hw - 0.4) {
                return CityLayout.LINE_W; // edge line
            }
            // On 6-wide roads, halfway out from the centre, 4 blocks painted then 4 blank.
            if (hw >= 6.0 && Math.abs(dist - hw / 2.0) < 0.4 && (int) (along / 4.0) % 2 == 0) {
                return CityLayout.LINE_W; // lane divider
            }
            // A sparse concrete patch pattern breaks up plain asphalt.
            return (x * 31 + z * 17) % 29 == 0 ? Blocks.GRAY_CONCRETE.defaultBlockState() : CityLayout.ASPHALT;
        }
        // The first block past the surface edge is curb.
        if (e <= 1.0) {
            return CityLayout.CURB;
        }
        // Sidewalk runs from edge 1.0 to 3.5, just inside raster's lot limit of 4.
        if (e <= 3.5) {
            // Checkerboard of two paving blocks.
            return (x + z) % 2 == 0 ? CityLayout.WALK : Blocks.POLISHED_ANDESITE.defaultBlockState();
        }
        return null;
    }

    /** Street lamp at (x,z): on the sidewalk every 14 blocks along the road, half of them. */
    static boolean lamp(long seed, int x, int z) {
        if (x < 0 || z < 0 || x >= SIZE || z >= SIZE) {
            return false;
        }
        if (nc(seed) && !NcMap.city(district(seed, x, z))) {
            return false;
        }
        Net net = net(seed);
        int i = x * SIZE + z;
        double e = net.edge[i];
        // Only the outer sidewalk band (edge above 2.5 and up to 3.5) on ground no road covers.
        if (net.cover[i] >= 1 || e <= 2.5 || e > 3.5) {
            return false;
        }
        // Arc lengths divisible by 14 are the lamp slots, and a seeded coin leaves about half of
        // them empty.
        return Math.floorMod((int) net.along[i], 14) == 0 && CityLayout.r(seed, x, z, 95, 2) == 0;
    }

    static BlockState openGround(long seed, int x, int z) {
        // plaza paving
        if (inPlaza(seed, x, z)) {
            // Plaza paving is a two-block checkerboard.
            return (x + z) % 2 == 0 ? Blocks.POLISHED_BLACKSTONE.defaultBlockState()
                    : Blocks.POLISHED_DEEPSLATE.defaultBlockState();
        }
        // City tiles style open ground by district.
        if (nc(seed)) {
            int d = district(seed, x, z);
            if (d == D_PACIFICA) {
                // Pacifica mixes sand and gravel into cracked stone bricks.
                return Math.floorMod(x * 5 + z * 3, 7) == 0 ? Blocks.SAND.defaultBlockState() :
                        Math.floorMod(x * 3 + z * 7, 9) == 0 ? Blocks.GRAVEL.defaultBlockState() :
                        Blocks.CRACKED_STONE_BRICKS.defaultBlockState();
            }
            // Heywood turns about a quarter of its open ground into grass.
            if (d == D_HEYWOOD && Math.floorMod(x * 7 + z * 13, 4) == 0) {
                return Blocks.GRASS_BLOCK.defaultBlockState();
            }
            // Santo Domingo is given a gravel pattern here.
            if (d == D_SANTO && Math.floorMod(x + z * 3, 5) == 0) {
                return Blocks.GRAVEL.defaultBlockState();
            }
        }
        // Default ground is moss on one pattern, polished andesite on another and smooth stone
        // elsewhere.
        return Math.floorMod(x * 7 + z * 13, 11) == 0 ? Blocks.MOSS_BLOCK.defaultBlockState()
                : (x + z) % 3 == 0 ? Blocks.POLISHED_ANDESITE.defaultBlockState()
                : Blocks.SMOOTH_STONE.defaultBlockState();
    }
}
