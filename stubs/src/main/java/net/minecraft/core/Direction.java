package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import net.minecraft.world.phys.Vec3;

/** Stand-in for Minecraft's {@code Direction}: the six block faces with real math. */
public enum Direction {
    DOWN(0, -1, 0, -1), UP(0, 1, 0, -1), NORTH(0, 0, -1, 2), SOUTH(0, 0, 1, 0), WEST(-1, 0, 0, 1), EAST(1, 0, 0, 3);

    private static final Direction[] BY_2D = {SOUTH, WEST, NORTH, EAST};
    private final int sx, sy, sz, data2d;

    Direction(int sx, int sy, int sz, int data2d) { this.sx = sx; this.sy = sy; this.sz = sz; this.data2d = data2d; }

    public int getStepX() { return sx; }
    public int getStepY() { return sy; }
    public int getStepZ() { return sz; }
    public Vec3i getNormal() { return new Vec3i(sx, sy, sz); }
    public int get2DDataValue() { return data2d; }
    public String getName() { return name().toLowerCase(Locale.ROOT); }
    public Axis getAxis() { return sx != 0 ? Axis.X : sy != 0 ? Axis.Y : Axis.Z; }
    public Direction getOpposite() { return values()[ordinal() ^ 1]; }
    /** Turned a quarter clockwise seen from above; UP and DOWN have no turn and are returned as they are. */
    public Direction getClockWise() { return data2d < 0 ? this : BY_2D[(data2d + 1) & 3]; }
    /**
     * UP and DOWN come back unchanged from this turn too, while Minecraft throws
     * IllegalStateException for either turn of a vertical direction.
     */
    public Direction getCounterClockWise() { return data2d < 0 ? this : BY_2D[(data2d + 3) & 3]; }
    public float toYRot() { return (data2d & 3) * 90f; }

    public static Direction from2DDataValue(int v) { return BY_2D[Math.abs(v % 4)]; }
    public static Direction fromYRot(double yRot) { return from2DDataValue((int) Math.floor(yRot / 90.0 + 0.5) & 3); }
    public static Direction byName(String name) {
        for (Direction d : values()) if (d.getName().equals(name)) return d;
        return null;
    }
    public static Direction getNearest(double x, double y, double z) {
        Direction best = NORTH;
        // Starting below every dot product means a zero vector gives DOWN, the first value;
        // Minecraft starts at Float.MIN_VALUE and so keeps NORTH for it.
        double bestDot = Double.NEGATIVE_INFINITY;
        for (Direction d : values()) {
            double dot = x * d.sx + y * d.sy + z * d.sz;
            if (dot > bestDot) { bestDot = dot; best = d; }
        }
        return best;
    }
    public static Direction getNearest(Vec3 v) { return getNearest(v.x, v.y, v.z); }

    /** Stand-in for {@code Direction.Axis}. */
    public enum Axis {
        X, Y, Z;
        public boolean isHorizontal() { return this != Y; }
        public boolean isVertical() { return this == Y; }
        public String getName() { return name().toLowerCase(Locale.ROOT); }
        public int choose(int x, int y, int z) { return this == X ? x : this == Y ? y : z; }
        public double choose(double x, double y, double z) { return this == X ? x : this == Y ? y : z; }
    }

    /** Stand-in for {@code Direction.Plane}: only the horizontal plane. */
    public enum Plane implements Iterable<Direction> {
        HORIZONTAL;
        private static final List<Direction> FACES = List.of(NORTH, EAST, SOUTH, WEST);
        @Override public Iterator<Direction> iterator() { return FACES.iterator(); }
        public boolean test(Direction d) { return d != null && d.data2d >= 0; }
        public java.util.stream.Stream<Direction> stream() { return FACES.stream(); }
    }
}
