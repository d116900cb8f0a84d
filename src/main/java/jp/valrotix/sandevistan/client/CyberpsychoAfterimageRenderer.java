/*
 * Keeps a client-side trail of translucent afterimages behind cyberpsycho entities while their
 * Sandevistan is active. Entities join TRACKED when they enter a client level. Each client tick
 * checks every tracked entity within 48 blocks whose Sandevistan is on, and records a snapshot of
 * position, rotation, crouch state and colour sequence whenever it has moved at least 0.75 blocks
 * since the previous tick. The tick then ages every snapshot. At the after-entities render stage,
 * each snapshot older than 90 ms is drawn as a model tinted by a cycling gradient, with alpha
 * fading over its lifetime. All of this state is static, is shared by the tick and render
 * handlers, and is wiped whenever there is no level or player.
 */
package jp.valrotix.sandevistan.client;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.client.event.ClientTickEvent;
import jp.valrotix.nf.neoforge.client.event.RenderLevelStageEvent;
import jp.valrotix.nf.neoforge.event.entity.EntityJoinLevelEvent;
import jp.valrotix.sandevistan.AdamSmasherEntity;
import jp.valrotix.sandevistan.CyberpsychoEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;

/**
 * Draws fading, colour-cycling afterimages behind cyberpsychos while their
 * Sandevistan is active.
 */
@EventBusSubscriber(modid = "sandevistan", value = Dist.CLIENT)
public final class CyberpsychoAfterimageRenderer {
    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("minecraft", "textures/entity/player/wide/steve.png");
    private static final ResourceLocation CYBERPSYCHO_FACE_FIX =
            ResourceLocation.fromNamespaceAndPath("sandevistan", "textures/entity/face_fix_steve.png");
    private static final ResourceLocation CYBERPSYCHO_RED_EYES =
            ResourceLocation.fromNamespaceAndPath("sandevistan", "textures/entity/red_eyes.png");
    private static final ResourceLocation ADAM_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("sandevistan", "textures/entity/adam_smasher.png");
    /**
     * Lifetime in client ticks; ageAfterimages drops an afterimage once its age reaches this
     * value.
     */
    private static final int CYBERPSYCHO_LIFETIME_TICKS = 32;
    private static final int ADAM_LIFETIME_TICKS = 32;
    /**
     * Squared so the per-tick movement test needs no square root; it equals a 0.75-block step.
     */
    private static final double CYBERPSYCHO_STEP_SQUARED = 0.75 * 0.75;
    private static final double ADAM_STEP_SQUARED = 0.75 * 0.75;
    /**
     * Per-source cap; when it is reached, the oldest afterimages of that same source are evicted
     * first.
     */
    private static final int MAX_CYBERPSYCHO_AFTERIMAGES = 10;
    private static final int MAX_ADAM_AFTERIMAGES = 10;
    /**
     * Global cap across all sources; when it is reached, the head of AFTERIMAGES (the oldest of
     * any source) is evicted.
     */
    private static final int MAX_TOTAL_AFTERIMAGES = 40;
    /**
     * Compared against System.nanoTime() minus createdAtNanos, so the delay is wall-clock time and
     * does not depend on tick rate.
     */
    private static final long AFTERIMAGE_INVISIBLE_START_NANOS = 90_000_000L; // 1.8 client ticks.
    /**
     * Colour index is colorSequence modulo this, so 48 consecutive afterimages pass through one
     * full gradient cycle.
     */
    private static final int COLOR_CYCLE_STEPS = 48;
    // Gradient: cyan -> neon green -> yellow -> red, then back to cyan.
    private static final int[] GRADIENT_RGB = buildGradientColors();
    /**
     * Global counter, post-incremented for each new afterimage and reset to 0 when the world goes
     * away.
     */
    private static long nextColorSequence;
    /**
     * Removing an entry when the entity is out of range or inactive means the first tick back only
     * records a position, so no afterimage bridges the gap.
     */
    private static final Map<CyberpsychoEntity, Vec3> LAST_POSITIONS = new IdentityHashMap<>();

    private static final Set<CyberpsychoEntity> TRACKED = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Appended in creation order, so index 0 is always the oldest afterimage; eviction and
     * removeOldestAfterimage rely on this.
     */
    private static final List<Afterimage> AFTERIMAGES = new ArrayList<>();
    /**
     * Live afterimage count per source, kept in step with AFTERIMAGES; a key is removed when its
     * count would drop to zero.
     */
    private static final Map<CyberpsychoEntity, Integer> AFTERIMAGE_COUNTS = new IdentityHashMap<>();
    private static final Map<CyberpsychoEntity, SkinData> SOURCE_SKINS = new IdentityHashMap<>();
    /**
     * Baked lazily on first render and reused for every afterimage, so per-draw state must be
     * reset before each use.
     */
    private static PlayerModel<CyberpsychoEntity> wideModel;
    private static PlayerModel<CyberpsychoEntity> slimModel;
    private static AdamSmasherModel<AdamSmasherEntity> adamModel;

    private CyberpsychoAfterimageRenderer() {
    }

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        // Only client-level joins are tracked; server-side joins are ignored.
        if (event.getLevel().isClientSide() && event.getEntity() instanceof CyberpsychoEntity cyberpsycho) {
            TRACKED.add(cyberpsycho);
        }
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // With no world, everything is discarded so that entities and afterimages from a previous
        // world are not kept.
        if (minecraft.level == null || minecraft.player == null) {
            TRACKED.clear();
            LAST_POSITIONS.clear();
            AFTERIMAGES.clear();
            AFTERIMAGE_COUNTS.clear();
            SOURCE_SKINS.clear();
            nextColorSequence = 0L;
            return;
        }

        Iterator<CyberpsychoEntity> tracked = TRACKED.iterator();
        while (tracked.hasNext()) {
            CyberpsychoEntity cyberpsycho = tracked.next();
            // Gone or in another level: all tracking for the entity is dropped, but its existing
            // afterimages stay in AFTERIMAGES until they age out.
            if (cyberpsycho.isRemoved() || cyberpsycho.level() != minecraft.level) {
                LAST_POSITIONS.remove(cyberpsycho);
                SOURCE_SKINS.remove(cyberpsycho);
                tracked.remove();
                continue;
            }
            // Beyond 48 blocks (2304 squared) only the last position is forgotten; the entity
            // stays tracked and its cached skin is kept.
            if (minecraft.player.distanceToSqr(cyberpsycho) > 48.0 * 48.0) {
                LAST_POSITIONS.remove(cyberpsycho);
                continue;
            }
            if (!cyberpsycho.isSandevistanActive()) {
                LAST_POSITIONS.remove(cyberpsycho);
                continue;
            }
            boolean adam = cyberpsycho instanceof AdamSmasherEntity;
            if (!adam && cyberpsycho.isPlayerCyberpsycho()) {
                // Resolved again while only the default skin is known, since a profile skin may
                // still be loading; otherwise cached until the entity is untracked.
                SkinData cached = SOURCE_SKINS.get(cyberpsycho);
                if (cached == null || isDefaultSkin(cyberpsycho, cached)) {
                    SOURCE_SKINS.put(cyberpsycho, resolveSourceSkin(cyberpsycho, minecraft));
                }
            }

            Vec3 current = cyberpsycho.position();
            // put returns the prior value, which is null on the first active tick, so that tick
            // only seeds the position.
            Vec3 previous = LAST_POSITIONS.put(cyberpsycho, current);
            double stepSquared = adam ? ADAM_STEP_SQUARED : CYBERPSYCHO_STEP_SQUARED;
            // Example: a move from (0,64,0) to (0.6,64,0.5) gives 0.36 + 0.25 = 0.61, which is at
            // least 0.5625, so an afterimage is spawned.
            if (previous != null && current.distanceToSqr(previous) >= stepSquared) {
                int limit = adam ? MAX_ADAM_AFTERIMAGES : MAX_CYBERPSYCHO_AFTERIMAGES;
                // Each call removes one afterimage of this source and decrements its count,
                // trimming it below the per-source limit before adding a new one.
                while (AFTERIMAGE_COUNTS.getOrDefault(cyberpsycho, 0) >= limit) {
                    removeOldestAfterimage(cyberpsycho);
                }
                // The global cap is checked after per-source trimming, and evicts the list head
                // whatever its source.
                if (AFTERIMAGES.size() >= MAX_TOTAL_AFTERIMAGES) {
                    Afterimage oldest = AFTERIMAGES.remove(0);
                    decrementAfterimageCount(oldest.source);
                }
                AFTERIMAGES.add(new Afterimage(current, cyberpsycho.getYRot(), cyberpsycho.getXRot(), cyberpsycho,
                        adam ? ADAM_LIFETIME_TICKS : CYBERPSYCHO_LIFETIME_TICKS,
                        nextColorSequence++, cyberpsycho.isCrouching()));
                AFTERIMAGE_COUNTS.merge(cyberpsycho, 1, Integer::sum);
            }
        }

        // Aging runs after spawning, so a new afterimage already reaches age 1 in the tick it is
        // created.
        ageAfterimages();
    }

    /**
     * True only when the source has a UUID and the cached texture matches that UUID's default
     * skin; with no UUID it is false, so the cache is kept.
     */
    private static boolean isDefaultSkin(CyberpsychoEntity entity, SkinData skin) {
        return entity.getSourcePlayerUuid()
                .map(uuid -> DefaultPlayerSkin.get(uuid).texture().equals(skin.texture()))
                .orElse(false);
    }

    /**
     * Scans from the list head, so the first match is the source's oldest afterimage; at most one
     * is removed.
     */
    private static void removeOldestAfterimage(CyberpsychoEntity source) {
        Iterator<Afterimage> iterator = AFTERIMAGES.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().source == source) {
                iterator.remove();
                decrementAfterimageCount(source);
                return;
            }
        }
    }

    /**
     * Advances every afterimage by one tick and removes those whose age has reached lifetimeTicks,
     * keeping the counts in step.
     */
    private static void ageAfterimages() {
        Iterator<Afterimage> iterator = AFTERIMAGES.iterator();
        while (iterator.hasNext()) {
            Afterimage afterimage = iterator.next();
            afterimage.age++;
            if (afterimage.age >= afterimage.lifetimeTicks) {
                iterator.remove();
                decrementAfterimageCount(afterimage.source);
            }
        }
    }

    /**
     * A count of 1 or a missing count removes the key, so the map holds only positive counts.
     */
    private static void decrementAfterimageCount(CyberpsychoEntity source) {
        int count = AFTERIMAGE_COUNTS.getOrDefault(source, 0);
        if (count <= 1) AFTERIMAGE_COUNTS.remove(source);
        else AFTERIMAGE_COUNTS.put(source, count - 1);
    }

    @SubscribeEvent
    public static void renderAfterimages(RenderLevelStageEvent event) {
        // Draws only once per frame, at the after-entities stage, and does nothing when there are
        // no afterimages.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES || AFTERIMAGES.isEmpty()) return;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) return;
        if (wideModel == null) wideModel = new PlayerModel<>(
                minecraft.getEntityModels().bakeLayer(ModelLayers.PLAYER), false);
        if (slimModel == null) slimModel = new PlayerModel<>(
                minecraft.getEntityModels().bakeLayer(ModelLayers.PLAYER_SLIM), true);
        Vec3 camera = minecraft.gameRenderer.getMainCamera().getPosition();
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        long nowNanos = System.nanoTime();
        for (Afterimage afterimage : AFTERIMAGES) {
            // Hides each afterimage for its first 90 ms.
            if (nowNanos - afterimage.createdAtNanos < AFTERIMAGE_INVISIBLE_START_NANOS) {
                continue;
            }
            // Math.max guards against a zero lifetime; progress runs from 0 toward 1 as age
            // approaches lifetimeTicks.
            float progress = (float) afterimage.age / Math.max(1, afterimage.lifetimeTicks);
            // Quadratic fade from 170. At age 8 of 32, progress is 0.25 and alpha is 170 × 0.5625
            // → 95. Age 25 gives 8, which is still drawn, and age 26 gives 5, which is skipped.
            int alpha = (int) (170.0F * (1.0F - progress) * (1.0F - progress));
            if (alpha < 8) continue;
            // Example: colorSequence 50 maps to gradient index 50 mod 48 = 2.
            int rgb = GRADIENT_RGB[Math.floorMod((int) afterimage.colorSequence, COLOR_CYCLE_STEPS)];
            // Packs the faded alpha above the 24-bit gradient colour as ARGB.
            int afterimageColor = (alpha << 24) | rgb;
            // Each afterimage's transforms are pushed and popped so they do not leak into the next
            // one.
            pose.pushPose();
            if (afterimage.source instanceof AdamSmasherEntity adam) {
                // Offsets are taken from the camera position because the pose stack is
                // camera-relative at this stage.
                pose.translate(afterimage.position.x - camera.x, afterimage.position.y - camera.y + 2.37158,
                        afterimage.position.z - camera.z);
                pose.mulPose(Axis.YP.rotationDegrees(180.0F - afterimage.yaw));
                // Negative X and Y scales flip model space; a crouching snapshot gets a shorter Y
                // scale (1.20 instead of 1.58).
                pose.scale(-1.58F, afterimage.crouching ? -1.20F : -1.58F, 1.58F);
                if (adamModel == null) adamModel = new AdamSmasherModel<>(
                        minecraft.getEntityModels().bakeLayer(AdamSmasherModel.LAYER));
                VertexConsumer consumer = buffers.getBuffer(
                        RenderType.entityTranslucent(ADAM_TEXTURE));
                // The shared model's flags are reset for every draw, since a previous afterimage
                // may have left crouching set.
                adamModel.young = false;
                adamModel.crouching = afterimage.crouching;
                adamModel.prepareMobModel(adam, 0.0F, 0.0F, 0.0F);
                // Animation is driven by the live entity with zero limb swing, age and head yaw;
                // only head pitch comes from the snapshot.
                adamModel.setupAnim(adam, 0.0F, 0.0F, 0.0F, 0.0F, afterimage.pitch);
                // 0xF000F0 is full-bright packed light, so afterimages ignore world lighting.
                adamModel.renderToBuffer(pose, consumer, 0xF000F0, OverlayTexture.NO_OVERLAY,
                        afterimageColor);
            } else {
                // A player-derived skin missing from the cache is looked up on every frame it is
                // drawn.
                boolean playerDerived = afterimage.source.isPlayerCyberpsycho();
                // Afterimages can outlive their source's tracking entry, so a missing skin is
                // resolved again here without being cached.
                SkinData skin = playerDerived
                        ? Optional.ofNullable(SOURCE_SKINS.get(afterimage.source))
                        .orElseGet(() -> resolveSourceSkin(afterimage.source, minecraft))
                        : SkinData.NATURAL;
                // The slim model is used only for player-derived sources whose skin is slim;
                // natural ones always use the wide model.
                PlayerModel<CyberpsychoEntity> model =
                        playerDerived && skin.slim ? slimModel : wideModel;
                pose.translate(afterimage.position.x - camera.x,
                        afterimage.position.y - camera.y + (playerDerived ? 1.50 : 1.53),
                        afterimage.position.z - camera.z);
                pose.mulPose(Axis.YP.rotationDegrees(180.0F - afterimage.yaw));
                // Player-derived and natural cyberpsychos use slightly different over-scales.
                if (playerDerived) pose.scale(-1.055F, -1.015F, 1.055F);
                else pose.scale(-1.06F, -1.02F, 1.06F);
                VertexConsumer consumer =
                        buffers.getBuffer(RenderType.entityTranslucent(skin.texture));
                model.young = false;
                // Crouching is forced off for these afterimages, whatever the snapshot recorded.
                model.crouching = false;
                model.prepareMobModel(afterimage.source, 0.0F, 0.0F, 0.0F);
                model.setupAnim(afterimage.source, 0.0F, 0.0F, 0.0F, 0.0F, afterimage.pitch);
                model.renderToBuffer(pose, consumer, 0xF000F0, OverlayTexture.NO_OVERLAY,
                        afterimageColor);
                // Natural cyberpsychos get two extra passes with the same pose and model.
                if (!playerDerived) {
                    // Natural cyberpsychos: face-fix layer first, then unlit red eyes on top.
                    VertexConsumer faceFixConsumer = buffers.getBuffer(
                            RenderType.entityTranslucent(CYBERPSYCHO_FACE_FIX));
                    model.renderToBuffer(pose, faceFixConsumer, 0xF000F0, OverlayTexture.NO_OVERLAY,
                            afterimageColor);
                    VertexConsumer eyeConsumer = buffers.getBuffer(RenderType.eyes(CYBERPSYCHO_RED_EYES));
                    // The eyes use an opaque white tint, so they do not fade with the body, though
                    // the alpha cutoff above still hides them.
                    model.renderToBuffer(pose, eyeConsumer, 0xF000F0, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
                }
            }
            pose.popPose();
        }
        // Flushes the buffer source so all afterimage geometry queued this frame is drawn.
        buffers.endBatch();
    }

    /**
     * Resolution order: the connection's player list, then the skin manager by profile, then the
     * UUID's default skin; a source with no UUID gets NATURAL.
     */
    private static SkinData resolveSourceSkin(CyberpsychoEntity entity, Minecraft minecraft) {
        Optional<UUID> sourceUuid = entity.getSourcePlayerUuid();
        if (sourceUuid.isEmpty()) return SkinData.NATURAL;
        UUID uuid = sourceUuid.get();
        if (minecraft.getConnection() != null) {
            PlayerInfo info = minecraft.getConnection().getPlayerInfo(uuid);
            if (info != null) {
                PlayerSkin skin = info.getSkin();
                return new SkinData(skin.texture(), skin.model() == PlayerSkin.Model.SLIM);
            }
        }
        try {
            // Look the skin up by profile when the player isn't in the player list.
            String name = entity.getSourcePlayerName();
            // A blank source name is replaced by "Cyberpsycho" so that the profile still has a
            // name.
            PlayerSkin skin = minecraft.getSkinManager().getInsecureSkin(
                    new GameProfile(uuid, name.isBlank() ? "Cyberpsycho" : name));
            if (skin != null) {
                return new SkinData(skin.texture(), skin.model() == PlayerSkin.Model.SLIM);
            }
        } catch (Exception ignored) {
            // Fall through to deterministic vanilla fallback below.
        }
        // Depends only on the UUID, so the fallback is the same every time.
        PlayerSkin fallback = DefaultPlayerSkin.get(uuid);
        return new SkinData(fallback.texture(), fallback.model() == PlayerSkin.Model.SLIM);
    }

    /**
     * Five stops, with the last repeating the first, give four segments of 12 steps each. Example:
     * index 18 gives scaled 1.5, segment 1 and local 0.5 (0.5 after smoothstep), so RGB is (148,
     * 245, 68).
     */
    private static int[] buildGradientColors() {
        int[][] stops = {{70, 220, 255}, {40, 255, 90}, {255, 235, 45}, {255, 55, 45}, {70, 220, 255}};
        int[] colors = new int[COLOR_CYCLE_STEPS];
        for (int index = 0; index < colors.length; index++) {
            float scaled = (index / (float) COLOR_CYCLE_STEPS) * 4.0F;
            // Math.min(3) keeps segment + 1 inside the stops array.
            int segment = Math.min(3, (int) scaled);
            float local = scaled - segment;
            local = local * local * (3.0F - (2.0F * local)); // smoothstep: gradual transitions
            int red = Math.round(stops[segment][0] + (stops[segment + 1][0] - stops[segment][0]) * local);
            int green = Math.round(stops[segment][1] + (stops[segment + 1][1] - stops[segment][1]) * local);
            int blue = Math.round(stops[segment][2] + (stops[segment + 1][2] - stops[segment][2]) * local);
            colors[index] = (red << 16) | (green << 8) | blue;
        }
        return colors;
    }

    private record SkinData(ResourceLocation texture, boolean slim) {
        /**
         * Natural cyberpsychos draw with the wide default texture.
         */
        private static final SkinData NATURAL = new SkinData(TEXTURE, false);
    }

    /**
     * Snapshot whose position, rotation, crouch state and colour are fixed at creation; only age
     * changes, advanced by the tick handler.
     */
    private static final class Afterimage {
        private final Vec3 position;
        private final CyberpsychoEntity source;
        private final float yaw;
        private final float pitch;
        private final int lifetimeTicks;
        private final long colorSequence;
        private final boolean crouching;
        /**
         * Wall-clock creation time, used only by the render-side visibility delay.
         */
        private final long createdAtNanos;
        private int age;

        private Afterimage(Vec3 position, float yaw, float pitch, CyberpsychoEntity source, int lifetimeTicks, long colorSequence, boolean crouching) {
            this.position = position;
            this.yaw = yaw;
            this.pitch = pitch;
            this.source = source;
            this.lifetimeTicks = lifetimeTicks;
            this.colorSequence = colorSequence;
            this.crouching = crouching;
            this.createdAtNanos = System.nanoTime();
        }
    }
}
