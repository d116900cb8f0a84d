/*
 * Draws a fading trail of translucent player copies behind the local player while a timed effect
 * runs. begin arms a capture window; on each client tick while it is open, once the player has
 * moved far enough from the last capture point, an Afterimage is stored from the pose last saved
 * during the player's render, placed at that earlier point. Every afterimage ages each tick and is
 * dropped at a fixed age, and after entities render each one is drawn with the player's model and
 * skin, tinted from a looping gradient and faded by age. All state is static and shared between
 * these event handlers, and clear resets it when the player is missing or dead.
 */
package jp.valrotix.sandevistan.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.valrotix.sandevistan.CyberwareData;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.client.event.ClientTickEvent;
import jp.valrotix.nf.neoforge.client.event.RenderLevelStageEvent;
import jp.valrotix.nf.neoforge.client.event.RenderPlayerEvent;

@EventBusSubscriber(modid = "sandevistan", value = Dist.CLIENT)
public final class AfterimageRenderer {
    /**
     * Number of client ticks begin opens capture for; once it runs out no new images are made, but
     * existing ones keep aging out.
     */
    private static final int EFFECT_TICKS = 400;
    /**
     * Lifetime of each afterimage in ticks, also the divisor for the fade in renderAfterimages.
     */
    private static final int AFTERIMAGE_TICKS = 48;
    /**
     * Caps on stored images per installed model; when a cap is reached the oldest entry is evicted
     * before a new one is added.
     */
    private static final int MAX_AFTERIMAGES = 20;
    private static final int DAVID_MAX_AFTERIMAGES = 120;
    private static final int APOGEE_MAX_AFTERIMAGES = 96;
    private static final int DYNALAR_MAX_AFTERIMAGES = 40;
    /**
     * Half a second in nanoseconds, compared against System.nanoTime differences.
     */
    private static final long FIRST_INVISIBLE_NANOS = 500_000_000L;
    /**
     * Thresholds are squared so they compare directly with distanceToSqr; for example 0.75 blocks
     * becomes 0.5625.
     */
    private static final double CAPTURE_DISTANCE_SQR = 0.75D * 0.75D;
    private static final double DAVID_CAPTURE_DISTANCE_SQR = 0.0625D * 0.0625D;
    private static final double APOGEE_CAPTURE_DISTANCE_SQR = 0.125D * 0.125D;
    private static final double DYNALAR_CAPTURE_DISTANCE_SQR = 0.375D * 0.375D;
    /**
     * Kept in capture order, so index 0 is always the oldest image.
     */
    private static final List<Afterimage> AFTERIMAGES = new ArrayList<>();

    /**
     * Remaining capture ticks; zero also stops onPlayerRendered from saving poses.
     */
    private static int activeTicks;
    /**
     * Point of the last capture; a new image is placed here, not at the current position, and it
     * only moves when the threshold is crossed, so small per-tick steps add up until they reach
     * it.
     */
    private static Vec3 lastPosition;
    private static final int COLOR_CYCLE_STEPS = 48;
    private static final int[] GRADIENT_RGB = buildGradientColors();
    /**
     * Increases once per captured image, so successive images step through the gradient and wrap
     * after 48 images.
     */
    private static long colorSequence;
    /**
     * Null until the player is rendered after begin, so no images can be captured before the first
     * frame.
     */
    private static PoseSnapshot latestRenderedPose;

    private AfterimageRenderer() {
    }

    /**
     * Dead players get a full clear instead; otherwise the list and colour index are reset so each
     * run starts at the first gradient colour with its first image flagged.
     */
    public static void begin(AbstractClientPlayer player) {
        if (!player.isAlive()) {
            clear();
            return;
        }

        activeTicks = EFFECT_TICKS;
        lastPosition = player.position();
        AFTERIMAGES.clear();
        colorSequence = 0L;
        latestRenderedPose = null;
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        AbstractClientPlayer player = minecraft.player;
        if (player == null || !player.isAlive()) {
            clear();
            return;
        }

        if (activeTicks > 0) {
            activeTicks--;

            Vec3 current = player.position();
            if (lastPosition == null) {
                lastPosition = current;
            } else if (current.distanceToSqr(lastPosition) >= captureDistanceSqr(player)) {
                PoseSnapshot capturedPose = latestRenderedPose;
                if (capturedPose != null) {
                    if (AFTERIMAGES.size() >= maxAfterimages(player)) {
                        AFTERIMAGES.remove(0);
                    }
                    Vec3 afterimagePosition = lastPosition;
                    // True whenever the list is empty, which also happens mid-run after all
                    // earlier images have aged out.
                    boolean firstAfterimage = AFTERIMAGES.isEmpty();
                    AFTERIMAGES.add(new Afterimage(
                            afterimagePosition,
                            player.yBodyRot,
                            player.getXRot(),
                            player.isCrouching(),
                            capturedPose,
                            colorSequence++,
                            firstAfterimage
                    ));
                }
                lastPosition = current;
            }
        }

        // Aging runs even after activeTicks reaches zero, so the trail finishes fading instead of
        // vanishing.
        Iterator<Afterimage> iterator = AFTERIMAGES.iterator();
        while (iterator.hasNext()) {
            Afterimage image = iterator.next();
            image.age++;
            if (image.age >= AFTERIMAGE_TICKS) {
                iterator.remove();
            }
        }
    }

    private static boolean davidModel(AbstractClientPlayer player) {
        return CyberwareData.clientInstalled(player, CyberwareData.Type.DAVID_SANDEVISTAN);
    }

    private static boolean apogeeModel(AbstractClientPlayer player) {
        return CyberwareData.clientInstalled(player, CyberwareData.Type.SANDEVISTAN);
    }

    private static boolean dynalarModel(AbstractClientPlayer player) {
        // Looks the model type up by constant name through Enum.valueOf.
        return CyberwareData.clientInstalled(player, Enum.valueOf(CyberwareData.Type.class, "DYNALAR_SANDEVISTAN"));
    }

    /**
     * Checks run in a fixed order (david, dynalar, apogee, default), so if several are installed
     * the first match wins; maxAfterimages uses the same order.
     */
    private static double captureDistanceSqr(AbstractClientPlayer player) {
        if (davidModel(player)) {
            return DAVID_CAPTURE_DISTANCE_SQR;
        }
        if (dynalarModel(player)) {
            return DYNALAR_CAPTURE_DISTANCE_SQR;
        }
        if (apogeeModel(player)) {
            return APOGEE_CAPTURE_DISTANCE_SQR;
        }
        return CAPTURE_DISTANCE_SQR;
    }

    private static int maxAfterimages(AbstractClientPlayer player) {
        if (davidModel(player)) {
            return DAVID_MAX_AFTERIMAGES;
        }
        if (dynalarModel(player)) {
            return DYNALAR_MAX_AFTERIMAGES;
        }
        if (apogeeModel(player)) {
            return APOGEE_MAX_AFTERIMAGES;
        }
        return MAX_AFTERIMAGES;
    }

    @SubscribeEvent
    public static void onPlayerRendered(RenderPlayerEvent.Post event) {
        if (activeTicks <= 0) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || event.getEntity() != minecraft.player) {
            return;
        }

        PlayerModel<?> model = event.getRenderer().getModel();
        latestRenderedPose = snapshot(model);
    }

    @SubscribeEvent
    public static void renderAfterimages(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES || AFTERIMAGES.isEmpty()) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        AbstractClientPlayer player = minecraft.player;
        if (player == null || !player.isAlive()) {
            clear();
            return;
        }

        // Only a PlayerRenderer exposes the PlayerModel and skin needed to redraw the player.
        EntityRenderer<? super AbstractClientPlayer> renderer = minecraft.getEntityRenderDispatcher().getRenderer(player);
        if (!(renderer instanceof PlayerRenderer playerRenderer)) {
            return;
        }

        PlayerModel<AbstractClientPlayer> model = playerRenderer.getModel();
        Vec3 camera = minecraft.gameRenderer.getMainCamera().getPosition();
        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource.BufferSource buffer = minecraft.renderBuffers().bufferSource();
        ResourceLocation playerSkin = playerRenderer.getTextureLocation(player);
        // All images share one translucent buffer using the player's current skin, which is
        // flushed once by endBatch after the loop.
        RenderType afterimageType = RenderType.entityTranslucent(playerSkin);
        VertexConsumer consumer = buffer.getBuffer(afterimageType);
        long nowNanos = System.nanoTime();

        for (Afterimage image : AFTERIMAGES) {
            // The first afterimage of a run stays hidden for a short moment after capture
            if (image.firstAfterimage && nowNanos - image.createdAtNanos < FIRST_INVISIBLE_NANOS) {
                continue;
            }

            // Alpha falls quadratically from 170; at age 12 progress is 0.25, fade 0.75, alpha 95.
            // From age 38 alpha drops below 8, so images are skipped for their last ten ticks.
            int visibleAge = Math.max(0, image.age);
            int visibleLifetime = Math.max(1, AFTERIMAGE_TICKS);
            float progress = Math.min(1.0F, visibleAge / (float) visibleLifetime);
            float fade = 1.0F - progress;
            int alpha = (int) (170.0F * fade * fade);
            if (alpha < 8) {
                continue;
            }

            // The long index is cast to int and floorMod keeps the result within the 48-entry
            // table.
            int rgb = GRADIENT_RGB[Math.floorMod((int) image.colorSequence, GRADIENT_RGB.length)];
            // Alpha goes into the top byte to form an ARGB colour for renderToBuffer.
            int color = (alpha << 24) | rgb;

            poseStack.pushPose();
            // The 1.5 lift combined with the negative Y scale below flips the model's
            // downward-growing space upright and stands its feet at the stored position.
            poseStack.translate(
                    image.position.x - camera.x,
                    image.position.y - camera.y + 1.5D,
                    image.position.z - camera.z
            );
            // Turns the model to face the body yaw recorded at capture.
            poseStack.mulPose(Axis.YP.rotationDegrees(180.0F - image.yaw));
            poseStack.scale(-1.055F, -1.015F, 1.055F);

            // Writes into the renderer's shared model, overwriting whatever state it was left in
            // by the last player render.
            model.young = false;
            model.crouching = image.crouching;
            image.pose.apply(model);

            // Full-bright light makes the copies ignore world lighting.
            model.renderToBuffer(poseStack, consumer, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, color);
            poseStack.popPose();
        }
        buffer.endBatch(afterimageType);
    }

    private static int[] buildGradientColors() {
        // Five RGB stops whose first and last match, so the 48-step cycle loops without a seam.
        int[][] stops = {
                {70, 220, 255},
                {40, 255, 90},
                {255, 235, 45},
                {255, 55, 45},
                {70, 220, 255}
        };
        int[] colors = new int[COLOR_CYCLE_STEPS];
        for (int i = 0; i < colors.length; i++) {
            // Maps each step to a segment and a position within it; for step 6, scaled is 0.5,
            // segment 0, the smoothstep keeps t at 0.5, giving (55, 238, 173).
            float phase = i / (float) colors.length;
            float scaled = phase * (stops.length - 1);
            int segment = Math.min(stops.length - 2, (int) scaled);
            float t = scaled - segment;
            // Smoothstep eases in and out of each stop instead of blending linearly.
            t = t * t * (3.0F - 2.0F * t);
            int r = Math.round(stops[segment][0] + (stops[segment + 1][0] - stops[segment][0]) * t);
            int g = Math.round(stops[segment][1] + (stops[segment + 1][1] - stops[segment][1]) * t);
            int b = Math.round(stops[segment][2] + (stops[segment + 1][2] - stops[segment][2]) * t);
            colors[i] = (r << 16) | (g << 8) | b;
        }
        return colors;
    }

    /**
     * Leaves colorSequence alone; only begin resets it.
     */
    public static void clear() {
        activeTicks = 0;
        lastPosition = null;
        AFTERIMAGES.clear();
        latestRenderedPose = null;
    }

    /**
     * Copies only the six base part rotations; overlay layers are rebuilt from them in apply.
     */
    private static PoseSnapshot snapshot(PlayerModel<?> model) {
        return new PoseSnapshot(
                model.head.xRot, model.head.yRot, model.head.zRot,
                model.body.xRot, model.body.yRot, model.body.zRot,
                model.rightArm.xRot, model.rightArm.yRot, model.rightArm.zRot,
                model.leftArm.xRot, model.leftArm.yRot, model.leftArm.zRot,
                model.rightLeg.xRot, model.rightLeg.yRot, model.rightLeg.zRot,
                model.leftLeg.xRot, model.leftLeg.yRot, model.leftLeg.zRot
        );
    }

    private record PoseSnapshot(
            float headX, float headY, float headZ,
            float bodyX, float bodyY, float bodyZ,
            float rightArmX, float rightArmY, float rightArmZ,
            float leftArmX, float leftArmY, float leftArmZ,
            float rightLegX, float rightLegY, float rightLegZ,
            float leftLegX, float leftLegY, float leftLegZ
    ) {
        /**
         * Base parts are set first because the hat, jacket, sleeves and pants are then copied from
         * them to stay aligned.
         */
        private void apply(PlayerModel<?> model) {
            model.head.setRotation(this.headX, this.headY, this.headZ);
            model.hat.copyFrom(model.head);
            model.body.setRotation(this.bodyX, this.bodyY, this.bodyZ);
            model.rightArm.setRotation(this.rightArmX, this.rightArmY, this.rightArmZ);
            model.leftArm.setRotation(this.leftArmX, this.leftArmY, this.leftArmZ);
            model.rightLeg.setRotation(this.rightLegX, this.rightLegY, this.rightLegZ);
            model.leftLeg.setRotation(this.leftLegX, this.leftLegY, this.leftLegZ);
            model.jacket.copyFrom(model.body);
            model.rightSleeve.copyFrom(model.rightArm);
            model.leftSleeve.copyFrom(model.leftArm);
            model.rightPants.copyFrom(model.rightLeg);
            model.leftPants.copyFrom(model.leftLeg);
        }
    }

    /**
     * One stored trail copy; everything except age is fixed at capture time.
     */
    private static final class Afterimage {
        private final Vec3 position;
        private final float yaw;
        private final float pitch;
        private final boolean crouching;
        private final PoseSnapshot pose;
        private final long colorSequence;
        private final boolean firstAfterimage;
        private final long createdAtNanos;
        private int age;

        private Afterimage(
                Vec3 position,
                float yaw,
                float pitch,
                boolean crouching,
                PoseSnapshot pose,
                long colorSequence,
                boolean firstAfterimage
        ) {
            this.position = position;
            this.yaw = yaw;
            this.pitch = pitch;
            this.crouching = crouching;
            this.pose = pose;
            this.colorSequence = colorSequence;
            this.firstAfterimage = firstAfterimage;
            // Creation time used to keep the first image of a run hidden briefly.
            this.createdAtNanos = System.nanoTime();
        }
    }
}
