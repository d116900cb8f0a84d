/*
 * Draws fading, colour-cycling copies of Max Tac entities along the path they cover while their
 * sandevistan is active, on the client only. Join events add client-side entities to an identity
 * set. Each client tick walks that set, appends a snapshot to an ordered list when an entity has
 * moved far enough since the previous tick, then ages and expires snapshots. In the after-entities
 * render stage each snapshot is drawn twice with one shared, lazily baked model: once tinted and
 * translucent, once with the glow texture. All state sits in static collections that are wiped
 * when the client has no level or player.
 */
package jp.valrotix.sandevistan.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.client.event.ClientTickEvent;
import jp.valrotix.nf.neoforge.client.event.RenderLevelStageEvent;
import jp.valrotix.nf.neoforge.event.entity.EntityJoinLevelEvent;
import jp.valrotix.sandevistan.MaxTacEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;

@EventBusSubscriber(modid = "sandevistan", value = Dist.CLIENT)
public final class MaxTacAfterimageRenderer {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("sandevistan", "textures/entity/max_tac.png");
    private static final ResourceLocation GLOW_TEXTURE = ResourceLocation.fromNamespaceAndPath("sandevistan", "textures/entity/max_tac_glow.png");
    private static final int LIFETIME_TICKS = 32;
    private static final int MAX_AFTERIMAGES_PER_MAXTAC = 10;
    private static final int MAX_TOTAL_AFTERIMAGES = 40;
    /**
     * Compared with a squared distance to avoid a square root: 0.75 × 0.75 = 0.5625, so a move of
     * 0.6 blocks in one tick (0.36) adds nothing, while 0.8 blocks (0.64) adds a snapshot.
     */
    private static final double STEP_SQUARED = 0.75D * 0.75D;
    /**
     * This is 90 ms of wall-clock time from System.nanoTime, so it is measured per frame and not
     * in ticks.
     */
    private static final long INVISIBLE_START_NANOS = 90_000_000L;
    private static final int COLOR_CYCLE_STEPS = 48;
    /**
     * Built once at class load and indexed by a snapshot's colorSequence modulo 48.
     */
    private static final int[] COLORS = buildGradientColors();

    /**
     * Global counter given to each new snapshot, so successive snapshots from any entity step one
     * colour along the gradient; it is reset to zero with the rest of the state.
     */
    private static long colorSequence;
    /**
     * Holds the previous tick's position for each entity that is in range and active. Removing an
     * entry makes the next tick only record a position, so no snapshot is made for a jump across
     * the gap.
     */
    private static final Map<MaxTacEntity, Vec3> LAST_POSITIONS = new IdentityHashMap<>();
    /**
     * Identity-based, so entities match by instance rather than equals; an entry leaves only when
     * its entity is removed or belongs to a different level.
     */
    private static final Set<MaxTacEntity> TRACKED = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Stays in creation order because snapshots are only ever appended, so index 0 is the oldest
     * overall and the first match for an entity is that entity's oldest.
     */
    private static final List<Afterimage> AFTERIMAGES = new ArrayList<>();
    /**
     * Count of each entity's entries in AFTERIMAGES, changed with every add and removal so the
     * per-entity cap is checked without scanning the list.
     */
    private static final Map<MaxTacEntity, Integer> AFTERIMAGE_COUNTS = new IdentityHashMap<>();
    /**
     * Baked on first render rather than at class load, because it needs the client's entity model
     * set.
     */
    private static MaxTacModel model;

    private MaxTacAfterimageRenderer() {
    }

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        // Only client-side joins are tracked; a repeated join of the same instance changes nothing
        // because TRACKED is a set.
        if (event.getLevel().isClientSide && event.getEntity() instanceof MaxTacEntity maxTac) {
            TRACKED.add(maxTac);
        }
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // Without a level or player, for example after leaving a world, every tracked entity and
        // snapshot is dropped so nothing keeps referring to the old level.
        if (minecraft.level == null || minecraft.player == null) {
            TRACKED.clear();
            LAST_POSITIONS.clear();
            AFTERIMAGES.clear();
            AFTERIMAGE_COUNTS.clear();
            colorSequence = 0L;
            return;
        }

        Iterator<MaxTacEntity> trackedIt = TRACKED.iterator();
        while (trackedIt.hasNext()) {
            MaxTacEntity maxTac = trackedIt.next();
            if (maxTac.isRemoved() || maxTac.level() != minecraft.level) {
                LAST_POSITIONS.remove(maxTac);
                trackedIt.remove();
                continue;
            }
            // Beyond 48 blocks (2304 squared) the entity stays tracked but its last position is
            // forgotten, so coming back into range creates no snapshot for the distance covered
            // while away.
            if (minecraft.player.distanceToSqr(maxTac) > 48.0D * 48.0D) {
                LAST_POSITIONS.remove(maxTac);
                continue;
            }

            // The same reset applies while inactive, so the first active tick only stores a
            // starting position.
            if (!maxTac.isSandevistanActive()) {
                LAST_POSITIONS.remove(maxTac);
                continue;
            }

            Vec3 current = maxTac.position();
            // put returns the old value, so one call both reads the previous position and stores
            // the current one; previous is null on the first eligible tick.
            Vec3 previous = LAST_POSITIONS.put(maxTac, current);
            if (previous != null && current.distanceToSqr(previous) >= STEP_SQUARED) {
                // Evicts this entity's oldest snapshots until its count is below 10, which leaves
                // room for the new one.
                while (AFTERIMAGE_COUNTS.getOrDefault(maxTac, 0) >= MAX_AFTERIMAGES_PER_MAXTAC) {
                    removeOldestAfterimage(maxTac);
                }

                // The global cap of 40 then drops the oldest snapshot of any entity and keeps that
                // owner's count in step.
                if (AFTERIMAGES.size() >= MAX_TOTAL_AFTERIMAGES) {
                    Afterimage oldest = AFTERIMAGES.remove(0);
                    decrementAfterimageCount(oldest.source);
                }

                // Position and rotation are copied now; the source reference is kept for posing at
                // render time and for removal checks.
                AFTERIMAGES.add(new Afterimage(current, maxTac.getYRot(), maxTac.getXRot(), maxTac, colorSequence++));
                AFTERIMAGE_COUNTS.merge(maxTac, 1, Integer::sum);
            }
        }

        // This runs after spawning, so a new snapshot already has age 1 at its first render; it is
        // removed on the tick its age reaches 32, or as soon as its source entity is removed.
        Iterator<Afterimage> afterimageIt = AFTERIMAGES.iterator();
        while (afterimageIt.hasNext()) {
            Afterimage afterimage = afterimageIt.next();
            afterimage.age++;
            if (afterimage.age >= LIFETIME_TICKS || afterimage.source.isRemoved()) {
                afterimageIt.remove();
                decrementAfterimageCount(afterimage.source);
            }
        }
    }

    /**
     * Relies on creation order, so the first entry with this source is its oldest; does nothing if
     * no entry matches.
     */
    private static void removeOldestAfterimage(MaxTacEntity source) {
        for (int i = 0; i < AFTERIMAGES.size(); i++) {
            if (AFTERIMAGES.get(i).source == source) {
                AFTERIMAGES.remove(i);
                decrementAfterimageCount(source);
                return;
            }
        }
    }

    /**
     * The key is removed rather than set to zero, so an entity without snapshots has no entry and
     * getOrDefault yields 0.
     */
    private static void decrementAfterimageCount(MaxTacEntity source) {
        int count = AFTERIMAGE_COUNTS.getOrDefault(source, 0);
        if (count <= 1) {
            AFTERIMAGE_COUNTS.remove(source);
        } else {
            AFTERIMAGE_COUNTS.put(source, count - 1);
        }
    }

    @SubscribeEvent
    public static void renderAfterimages(RenderLevelStageEvent event) {
        // Only the after-entities stage draws anything, and an empty list skips all setup.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES || AFTERIMAGES.isEmpty()) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return;
        }

        if (model == null) {
            model = new MaxTacModel(minecraft.getEntityModels().bakeLayer(MaxTacModel.LAYER));
        }

        // Snapshot positions are made relative to this camera position before they are translated.
        Vec3 camera = minecraft.gameRenderer.getMainCamera().getPosition();
        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource.BufferSource buffer = minecraft.renderBuffers().bufferSource();
        RenderType renderType = RenderType.entityTranslucent(TEXTURE);
        long nowNanos = System.nanoTime();

        for (Afterimage afterimage : AFTERIMAGES) {
            // Freshly spawned afterimages stay hidden briefly so they don't overlap the entity itself
            if (nowNanos - afterimage.createdAtNanos < INVISIBLE_START_NANOS) {
                continue;
            }

            // Alpha falls with the square of the remaining life: age 1 gives about 159, age 16
            // gives 170 × 0.25 = 42, age 25 gives 8 and age 26 gives 5. The cutoff below hides 5,
            // so snapshots show up to age 25.
            float progress = afterimage.age / (float) LIFETIME_TICKS;
            float fade = 1.0F - progress;
            int alpha = Math.max(0, (int) (170.0F * fade * fade));
            if (alpha < 8) {
                continue;
            }

            // floorMod keeps the index within 0..47 even if the narrowed sequence is negative; for
            // example, sequence 50 picks colour 2.
            int rgb = COLORS[Math.floorMod((int) afterimage.colorSequence, COLOR_CYCLE_STEPS)];
            // Alpha goes in the top byte of an ARGB tint over the gradient's RGB.
            int color = (alpha << 24) | rgb;

            poseStack.pushPose();
            poseStack.translate(afterimage.position.x - camera.x, afterimage.position.y - camera.y + 1.5D,
                    afterimage.position.z - camera.z);
            // These are the orientation steps of the standard living-entity renderer: rotate by
            // 180 minus the stored yaw, then flip X and Y because model parts are built with Y
            // pointing down. The legs end 24 pixels (1.5 blocks) below the model origin, so the
            // 1.5 lift puts the feet at the stored position.
            poseStack.mulPose(Axis.YP.rotationDegrees(180.0F - afterimage.yaw));
            poseStack.scale(-1.0F, -1.0F, 1.0F);
            // Every snapshot shares this one model, so its flags are reset before each draw.
            // prepareMobModel and setupAnim read the live source entity; of the animation inputs,
            // only head pitch comes from the snapshot, while limb swing, age and head yaw are
            // zero.
            model.young = false;
            model.crouching = false;
            model.prepareMobModel(afterimage.source, 0.0F, 0.0F, 0.0F);
            model.setupAnim(afterimage.source, 0.0F, 0.0F, 0.0F, 0.0F, afterimage.pitch);
            // The tint carries the fading alpha and the gradient colour; light is a fixed packed
            // value, not the world light at the snapshot.
            model.renderToBuffer(poseStack, buffer.getBuffer(renderType), 0xF000F0, OverlayTexture.NO_OVERLAY, color);

            // The second pass draws the whole model again with the glow texture in the eyes render
            // type, untinted at full alpha, so it does not follow the tinted pass's fade.
            VertexConsumer optics = buffer.getBuffer(RenderType.eyes(GLOW_TEXTURE));
            model.renderToBuffer(poseStack, optics, 0xF000F0, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
            poseStack.popPose();
        }

        // Both buffers are flushed once, after all snapshots, so each render type is drawn in one
        // batch.
        buffer.endBatch(renderType);
        buffer.endBatch(RenderType.eyes(GLOW_TEXTURE));
    }

    /**
     * Interpolates linearly across four segments between five colour stops; the last stop equals
     * the first, so the cycle wraps without a jump, and 48 steps give 12 per segment. For i = 6,
     * phase 0.125 and scaled 0.5 select segment 0 at its halfway point, giving r 55, g 238, b 173.
     * Math.min keeps segment + 1 inside the stop array.
     */
    private static int[] buildGradientColors() {
        int[][] stops = {
                {70, 220, 255},
                {40, 255, 90},
                {255, 235, 45},
                {255, 55, 45},
                {70, 220, 255}
        };
        int[] colors = new int[COLOR_CYCLE_STEPS];
        for (int i = 0; i < colors.length; i++) {
            float phase = i / (float) COLOR_CYCLE_STEPS;
            float scaled = phase * 4.0F;
            int segment = Math.min(3, (int) scaled);
            float local = scaled - segment;
            int r = Math.round(stops[segment][0] + (stops[segment + 1][0] - stops[segment][0]) * local);
            int g = Math.round(stops[segment][1] + (stops[segment + 1][1] - stops[segment][1]) * local);
            int b = Math.round(stops[segment][2] + (stops[segment + 1][2] - stops[segment][2]) * local);
            // Packed as 0xRRGGBB with no alpha; the renderer adds alpha later.
            colors[i] = (r << 16) | (g << 8) | b;
        }
        return colors;
    }

    /**
     * Snapshot of one entity's position and rotation, with its colour index, its wall-clock
     * creation time and a tick age that onClientTick increments.
     */
    private static final class Afterimage {
        private final Vec3 position;
        private final float yaw;
        private final float pitch;
        private final MaxTacEntity source;
        private final long colorSequence;
        private final long createdAtNanos;
        private int age;

        private Afterimage(Vec3 position, float yaw, float pitch, MaxTacEntity source, long colorSequence) {
            this.position = position;
            this.yaw = yaw;
            this.pitch = pitch;
            this.source = source;
            this.colorSequence = colorSequence;
            this.createdAtNanos = System.nanoTime();
        }
    }
}
