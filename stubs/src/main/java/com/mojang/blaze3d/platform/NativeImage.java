package com.mojang.blaze3d.platform;

/** Stand-in for Mojang's {@code NativeImage}: a plain array of pixels in memory. */
public class NativeImage implements AutoCloseable {
    private final int width;
    private final int[] pixels;

    public NativeImage(int width, int height, boolean clear) {
        this.width = width;
        this.pixels = new int[width * height];
    }

    public void setPixelRGBA(int x, int y, int rgba) {
        pixels[y * width + x] = rgba;
    }

    @Override
    public void close() {}
}
