package net.minecraft.util;

/** Stand-in for Minecraft's {@code FastColor}: packing colour channels into an int. */
public final class FastColor {
    private FastColor() {
    }

    public static final class ARGB32 {
        private ARGB32() {
        }

        public static int color(int alpha, int red, int green, int blue) {
            return (alpha & 255) << 24 | (red & 255) << 16 | (green & 255) << 8 | blue & 255;
        }
    }
}
