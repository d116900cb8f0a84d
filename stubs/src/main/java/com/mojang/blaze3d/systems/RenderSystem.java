package com.mojang.blaze3d.systems;

/** Stand-in for Mojang's {@code RenderSystem}: there is no GPU state, so every call does nothing. */
public final class RenderSystem {
    private RenderSystem() {}

    public static void enableBlend() {}

    public static void defaultBlendFunc() {}

    public static void enableDepthTest() {}

    public static void disableDepthTest() {}
}
