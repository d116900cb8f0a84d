/*
 * Draws the beam-cube entity as a small glowing box, 0.4 wide, 0.3 tall and 0.54 long, turned to
 * the entity's interpolated yaw and pitch. render sets up the pose, then emits six faces through
 * quad, and quad feeds four corners of each face to vertex. vertex shades each corner by where it
 * sits along the box's length, so the colour fades from one end to the other. All faces share one
 * translucent emissive buffer over a plain white texture, so the look comes from the vertex
 * colours alone.
 */
package jp.valrotix.sandevistan.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import jp.valrotix.sandevistan.AdamBeamCubeEntity;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

public final class AdamBeamCubeRenderer extends EntityRenderer<AdamBeamCubeEntity> {
    private static final ResourceLocation WHITE_TEXTURE =
            ResourceLocation.withDefaultNamespace("textures/misc/white.png");
    /**
     * Half extents are in blocks, measured from the entity origin, and the box spans twice each
     * value; after the rotations, the length runs along local Z.
     */
    private static final float HALF_WIDTH = 0.2F;
    private static final float HALF_HEIGHT = 0.15F;
    private static final float HALF_LENGTH = 0.27F;

    public AdamBeamCubeRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void render(AdamBeamCubeEntity entity, float yaw, float partialTick, PoseStack poseStack,
            MultiBufferSource bufferSource, int packedLight) {
        // Yaw is applied before pitch so the box's local Z axis points along the entity's view
        // direction; the push/pop pair keeps these rotations away from whatever super.render draws
        // afterwards.
        poseStack.pushPose();
        poseStack.mulPose(Axis.YP.rotationDegrees(entity.getViewYRot(partialTick)));
        poseStack.mulPose(Axis.XP.rotationDegrees(entity.getViewXRot(partialTick)));

        VertexConsumer consumer = bufferSource.getBuffer(RenderType.entityTranslucentEmissive(WHITE_TEXTURE));
        PoseStack.Pose pose = poseStack.last();
        // Each face lists its corners in winding order with an outward normal: the +Z and -Z ends
        // first, then the +X, -X, +Y and -Y sides.
        quad(consumer, pose, -HALF_WIDTH, -HALF_HEIGHT, HALF_LENGTH, HALF_WIDTH, -HALF_HEIGHT, HALF_LENGTH,
                HALF_WIDTH, HALF_HEIGHT, HALF_LENGTH, -HALF_WIDTH, HALF_HEIGHT, HALF_LENGTH, 0.0F, 0.0F, 1.0F);
        quad(consumer, pose, HALF_WIDTH, -HALF_HEIGHT, -HALF_LENGTH, -HALF_WIDTH, -HALF_HEIGHT, -HALF_LENGTH,
                -HALF_WIDTH, HALF_HEIGHT, -HALF_LENGTH, HALF_WIDTH, HALF_HEIGHT, -HALF_LENGTH, 0.0F, 0.0F, -1.0F);
        quad(consumer, pose, HALF_WIDTH, -HALF_HEIGHT, HALF_LENGTH, HALF_WIDTH, -HALF_HEIGHT, -HALF_LENGTH,
                HALF_WIDTH, HALF_HEIGHT, -HALF_LENGTH, HALF_WIDTH, HALF_HEIGHT, HALF_LENGTH, 1.0F, 0.0F, 0.0F);
        quad(consumer, pose, -HALF_WIDTH, -HALF_HEIGHT,
                -HALF_LENGTH, -HALF_WIDTH, -HALF_HEIGHT,
                HALF_LENGTH, -HALF_WIDTH, HALF_HEIGHT,
                HALF_LENGTH, -HALF_WIDTH, HALF_HEIGHT, -HALF_LENGTH, -1.0F, 0.0F, 0.0F);
        quad(consumer, pose, -HALF_WIDTH, HALF_HEIGHT, HALF_LENGTH, HALF_WIDTH, HALF_HEIGHT, HALF_LENGTH, HALF_WIDTH,
                HALF_HEIGHT, -HALF_LENGTH, -HALF_WIDTH, HALF_HEIGHT, -HALF_LENGTH, 0.0F, 1.0F, 0.0F);
        quad(consumer, pose, -HALF_WIDTH, -HALF_HEIGHT,
                -HALF_LENGTH, HALF_WIDTH, -HALF_HEIGHT,
                -HALF_LENGTH, HALF_WIDTH, -HALF_HEIGHT,
                HALF_LENGTH, -HALF_WIDTH, -HALF_HEIGHT, HALF_LENGTH, 0.0F, -1.0F, 0.0F);

        poseStack.popPose();
        super.render(entity, yaw, partialTick, poseStack, bufferSource, packedLight);
    }

    @Override
    public ResourceLocation getTextureLocation(AdamBeamCubeEntity entity) {
        return WHITE_TEXTURE;
    }

    private static void quad(VertexConsumer consumer, PoseStack.Pose pose,
            float x1, float y1, float z1, float x2, float y2, float z2,
            float x3, float y3, float z3, float x4, float y4, float z4,
            float nx, float ny, float nz) {
        // The four corners take the four texture corners in turn, so the whole white texture
        // stretches over each face.
        vertex(consumer, pose, x1, y1, z1, nx, ny, nz, 0.0F, 0.0F);
        vertex(consumer, pose, x2, y2, z2, nx, ny, nz, 1.0F, 0.0F);
        vertex(consumer, pose, x3, y3, z3, nx, ny, nz, 1.0F, 1.0F);
        vertex(consumer, pose, x4, y4, z4, nx, ny, nz, 0.0F, 1.0F);
    }

    private static void vertex(VertexConsumer consumer, PoseStack.Pose pose,
            float x, float y, float z, float nx, float ny, float nz, float u, float v) {
        // Maps local z from [-HALF_LENGTH, HALF_LENGTH] to a depth in [0, 1], clamped at both
        // ends. Example: z = -0.27 gives depth 0, green 6 and blue 10; z = 0.27 gives depth 1,
        // green 86 and blue 32, so the +Z end is a warmer orange than the deep red -Z end.
        float depth = Math.max(0.0F, Math.min(1.0F, (z + HALF_LENGTH) / (HALF_LENGTH * 2.0F)));
        int green = Math.round(6.0F + 80.0F * depth);
        int blue = Math.round(10.0F + 22.0F * depth);
        // Full-bright light and no overlay keep the colour independent of world lighting and the
        // damage tint.
        consumer.addVertex(pose, x, y, z)
                .setColor(255, green, blue, 255)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(LightTexture.FULL_BRIGHT)
                .setNormal(pose, nx, ny, nz);
    }
}
