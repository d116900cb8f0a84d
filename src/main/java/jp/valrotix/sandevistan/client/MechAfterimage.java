package jp.valrotix.sandevistan.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.client.event.ClientTickEvent;
import jp.valrotix.nf.neoforge.client.event.RenderLevelStageEvent;
import jp.valrotix.nf.neoforge.client.event.RenderLivingEvent;
import jp.valrotix.sandevistan.CyberSkeletonEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;

/**
 * Motion afterimages for {@link CyberSkeletonEntity}: while Sandevistan is
 * active and the local player rides the skeleton, moving leaves a trail of
 * translucent copies of the model tinted along a looping gradient
 * (cyan → green → yellow → red → cyan).
 *
 * <p>Each ghost stores the part poses captured when the model last rendered,
 * and is drawn at its spawn position with the same {@link CyberSkeletonModel}.
 */
@EventBusSubscriber(modid = "sandevistan", value = Dist.CLIENT)
public final class MechAfterimage {

    /**
     * LIFE is in client ticks. MAX caps the trail, and the oldest ghost is dropped first.
     */
    private static final int LIFE = 40;
    private static final int MAX = 48;
    // a ghost spawns every 0.45 blocks of movement; standing still spawns none
    private static final double CAPTURE_SQR = 0.2025;
    // gradient stops; cyan repeated at the end so the colours loop
    private static final int[][] STOPS = {
            {70, 220, 255}, {40, 255, 90}, {255, 235, 45},
            {255, 55, 45}, {70, 220, 255}};

    /**
     * age is a one-element array so tick can count it up in place, even though records are
     * immutable.
     */
    private record Ghost(Vec3 pos, float yaw, List<PartPose> pose, long seq,
                         int[] age) {}

    private static final List<Ghost> GHOSTS = new ArrayList<>();
    /**
     * Each capture swaps in a new list and never changes an old one, so a ghost can keep a
     * reference to it.
     */
    private static List<PartPose> latest;
    private static Vec3 lastPos;
    private static long seq;
    private static Field activeField;

    private MechAfterimage() {}

    /** Read the Sandevistan afterimage driver's private tick counter (client). */
    private static boolean sandevistanActive() {
        // Any reflection failure reads as inactive, so the trail simply stops rather than
        // throwing.
        try {
            if (activeField == null) {
                activeField = AfterimageRenderer.class
                        .getDeclaredField("activeTicks");
                activeField.setAccessible(true);
            }
            // Passing null reads a static field.
            return activeField.getInt(null) > 0;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false;
        }
    }

    /** The skeleton the local player is riding, or null. */
    private static CyberSkeletonEntity piloted() {
        LocalPlayer p = Minecraft.getInstance().player;
        if (p == null || !(p.getVehicle() instanceof CyberSkeletonEntity cs)) {
            return null;
        }
        return cs;
    }

    /** Capture the pilot's CURRENT pose the frame its model renders. */
    @SubscribeEvent
    public static void captureModel(RenderLivingEvent.Post<?, ?> event) {
        // This fires for every living entity rendered; only the skeleton the local player rides is
        // captured.
        if (event.getEntity() != piloted()) return;
        if (!(event.getRenderer().getModel() instanceof CyberSkeletonModel m)) return;
        List<PartPose> snap = new ArrayList<>();
        // The poses are stored in getAllParts order. render loads them back by index in that same
        // order.
        m.root().getAllParts().forEach(p -> snap.add(p.storePose()));
        latest = snap;
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        CyberSkeletonEntity cs = piloted();
        // Clearing lastPos means the next active tick starts over without spawning, so a gap in
        // activity never produces one long jump.
        if (cs == null || !sandevistanActive() || latest == null) {
            lastPos = null;
        } else {
            Vec3 pos = cs.position();
            if (lastPos == null) {
                lastPos = pos; // first frame establishes, no spawn
            } else if (pos.distanceToSqr(lastPos) >= CAPTURE_SQR) {
                if (GHOSTS.size() >= MAX) GHOSTS.remove(0);
                GHOSTS.add(new Ghost(lastPos, cs.yBodyRot, latest, seq++,
                        new int[]{0}));
                lastPos = pos;
            }
        }
        // Ageing runs even while inactive, so leftover ghosts still fade out and expire.
        for (Iterator<Ghost> it = GHOSTS.iterator(); it.hasNext(); ) {
            if (++it.next().age()[0] >= LIFE) it.remove();
        }
    }

    /** Smoothstep through the stops by ghost sequence. */
    private static int gradient(long seq) {
        // The sequence wraps every MAX ghosts across 4 segments. For example, seq 18 gives t 1.5,
        // i 1, s 0.5, so RGB is (148, 245, 68), halfway from green to yellow.
        float t = (Math.floorMod(seq, MAX) / (float) MAX) * (STOPS.length - 1);
        // Clamped so that i + 1 stays a valid stop index.
        int i = Math.min(STOPS.length - 2, (int) t);
        float f = t - i;
        float s = f * f * (3 - 2 * f); // cubic ease, so the seams melt
        int r = Math.round(STOPS[i][0] + (STOPS[i + 1][0] - STOPS[i][0]) * s);
        int g = Math.round(STOPS[i][1] + (STOPS[i + 1][1] - STOPS[i][1]) * s);
        int b = Math.round(STOPS[i][2] + (STOPS[i + 1][2] - STOPS[i][2]) * s);
        // Returns RGB only; render ORs in the alpha byte.
        return (r << 16) | (g << 8) | b;
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES
                || GHOSTS.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        CyberSkeletonEntity cs = piloted();
        if (cs == null) { // dismounted: leave no frozen ghosts
            GHOSTS.clear();
            return;
        }
        if (!(mc.getEntityRenderDispatcher().getRenderer(cs)
                instanceof CyberSkeletonRenderer renderer)) return;
        CyberSkeletonModel model = renderer.getModel();

        List<ModelPart> parts = model.root().getAllParts().toList();
        // preserve the live renderer's current pose — the ghost pass must not
        // leave its last-loaded pose behind for the next frame's animations
        List<PartPose> live = new ArrayList<>();
        parts.forEach(p -> live.add(p.storePose()));

        ResourceLocation tex = renderer.getTextureLocation(cs);
        MultiBufferSource.BufferSource buffer = mc.renderBuffers().bufferSource();
        RenderType type = RenderType.entityTranslucent(tex);
        VertexConsumer vc = buffer.getBuffer(type);
        // The stage's pose stack is camera-relative, so ghost positions are offset by the camera
        // position.
        Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
        PoseStack ps = event.getPoseStack();
        float base = 1.6f; // base model scale

        for (Ghost ghost : GHOSTS) {
            float fade = 1f - ghost.age()[0] / (float) LIFE;
            // At age 20 the fade is 0.5, giving alpha 37. From age 31 the alpha drops below 8 and
            // the ghost is skipped.
            int alpha = (int) (150f * fade * fade); // quadratic fall
            // A pose list whose size doesn't match the current parts is skipped, so loadPose never
            // indexes past either list.
            if (alpha < 8 || ghost.pose().size() != parts.size()) continue;
            for (int i = 0; i < parts.size(); i++) {
                parts.get(i).loadPose(ghost.pose().get(i));
            }
            ps.pushPose();
            ps.translate(ghost.pos().x - cam.x, ghost.pos().y - cam.y,
                    ghost.pos().z - cam.z);
            // This mirrors the standard living-entity setup: rotate by 180 minus yaw, flip X and
            // Y, then shift down by 1.501.
            ps.mulPose(Axis.YP.rotationDegrees(180f - ghost.yaw()));
            ps.scale(-1f, -1f, 1f);
            // slightly larger than the live model
            float s = base * 1.02f;
            ps.scale(s, s, s);
            ps.translate(0f, -1.501f, 0f); // ground offset
            // Full-bright light keeps ghosts from darkening in shadow. Translucent rendering is
            // what lets the per-ghost alpha show.
            model.renderToBuffer(ps, vc, 0xF000F0,
                    OverlayTexture.NO_OVERLAY, (alpha << 24) | gradient(ghost.seq()));
            ps.popPose();
        }
        // Flushes the ghost vertices during this stage instead of leaving them in the shared
        // buffer for a later batch.
        buffer.endBatch(type);

        for (int i = 0; i < parts.size(); i++) parts.get(i).loadPose(live.get(i));
    }
}
