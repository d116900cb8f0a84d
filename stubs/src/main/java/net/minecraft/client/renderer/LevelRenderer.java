/*
 * Unlike Minecraft's, renderLineBox here emits no vertices.
 */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

/** Stand-in for Minecraft's {@code LevelRenderer}: nothing is drawn. */
public class LevelRenderer {
    public static void renderLineBox(PoseStack pose, VertexConsumer buffer, double minX, double minY, double minZ,
                                     double maxX, double maxY, double maxZ, float r, float g, float b, float a) {}
}
