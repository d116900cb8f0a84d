package jp.valrotix.sandevistan.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import jp.valrotix.nf.bus.api.EventPriority;
import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.client.event.RenderHandEvent;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.api.distmarker.Dist;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Draws the launcher on the player's right arm: in first person through the hand render
 * event, in third person as a layer on the player renderer's arm bone.
 */
@EventBusSubscriber(modid = "sandevistan", value = Dist.CLIENT)
public final class LauncherClient {

    private static final ResourceLocation TEX =
            ResourceLocation.fromNamespaceAndPath("sandevistan", "textures/entity/mantis_fp.png");

    // Piece colours; the pieces are baked once into ModelParts so they follow the arm's bone,
    // with only the pop scale added on top.
    private static final int YELLOW = -3880494;
    private static final int LIP = -1644050;
    private static final int BORE = -14410220;
    private static final int PLATE = -12957100;
    private static final int PLATE2 = -14011075;
    private static final int ORANGE = -1541590;

    /**
     * glow pieces render at full brightness regardless of the arm's light.
     */
    private record Piece(int color, boolean glow, ModelPart part) {}

    /**
     * Built lazily on first draw and reused for every later frame.
     */
    private static Piece[] model;

    private LauncherClient() {
    }

    /**
     * Every cube maps UV (0, 0) of a 16×16 texture, shows all six faces and has no inflation or
     * mirroring.
     */
    private static ModelPart.Cube c(float x, float y, float z, float sx, float sy, float sz) {
        return new ModelPart.Cube(0, 0, x, y, z, sx, sy, sz, 0f, 0f, 0f, false, 16, 16,
                EnumSet.allOf(Direction.class));
    }

    private static ModelPart part(ModelPart.Cube... cubes) {
        return new ModelPart(List.of(cubes), Map.of());
    }

    /** Approximates a round tube with three overlapping boxes. */
    private static ModelPart.Cube[] tube(float cx, float cz, float w, float y, float h) {
        // Two crossed slabs plus a square of half-width 0.72w filling the corners give an
        // octagon-like section. For w = 1.35: t ≈ 0.57, l ≈ 0.97.
        float t = 0.42f * w;
        float l = 0.72f * w;
        return new ModelPart.Cube[]{
                c(cx - w, y, cz - t, 2 * w, h, 2 * t),
                c(cx - t, y, cz - w, 2 * t, h, 2 * w),
                c(cx - l, y, cz - l, 2 * l, h, 2 * l)
        };
    }

    // Tube centre in model space.
    private static final float CX = -1f;
    private static final float CZ = -3.5f;

    private static Piece[] model() {
        if (model == null) {
            List<Piece> p = new ArrayList<>();
            p.add(new Piece(PLATE, false, part(c(-2.8f, 3.0f, -2.35f, 3.6f, 6.0f, 0.4f)))); // tail fin

            // grip
            p.add(new Piece(PLATE2, false, part(
                    c(-2.0f, 3.5f, -2.7f, 2.0f, 5.0f, 0.4f),
                    c(-2.9f, 8.4f, -2.3f, 3.8f, 0.7f, 0.6f) // brim
            )));

            // tube — rear YELLOW, front LIP
            p.add(new Piece(YELLOW, false, part(tube(CX, CZ, 1.35f, 3.5f, 6.0f))));
            p.add(new Piece(LIP, false, part(tube(CX, CZ, 1.55f, 8.3f, 1.5f))));
            p.add(new Piece(PLATE2, false, part(tube(CX, CZ, 1.45f, 5.2f, 0.6f))));
            // Spans y 9.75 to 9.8, ending flush with the lip's front face (8.3 + 1.5).
            p.add(new Piece(BORE, false, part(tube(CX, CZ, 0.95f, 9.75f, 0.05f)))); // muzzle

            p.add(new Piece(ORANGE, true, part(c(-2.4f, 4.0f, -2.42f, 0.6f, 0.6f, 0.1f)))); // vent

            model = p.toArray(new Piece[0]);
        }
        return model;
    }

    /**
     * Draws the launcher inside an arm's coordinate space; its y and z extent grows with
     * {@code p}. Nothing is drawn while {@code p} is at most 0.02.
     */
    static void draw(PoseStack pose, MultiBufferSource bufferSource, int light, int overlay, float p) {
        draw(pose, bufferSource, light, overlay, p, false);
    }

    /**
     * [gorilla] — with gorilla arms the launcher is drawn bigger and shifted slightly along the arm.
     */
    static void draw(PoseStack pose, MultiBufferSource bufferSource, int light, int overlay, float p, boolean gorilla) {
        // Also stops the y and z scale from dropping towards 0.4 and 0.3 when almost retracted.
        if (p <= 0.02f) {
            return;
        }
        VertexConsumer vc = bufferSource.getBuffer(RenderType.entityCutoutNoCull(TEX));

        pose.pushPose();
        if (gorilla) {
            // Together with the uniform 1.15 below, the net scale is about 1.44 in x and z and
            // 1.15 in y.
            pose.scale(1.25f, 1.0f, 1.25f); // thicker to match the oversized arm
            pose.translate(0.0f, 0.0f, -0.025f);
            pose.scale(1.15f, 1.15f, 1.15f);
        }
        // Scale along local y and z about a fixed pivot so the launcher telescopes out with p.
        pose.translate(-0.0625f, 0.3125f, -0.125f);
        // At p = 0.5 the launcher is 0.7 of full length in y and 0.65 in z. At p = 1 it is full
        // size.
        pose.scale(1.0f, 0.4f + 0.6f * p, 0.3f + 0.7f * p);
        pose.translate(0.0625f, -0.3125f, 0.125f);

        for (Piece piece : model()) {
            piece.part().render(pose, vc, piece.glow() ? LightTexture.FULL_BRIGHT : light, overlay, piece.color());
        }
        pose.popPose();
    }

    private static float pop() {
        return ProjectileLauncherPose.popAmount();
    }

    /* ------------------------------------------------------------------ first person */

    // Replaces the main-hand rendering with the right arm plus the launcher while it is out.
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void firstPerson(RenderHandEvent event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        float p = pop();
        // Only the main hand is replaced; off-hand rendering goes ahead as normal.
        if (player == null || p <= 0f || event.getHand() != InteractionHand.MAIN_HAND || player.isInvisible()) {
            return;
        }
        if (!(mc.getEntityRenderDispatcher().getRenderer(player) instanceof PlayerRenderer renderer)) {
            return;
        }
        // Cancelling stops the normal main-hand item from rendering over the custom arm.
        event.setCanceled(true);
        float recoil = ProjectileLauncherPose.recoilAmount();
        float x = 0.24f;
        // Arm starts 0.5 lower when retracted and rises to -0.24 at full pop.
        float y = -0.24f - 0.5f * (1.0f - p);
        // Recoil pushes the arm up to 0.15 back towards the camera.
        float z = -1.25f + 0.15f * recoil;
        // Build an orthonormal basis pointing the arm from (x, y, z) towards the aim point.
        Vector3f f = new Vector3f(x - 0.40f, y + (0.48f + 0.5f * (1.0f - p)), z - (-0.62f + 0.15f * recoil)).normalize();
        Vector3f u = new Vector3f(-1f, 0f, 0f);
        // Removes f's component from -X, leaving u perpendicular to f.
        u.sub(new Vector3f(f).mul(u.dot(f))).normalize();
        // Third axis completes the basis, so the matrix below is a pure rotation.
        Vector3f l = new Vector3f(u).cross(f);
        PoseStack pose = event.getPoseStack();
        pose.pushPose();
        // JOML takes columns: model x, y, z map to u, f, l, with (x, y, z) as the origin.
        pose.last().pose().mul(new Matrix4f(u.x, u.y, u.z, 0f, f.x, f.y, f.z, 0f, l.x, l.y, l.z, 0f, x, y, z, 1f));
        // For an orthonormal basis the normal matrix is the same rotation.
        pose.last().normal().mul(new Matrix3f(u.x, u.y, u.z, f.x, f.y, f.z, l.x, l.y, l.z));
        pose.translate(-0.0625f, -0.625f, 0f);
        boolean gorillaArms = GorillaArmsRenderer.hasGorillaArms(player);
        pose.pushPose();
        if (gorillaArms) { // gorilla arm is drawn 1.25x wider
            pose.scale(1.25f, 1.0f, 1.25f);
        }
        pose.translate(0.3125f, -0.125f, 0.0f);
        renderer.renderRightHand(pose, event.getMultiBufferSource(), event.getPackedLight(), player);
        // The arm's widening is popped before drawing, because draw applies its own gorilla scale.
        pose.popPose();
        draw(pose, event.getMultiBufferSource(), event.getPackedLight(), OverlayTexture.NO_OVERLAY, p, gorillaArms);
        pose.popPose();
    }

    /* ------------------------------------------------------------------ third person */

    static void addLayer(PlayerRenderer renderer) {
        renderer.addLayer(new Layer(renderer));
    }

    private static final class Layer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

        Layer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
            super(parent);
        }

        @Override
        public void render(PoseStack pose, MultiBufferSource bufferSource, int light, AbstractClientPlayer player,
                           float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                           float netHeadYaw, float headPitch) {
            if (player != Minecraft.getInstance().player || player.isInvisible()) {
                return; // only drawn for the local player
            }
            float p = pop();
            if (p <= 0f) {
                return;
            }
            pose.pushPose();
            // Moves into the right-arm bone's frame so the launcher follows the arm's animation.
            getParentModel().rightArm.translateAndRotate(pose);
            // Overlay coords carry the hurt tint, so the launcher flashes with the player.
            LauncherClient.draw(pose, bufferSource, light, LivingEntityRenderer.getOverlayCoords(player, 0.0f), p,
                    GorillaArmsRenderer.hasGorillaArms(player));
            pose.popPose();
        }
    }
}
