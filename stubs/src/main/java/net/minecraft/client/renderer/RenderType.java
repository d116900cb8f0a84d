package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.resources.ResourceLocation;

/** Stand-in for Minecraft's {@code RenderType}: a named drawing mode with its texture; nothing is drawn. */
public class RenderType {
    private final String name;
    private final ResourceLocation texture;
    private final Runnable setupState;
    private final Runnable clearState;

    protected RenderType(String name, ResourceLocation texture) {
        this.name = name;
        this.texture = texture;
        this.setupState = () -> {};
        this.clearState = () -> {};
    }

    /** A mode of the caller's own, whose state is set up and cleared by the two runnables. */
    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
            boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        this.name = name;
        this.texture = null;
        this.setupState = setupState;
        this.clearState = clearState;
    }

    public void setupRenderState() {
        setupState.run();
    }

    public void clearRenderState() {
        clearState.run();
    }

    /**
     * Each call builds a new instance, and equality is by identity, so no two calls compare equal;
     * the game caches these types, one per texture, and keeps lightning and lines as constants.
     */
    public static RenderType entitySolid(ResourceLocation texture) {
        return new RenderType("entity_solid", texture);
    }

    public static RenderType entityCutoutNoCull(ResourceLocation texture) {
        return new RenderType("entity_cutout_no_cull", texture);
    }

    public static RenderType entityTranslucent(ResourceLocation texture) {
        return new RenderType("entity_translucent", texture);
    }

    public static RenderType entityTranslucentEmissive(ResourceLocation texture) {
        return new RenderType("entity_translucent_emissive", texture);
    }

    public static RenderType eyes(ResourceLocation texture) {
        return new RenderType("eyes", texture);
    }

    public static RenderType lightning() {
        return new RenderType("lightning", null);
    }

    public static RenderType lines() {
        return new RenderType("lines", null);
    }

    @Override
    public String toString() {
        return texture == null ? name : name + "[" + texture + "]";
    }
}
