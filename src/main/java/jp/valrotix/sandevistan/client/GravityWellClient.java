/*
 * Draws client-side gravity well effects. receive() queues a well stamped with the client tick
 * clock. tick() advances that clock, expires wells and spawns a spark burst at 12 ticks. render()
 * draws each frame, using the clock plus the partial tick, first a ground field per well and then
 * pod streaks and sprites. Pod positions come from PodLayer, which runs while the mech renders and
 * stores world positions in PODS by entity id; tick() prunes entries whose entity is gone, and
 * pods() falls back to shoulder estimates when no entry exists.
 */
package jp.valrotix.sandevistan.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import jp.valrotix.sandevistan.CyberSkeletonEntity;
import jp.valrotix.sandevistan.SandevistanMod;
import jp.valrotix.sandevistan.extra.GravityWell;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import jp.valrotix.nf.bus.api.EventPriority;
import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.client.event.ClientTickEvent;
import jp.valrotix.nf.neoforge.client.event.EntityRenderersEvent;
import jp.valrotix.nf.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Client visuals of the gravity well: a slowly spinning ground field, a spark ring and flash
 * from each pod 12 ticks in, and lightning streaks with glow and ring sprites at the pods
 * during the first 14 ticks.
 */
@EventBusSubscriber(modid = "sandevistan", value = Dist.CLIENT)
public final class GravityWellClient {
    /** Pod offset from the arm pivot in model pixels; overridable through system properties. */
    static final float[] POD = {
        Float.parseFloat(System.getProperty("sandevistan.podX", "4.0")),
        Float.parseFloat(System.getProperty("sandevistan.podY", "-2.0")),
        Float.parseFloat(System.getProperty("sandevistan.podZ", "8.4")),
    };

    /** Pod world positions per mech, written each frame by {@link PodLayer}. */
    static final java.util.Map<Integer, Vec3[]> PODS = new java.util.HashMap<>();

    /** Per-pod world position from the last render; the shoulder estimate before the first one. */
    private static Vec3[] pods(Entity mech) {
        // Keyed by entity id, so a mech whose entry was pruned in tick() falls back the same way
        // as one never drawn.
        Vec3[] live = PODS.get(mech.getId());
        return live != null ? live : GravityWell.shoulders(mech);
    }

    /**
     * Places each pod on the posed arm bones, so the sparks and flashes follow the arms.
     * The model pose is relative to the camera, so the camera position is added back.
     */
    static final class PodLayer extends RenderLayer<CyberSkeletonEntity, CyberSkeletonModel> {
        PodLayer(RenderLayerParent<CyberSkeletonEntity, CyberSkeletonModel> parent) { super(parent); }

        @Override
        public void render(PoseStack ms, MultiBufferSource buffers, int light, CyberSkeletonEntity mech,
                float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                float netHeadYaw, float headPitch) {
            // Both arms share one camera sample, and the fresh array replaces the old entry whole,
            // so readers never see one arm updated and the other stale.
            Vec3 camera = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
            Vec3[] out = new Vec3[2];
            String[] bones = {"right_arm", "left_arm"};
            for (int side = 0; side < 2; side++) {
                // Push and pop keep the bone transforms from leaking into later layers; root is
                // applied before the arm because the arms are looked up as children of root.
                ms.pushPose();
                getParentModel().root().translateAndRotate(ms);
                getParentModel().root().getChild(bones[side]).translateAndRotate(ms);
                float x = side == 0 ? -POD[0] : POD[0]; // mirrored for the right arm
                // Dividing by 16 turns model pixels into blocks: the default pod (4, -2, 8.4)
                // becomes (0.25, -0.125, 0.525) before the bone transforms move it.
                var pod = ms.last().pose().transformPosition(new Vector3f(x / 16F, POD[1] / 16F,
                        POD[2] / 16F));
                out[side] = camera.add(pod.x, pod.y, pod.z);
                ms.popPose();
            }
            PODS.put(mech.getId(), out);
        }
    }

    /** Mod-bus listeners. */
    @EventBusSubscriber(modid = "sandevistan", value = Dist.CLIENT,
            bus = EventBusSubscriber.Bus.MOD)
    public static final class ModBus {
        private ModBus() {}

        // LOW: added after the layers registered at normal priority.
        @SubscribeEvent(priority = EventPriority.LOW)
        public static void layers(EntityRenderersEvent.AddLayers event) {
            // For any other renderer type no layer is added, and pods() keeps returning the
            // shoulder estimates.
            if (event.getRenderer(SandevistanMod.CYBER_SKELETON.get())
                    instanceof LivingEntityRenderer<?, ?> renderer) {
                // The unchecked cast relies on the renderer registered for CYBER_SKELETON drawing
                // CyberSkeletonEntity with CyberSkeletonModel.
                @SuppressWarnings("unchecked")
                var cyber = (LivingEntityRenderer<CyberSkeletonEntity, CyberSkeletonModel>) renderer;
                cyber.addLayer(new PodLayer(cyber));
            }
        }
    }

    // One active well, created by receive().
    private record Well(Vec3 c, int mech, long start, int ticks) {}

    /**
     * Ground field texture, drawn full-bright with an alpha set per frame.
     */
    private static final ResourceLocation TEX = ResourceLocation.fromNamespaceAndPath(
            "sandevistan", "textures/entity/mech/gravity_well.png");

    /**
     * Cleared when the level is left and pruned in tick(); receive() appends without
     * deduplication, so two identical Fx give two overlapping wells.
     */
    private static final java.util.List<Well> WELLS = new java.util.ArrayList<>();
    /**
     * Counts unpaused client ticks spent in a level and is never reset, so start stamps stay
     * comparable: a well received at clock 100 with 40 ticks is dropped at clock 149, the first
     * tick where 149 - 100 > 48.
     */
    private static long clock;

    private GravityWellClient() {}

    /**
     * The start is the current clock, so the well's age is 0 until the next tick and render()
     * interpolates from there.
     */
    public static void receive(GravityWell.Fx fx) {
        WELLS.add(new Well(new Vec3(fx.x(), fx.y(), fx.z()), fx.mech(), clock, fx.ticks()));
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        var mc = Minecraft.getInstance();
        if (mc.level == null) {
            // Leaving the level drops every well and pod entry, but the clock keeps counting.
            WELLS.clear();
            PODS.clear();
            return;
        }
        // While paused, neither the field nor the clock moves.
        if (mc.isPaused()) return;
        clock++;
        // The 8-tick grace outlasts the render fade, which reaches alpha 0 at ticks + 6, so a well
        // is removed only after it has vanished.
        WELLS.removeIf(w -> clock - w.start() > w.ticks() + 8);
        PODS.keySet().removeIf(id -> mc.level.getEntity(id) == null);

        for (Well w : WELLS) {
            long age = clock - w.start();
            var mech = mc.level.getEntity(w.mech());
            // Only the particles need the mech; the well stays queued and its ground field still
            // renders.
            if (mech == null) continue;
            // Spark ring and flash at every pod, 12 ticks into the well.
            if (age == 12) {
                for (Vec3 p : pods(mech)) {
                    for (int i = 0; i < 24; i++) {
                        // Twenty-four sparks 15 degrees apart fly outward at 0.5 horizontally and
                        // rise at 0.15.
                        double a = i / 24.0 * Math.PI * 2;
                        mc.level.addParticle(ParticleTypes.ELECTRIC_SPARK, p.x, p.y, p.z,
                                Math.cos(a) * 0.5, 0.15, Math.sin(a) * 0.5);
                    }
                    mc.level.addParticle(ParticleTypes.FLASH, p.x, p.y, p.z, 0, 0, 0);
                }
            }
        }
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Runs once per frame at this stage; with no wells nothing is set up.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS
                || WELLS.isEmpty()) return;
        var mc = Minecraft.getInstance();
        float pt = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
        PoseStack ms = event.getPoseStack();
        MultiBufferSource.BufferSource bufs = mc.renderBuffers().bufferSource();

        // Ground field: fades in over 6 ticks and out over the last 6, shrinking to size as it
        // appears.
        VertexConsumer vc = bufs.getBuffer(RenderType.entityTranslucentEmissive(TEX));
        for (Well w : WELLS) {
            // With 40 ticks at age 3, grow is 0.5 and the fade-out factor is 1, so alpha is 117;
            // at age 43 the fade-out factor is 0.5 and the flicker swings alpha between about 70
            // and 117.
            float age = clock - w.start() + pt;
            float grow = Mth.clamp(age / 6f, 0f, 1f);
            int alpha = (int) (235f * grow
                    * Mth.clamp((w.ticks() + 6f - age) / 6f, 0f, 1f)
                    // faint flicker after tick 12
                    * (age > 12f ? 0.8f + 0.2f * Mth.sin(age * 1.3f) : 1f));
            if (alpha < 4) continue;
            // At grow 0 the half-size is 1.25 times 6.179775, about 7.72 blocks, and it shrinks
            // linearly to 6.18 blocks once grow reaches 1.
            float half = 6.179775f * (1f + 0.25f * (1f - grow));
            ms.pushPose();
            // Positions are camera-relative, matching the pose stack the event supplies; the quad
            // sits 0.06 blocks above c.
            ms.translate(w.c().x - cam.x, w.c().y - cam.y + 0.06, w.c().z - cam.z);
            ms.mulPose(Axis.YP.rotationDegrees(age * 2.5f)); // slow spin
            var pose = ms.last();
            int overlay = OverlayTexture.NO_OVERLAY;
            // Packed full-bright light, so the field ignores world lighting.
            int lit = 0xF000F0;
            vc.addVertex(pose, -half, 0, -half).setColor(255, 255, 255, alpha).setUv(0, 0)
                    .setOverlay(overlay).setLight(lit).setNormal(pose, 0, 1, 0);
            vc.addVertex(pose, -half, 0, half).setColor(255, 255, 255, alpha).setUv(0, 1)
                    .setOverlay(overlay).setLight(lit).setNormal(pose, 0, 1, 0);
            vc.addVertex(pose, half, 0, half).setColor(255, 255, 255, alpha).setUv(1, 1)
                    .setOverlay(overlay).setLight(lit).setNormal(pose, 0, 1, 0);
            vc.addVertex(pose, half, 0, -half).setColor(255, 255, 255, alpha).setUv(1, 0)
                    .setOverlay(overlay).setLight(lit).setNormal(pose, 0, 1, 0);
            // A second copy with reversed winding and a downward normal gives the field a face
            // toward either viewing side.
            vc.addVertex(pose, half, 0, -half).setColor(255, 255, 255, alpha).setUv(1, 0)
                    .setOverlay(overlay).setLight(lit).setNormal(pose, 0, -1, 0);
            vc.addVertex(pose, half, 0, half).setColor(255, 255, 255, alpha).setUv(1, 1)
                    .setOverlay(overlay).setLight(lit).setNormal(pose, 0, -1, 0);
            vc.addVertex(pose, -half, 0, half).setColor(255, 255, 255, alpha).setUv(0, 1)
                    .setOverlay(overlay).setLight(lit).setNormal(pose, 0, -1, 0);
            vc.addVertex(pose, -half, 0, -half).setColor(255, 255, 255, alpha).setUv(0, 0)
                    .setOverlay(overlay).setLight(lit).setNormal(pose, 0, -1, 0);
            ms.popPose();
        }
        // Flushes the field before the pod effects request other buffers.
        bufs.endBatch(RenderType.entityTranslucentEmissive(TEX));

        // Pod effects for the first 14 ticks: lightning streaks and glow/ring sprites at each pod.
        for (Well w : WELLS) {
            float age = clock - w.start() + pt;
            if (age > 14f) continue;
            var mech = mc.level.getEntity(w.mech());
            if (mech == null) continue;
            // Charge rises from 0 to 1 over 12 ticks; flasher stays 1 until tick 12 and then falls
            // to 0 by tick 14, so at age 13 it is 0.5.
            float charge = Mth.clamp(age / 12f, 0f, 1f);
            float flasher = age > 12f
                    ? Mth.clamp((14f - age) / 2f, 0f, 1f) : 1f;
            Camera camera = mc.gameRenderer.getMainCamera();
            int idx = 0;
            for (Vec3 p : pods(mech)) {
                idx++;
                // ── Fourteen lightning streaks per pod, pointing inward ──────────
                VertexConsumer bolt = bufs.getBuffer(RenderType.lightning());
                // The seed mixes the well start, the pod index and the half-tick count, so frames
                // within one half tick repeat the same bolts: ages 3.4 and 3.6 give seed terms 6
                // and 7.
                net.minecraft.util.RandomSource rs = net.minecraft.util.RandomSource.create(
                        w.start() * 31L + idx * 7L + (long) (age * 2));
                for (int k = 0; k < 14; k++) {
                    double dA = rs.nextDouble() * Math.PI * 2;
                    // Elevation ranges from -0.49 to 0.91 radians, so more bolts rise than sink.
                    double dE = (rs.nextDouble() - 0.35) * 1.4;
                    // Lengths run from 1.2 to 3.4 blocks at zero charge and from 1.2 to 2.3 at
                    // full charge.
                    double len = 1.2 + rs.nextDouble() * 2.2 * (1.0 - charge * 0.5);
                    Vec3 dir = new Vec3(Math.cos(dA) * Math.cos(dE), Math.sin(dE), Math.sin(dA) * Math.cos(dE));
                    Vec3 tip = p.add(dir.scale(len));
                    // The ribbon runs from the transparent tip to a bright point 35 to 75 percent
                    // of the way out, so it never touches the pod itself.
                    Vec3 turn = p.add(dir.scale(len * (0.35 + 0.4 * rs.nextDouble())));
                    streak(ms, bolt, tip.subtract(cam), turn.subtract(cam),
                            cam.subtract(turn).normalize(), 0.035f, (int) (200 * flasher));
                }
                // Flushed per pod, before the sprites flush their own batches.
                bufs.endBatch(RenderType.lightning());
                // ── Glow and ring sprites, swelling with the charge and bursting after tick 12 ──
                float emit = (0.35f + 0.95f * charge) * (0.9f + 0.1f * Mth.sin(age * 2.7f))
                        * (age > 12f
                        ? 1f + (age - 12f) * 0.8f : 1f);
                // Emit goes from about 0.33 to 0.35 at age 0 and about 1.2 to 1.3 at age 12, then
                // grows by 0.8 per tick as flasher drives alpha to 0.
                sprite(ms, bufs, GLOW, p.subtract(cam), camera, emit, 0f,
                        (int) (255 * flasher));
                // The ring is 1.7 times the glow, turns 9 degrees per tick, and each pod starts 40
                // degrees further on; charge fades it in.
                sprite(ms, bufs, RING, p.subtract(cam), camera, emit * 1.7f,
                        age * 9f + idx * 40f, (int) (220 * flasher * charge));
            }
        }
    }

    private static final ResourceLocation GLOW = ResourceLocation.fromNamespaceAndPath(
            "sandevistan", "textures/entity/mech/well_glow.png");
    private static final ResourceLocation RING = ResourceLocation.fromNamespaceAndPath(
            "sandevistan", "textures/entity/mech/well_ring.png");

    /** Camera-facing textured quad, flushed on its own. */
    private static void sprite(PoseStack ms, MultiBufferSource.BufferSource bufs,
            ResourceLocation tex, Vec3 at, Camera cam, float size, float spin, int alpha) {
        // Skips both the quad and the flush.
        if (alpha < 4) return; // nearly invisible
        VertexConsumer vc = bufs.getBuffer(RenderType.entityTranslucentEmissive(tex));
        ms.pushPose();
        ms.translate(at.x, at.y, at.z);
        // The camera rotation turns the quad's plane toward the viewer; the Z spin then turns it
        // within that plane.
        ms.mulPose(cam.rotation());
        ms.mulPose(Axis.ZP.rotationDegrees(spin));
        var pose = ms.last();
        int overlay = OverlayTexture.NO_OVERLAY;
        int lit = 0xF000F0;
        float h = size / 2;
        vc.addVertex(pose, -h, -h, 0).setColor(255, 255, 255, alpha).setUv(0, 1)
                .setOverlay(overlay).setLight(lit).setNormal(pose, 0, 0, 1);
        vc.addVertex(pose, h, -h, 0).setColor(255, 255, 255, alpha).setUv(1, 1)
                .setOverlay(overlay).setLight(lit).setNormal(pose, 0, 0, 1);
        vc.addVertex(pose, h, h, 0).setColor(255, 255, 255, alpha).setUv(1, 0)
                .setOverlay(overlay).setLight(lit).setNormal(pose, 0, 0, 1);
        vc.addVertex(pose, -h, h, 0).setColor(255, 255, 255, alpha).setUv(0, 0)
                .setOverlay(overlay).setLight(lit).setNormal(pose, 0, 0, 1);
        ms.popPose();
        // Each texture has its own render type, so every sprite is flushed right after its quad.
        bufs.endBatch(RenderType.entityTranslucentEmissive(tex));
    }

    /** Camera-facing ribbon from a to b, transparent at a and brightening toward b. */
    private static void streak(PoseStack ms, VertexConsumer vc, Vec3 a, Vec3 b, Vec3 toCam,
            float halfWidth, int alpha) {
        if (alpha < 4) return; // nearly invisible
        // The cross product is perpendicular to both the streak and the view, so the ribbon shows
        // its full width; when looking straight along the streak it is near zero and the streak is
        // skipped.
        Vec3 side = b.subtract(a).cross(toCam);
        if (side.lengthSqr() < 1e-8) return;
        Vec3 off = side.normalize().scale(halfWidth);
        Matrix4f m = ms.last().pose();
        // Only position and colour are written, matching the lightning render type; the a end gets
        // alpha 0, so the ribbon fades toward the tip.
        vc.addVertex(m, (float) (a.x - off.x), (float) (a.y - off.y), (float) (a.z - off.z))
                .setColor(60, 140, 255, 0);
        vc.addVertex(m, (float) (a.x + off.x), (float) (a.y + off.y), (float) (a.z + off.z))
                .setColor(60, 140, 255, 0);
        vc.addVertex(m, (float) (b.x + off.x), (float) (b.y + off.y), (float) (b.z + off.z))
                .setColor(170, 230, 255, alpha);
        vc.addVertex(m, (float) (b.x - off.x), (float) (b.y - off.y), (float) (b.z - off.z))
                .setColor(170, 230, 255, alpha);
    }

}
