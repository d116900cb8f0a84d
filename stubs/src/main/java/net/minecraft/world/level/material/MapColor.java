package net.minecraft.world.level.material;

/** Stand-in for Minecraft's {@code MapColor}: a map colour by id and RGB. */
public final class MapColor {
    public static final MapColor NONE = new MapColor(0, 0), COLOR_GRAY = new MapColor(21, 0x4C4C4C);
    public final int id, col;

    private MapColor(int id, int col) { this.id = id; this.col = col; }
}
