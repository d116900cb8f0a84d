package net.minecraft.client.renderer;

/** Stand-in for Minecraft's {@code LightTexture}: the packed light value for full brightness. */
public final class LightTexture {
    public static final int FULL_BRIGHT = 0xF000F0;

    private LightTexture() {}
}
