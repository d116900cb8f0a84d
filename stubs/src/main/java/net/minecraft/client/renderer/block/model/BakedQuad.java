package net.minecraft.client.renderer.block.model;

/** Stand-in for Minecraft's {@code BakedQuad}: the packed vertex data of one face. */
public class BakedQuad {
    private final int[] vertices;

    public BakedQuad(int[] vertices) {
        this.vertices = vertices;
    }

    public int[] getVertices() {
        return vertices;
    }
}
