package net.minecraft.client.renderer.texture;

/** Stand-in for Minecraft's {@code AbstractTexture}: a texture with no GPU side. */
public abstract class AbstractTexture implements AutoCloseable {
    @Override
    public void close() {}
}
