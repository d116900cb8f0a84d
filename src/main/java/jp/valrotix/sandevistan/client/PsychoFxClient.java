/*
 * Client-side cyberpsychosis effects that grow stronger as the shared progress value crosses 25,
 * 50 and 75 percent. Server messages arrive through receive and start noise bursts, seizure
 * episodes or resets, or are passed on to other client helpers. The tick handler counts down the
 * shared timers, schedules new noise and plays heartbeats. The camera, entity-render and HUD
 * handlers read those same static timers every frame to shake the view, replace mobs with blob
 * silhouettes, redraw a jittering head and paint overlays. All state is static and assumes a
 * single local player.
 */
package jp.valrotix.sandevistan.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import jp.valrotix.sandevistan.AdamSmasherEntity;
import jp.valrotix.sandevistan.CyberpsychoEntity;
import jp.valrotix.sandevistan.HallucinationEntity;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.client.event.ClientTickEvent;
import jp.valrotix.nf.neoforge.client.event.RenderGuiEvent;
import jp.valrotix.nf.neoforge.client.event.RenderLivingEvent;
import jp.valrotix.nf.neoforge.client.event.ViewportEvent;

/**
 * 精神崩壊の視覚/聴覚効果(クライアント)。段階(進行度 25/50/75%)で強まる:
 * <ul>
 * <li><b>ノイズ</b> — 周期的なグレーの帯と砂嵐</li>
 * <li><b>心音</b> — 段階と発作に応じたビート</li>
 * <li><b>カメラの揺れ</b> — 微細なロール/ピッチ</li>
 * <li><b>ビネット</b> — 画面端の暗い赤</li>
 * <li><b>影</b> — Mob をブロブの塊に置き換える</li>
 * <li><b>顔の震え</b> — サイバーサイコの頭を揺らして描く</li>
 * </ul>
 */
@EventBusSubscriber(modid = "sandevistan", value = Dist.CLIENT)
public final class PsychoFxClient {

    private PsychoFxClient() {}

    /**
     * Shared unseeded random used for per-frame effects (noise timing, grain placement, whisper
     * jitter), so these vary between frames rather than staying stable.
     */
    private static final RandomSource R = RandomSource.create();

    /** ノイズ帯の残り tick とその乱数シード。 */
    private static int glitch, glitchSeed;
    /** 心音のビートタイマ(tick)。 */
    private static int beat;
    /** 発作の残り tick と全長。 */
    private static int episode;
    /**
     * Starts at 1 and receive never sets it below 1, so the HUD flash fade always has a positive
     * span.
     */
    private static int episodeLen = 1;
    /**
     * Counts down in tick; the HUD fade treats 70 as the full whisper length.
     */
    private static int whisperTicks;
    /**
     * Countdown to the next spontaneous noise burst, first due 200 ticks after stage 1 is reached.
     */
    private static int nextGlitch = 200;
    private static Component whisper;

    /**
     * Maps progress to a stage; for example 60 gives 2 and 24.9 gives 0.
     */
    static int stage() {
        float p = CyberpsychosisClientState.progress();
        return p >= 75 ? 3 : p >= 50 ? 2 : p >= 25 ? 1 : 0;
    }

    /**
     * Dispatches on kind: 3 starts the trip effect, 5 clears every timer and the client state, 4
     * sets the city flag, 1 triggers a short burst with a sound, 2 starts a seizure lasting arg
     * ticks, and 0 with a positive arg triggers a longer burst. Any other kind does nothing. Kinds
     * 3, 5 and 4 return before the player is used, so they work even with no player.
     */
    public static void receive(int kind, int arg) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (kind == 3) {
            CapriTripClient.start(arg);
            return;
        }
        if (kind == 5) {
            glitch = 0;
            beat = 0;
            episode = 0;
            whisperTicks = 0;
            CyberpsychosisClientState.reset();
            return;
        }
        if (kind == 4) {
            AvTrafficClient.inCity = arg != 0;
            return;
        }
        if (kind == 1) {
            // Math.max keeps a longer burst that is already running instead of cutting it to 6
            // ticks.
            glitch = Math.max(glitch, 6);
            if (player != null)
                player.playSound(SoundEvents.WARDEN_NEARBY_CLOSE, 0.25F, 1.6F);
        } else if (kind == 2) {
            // Both the remaining and the total length are set, so the HUD fade-in starts from the
            // beginning; an arg of 0 or less becomes 1.
            episode = episodeLen = Math.max(1, arg);
            if (player != null)
                player.playSound(SoundEvents.WARDEN_ROAR, 0.35F, 1.4F);
        } else if (kind == 0 && arg > 0) {
            glitch = 14;
        }
    }

    /**
     * Runs after each client tick; the pause check freezes every timer, so effects resume where
     * they stopped.
     */
    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || mc.isPaused()) {
            return;
        }
        int stage = stage();
        // These counters fall even at stage 0, so bursts and seizures started by receive still
        // expire after progress drops.
        if (glitch > 0) glitch--;
        if (whisperTicks > 0) whisperTicks--;
        if (episode > 0) episode--;
        // Returning here also leaves nextGlitch untouched, so the schedule resumes from its old
        // value when stage 1 returns.
        if (stage == 0) {
            beat = 0;
            return;
        }
        // ノイズの発生。発生周期は段階が深いほど短い。
        if (--nextGlitch <= 0) {
            // Burst length is 4 to 3·stage+5 ticks: 4–8 at stage 1 and 4–14 at stage 3.
            glitch = 4 + R.nextInt(stage * 3 + 2);
            glitchSeed = R.nextInt();
            // The gap to the next burst is base plus 0–299 ticks, for example 120–419 ticks at
            // stage 3.
            int base = stage == 3 ? 120 : stage == 2 ? 260 : 420;
            nextGlitch = base + R.nextInt(300);
            if (stage >= 2) {
                player.playSound(SoundEvents.BEACON_DEACTIVATE, 0.15F, 1.9F);
            }
        }
        // 心音。発作中は速く強く叩く。
        if (stage >= 2) {
            boolean doom = episode > 0;
            // At 20 ticks a second this gives about 2.2 beats a second during a seizure, 1.4 at
            // stage 3 and 1 at stage 2.
            int period = doom ? 9 : stage == 3 ? 14 : 20;
            if (++beat >= period) {
                // Resetting to 0 right after the sound also puts the HUD vignette pulse at its
                // peak.
                beat = 0;
                player.playSound(SoundEvents.WARDEN_HEARTBEAT,
                        doom ? 0.9F : stage == 3 ? 0.6F : 0.35F, 1.0F);
            }
        }
    }

    /** カメラのロール/ピッチの揺れ(段階2以上か発作中)。 */
    @SubscribeEvent
    public static void camera(ViewportEvent.ComputeCameraAngles event) {
        // The roll mixes two sines whose weights add up to 1, so the roll stays within ±amp
        // degrees and the pitch within ±amp/4. Partial ticks keep the motion smooth between
        // frames.
        int stage = stage();
        if (stage < 2 && episode <= 0) {
            return;
        }
        LocalPlayer player = Minecraft.getInstance().player;
        float t = (float) ((player != null ? player.tickCount : 0) + event.getPartialTick());
        float amp = episode > 0 ? 1.4F : stage == 3 ? 0.45F : 0.2F;
        event.setRoll(event.getRoll() + amp * (Mth.sin(t * 1.7F) * 0.6F + Mth.sin(t * 4.3F) * 0.4F));
        event.setPitch(event.getPitch() + amp * 0.25F * Mth.sin(t * 2.9F));
    }

    /**
     * Texture sets for static, blob silhouettes and HUD grain, filled with numbered paths in the
     * static block below.
     */
    private static final ResourceLocation[] STATIC = new ResourceLocation[4];
    private static final ResourceLocation[] BLOB = new ResourceLocation[6];
    private static final ResourceLocation[] GRAIN = new ResourceLocation[4];
    static {
        for (int i = 0; i < 4; i++) STATIC[i] = ResourceLocation.fromNamespaceAndPath("sandevistan", "textures/entity/psycho/static" + i + ".png");
        for (int i = 0; i < 6; i++) BLOB[i] = ResourceLocation.fromNamespaceAndPath("sandevistan", "textures/entity/psycho/blob" + i + ".png");
        for (int i = 0; i < 4; i++) GRAIN[i] = ResourceLocation.fromNamespaceAndPath("sandevistan", "textures/entity/psycho/grain" + i + ".png");
    }

    /** Mob を揺らぐブロブの影に置き換える(幻覚エンティティは除く)。 */
    @SubscribeEvent
    public static void shadow(RenderLivingEvent.Pre<?, ?> event) {
        if (!CyberpsychosisClientState.hasMobSilhouettes()) return;
        if (!(event.getEntity() instanceof Mob)
                || event.getEntity() instanceof HallucinationEntity) return;
        Minecraft mc = Minecraft.getInstance();
        event.setCanceled(true); // 本来の描画の代わりに影の塊を描く
        // The seed value is 3·gameTime + floor(3·partialTick), so the blob's shape and texture
        // change three times per tick and stay fixed between frames inside each third.
        long seedStep = (mc.level != null ? mc.level.getGameTime() * 3 : 0)
                + (long) (event.getPartialTick() * 3);
        // Multiplying the id gives each mob its own seed. The fx draws below must keep their
        // order, because reordering them changes every mob's look.
        RandomSource fx = RandomSource.create(event.getEntity().getId() * 131L + seedStep);
        PoseStack pose = event.getPoseStack();
        pose.pushPose();
        // カメラの向きに合わせて Y 軸だけ回すビルボード。
        Camera cam = mc.gameRenderer.getMainCamera();
        // Rotating only around Y turns the quad toward the camera while keeping it upright.
        pose.mulPose(Axis.YP.rotationDegrees(-cam.getYRot()));
        // Width is 1.3–1.8 times the hitbox width; ox shifts it ±0.15 blocks and oy shifts it
        // ±0.06 blocks.
        float w = event.getEntity().getBbWidth() * (1.3F + fx.nextFloat() * 0.5F);
        float h = event.getEntity().getBbHeight() * (1.0F + fx.nextFloat() * 0.25F); // 1〜1.25
        float ox = (fx.nextFloat() - 0.5F) * 0.3F;
        float oy = (fx.nextFloat() - 0.5F) * 0.12F;
        // Alpha ranges from 190 to 255.
        int a = 190 + fx.nextInt(66);
        VertexConsumer buffer = event.getMultiBufferSource().getBuffer(
                RenderType.entityTranslucent(BLOB[fx.nextInt(BLOB.length)]));
        PoseStack.Pose p = pose.last();
        boolean flip = fx.nextBoolean(); // 左右反転
        float u0 = flip ? 1 : 0, u1 = flip ? 0 : 1; float v0 = 1, v1 = 0; // 足元が下=v=1
        int light = event.getPackedLight(), overlay = OverlayTexture.NO_OVERLAY;
        // Vertices go bottom-left, bottom-right, top-right, top-left, starting at the entity's
        // feet.
        buffer.addVertex(p, ox - w / 2, oy, 0).setColor(255, 255, 255, a).setUv(u0, v0).setOverlay(overlay).setLight(light).setNormal(p, 0, 0, 1);
        buffer.addVertex(p, ox + w / 2, oy, 0).setColor(255, 255, 255, a).setUv(u1, v0).setOverlay(overlay).setLight(light).setNormal(p, 0, 0, 1);
        buffer.addVertex(p, ox + w / 2, oy + h, 0).setColor(255, 255, 255, a).setUv(u1, v1).setOverlay(overlay).setLight(light).setNormal(p, 0, 0, 1);
        buffer.addVertex(p, ox - w / 2, oy + h, 0).setColor(255, 255, 255, a).setUv(u0, v1).setOverlay(overlay).setLight(light).setNormal(p, 0, 0, 1);
        pose.popPose();
    }

    /** 通常描画では頭を隠し、Post で揺らした頭を描き直す。帽子レイヤの元の可視状態を覚えておく。 */
    private static boolean hatWas = true;

    /**
     * Hides head and hat so the normal pass draws a headless body; psychoFace draws the head
     * afterwards. Invisible entities are left alone here.
     */
    @SubscribeEvent
    public static void psychoFacePre(RenderLivingEvent.Pre<?, ?> event) {
        if (!shakes(event.getEntity()) || event.getEntity().isInvisible()
                || !(event.getRenderer().getModel() instanceof HumanoidModel<?> m)) return;
        hatWas = m.hat.visible;
        m.head.visible = false; m.hat.visible = false;
    }

    /** 顔を震わせる対象:名前のないサイバーサイコ(プレイヤー由来は常に)、段階2以上の自分。アダム・スマッシャーは除く。 */
    private static boolean shakes(LivingEntity e) {
        // Adam Smasher is checked first because it is also a CyberpsychoEntity.
        if (e instanceof CyberpsychoEntity c) {
            if (c instanceof AdamSmasherEntity) {
                return false;
            }
            return c.isPlayerCyberpsycho() || !c.hasCustomName();
        }
        return e == Minecraft.getInstance().player && stage() >= 2;
    }

    /**
     * Redraws the hidden head with random offsets and adds two misplaced eyes.
     */
    @SubscribeEvent
    public static void psychoFace(RenderLivingEvent.Post<?, ?> event) {
        if (!shakes(event.getEntity())
                || !(event.getRenderer().getModel() instanceof HumanoidModel<?> m)) return;
        LivingEntity e = event.getEntity();
        // The hat state is restored from hatWas only for players.
        boolean isP = e instanceof Player;
        // プレイヤーは元の帽子レイヤの状態を戻し、それ以外は常に表示。
        boolean hat = isP ? hatWas : true;
        // For an invisible entity, visibility is restored without drawing, so the model part is
        // not left hidden for later renders.
        if (e.isInvisible()) { m.head.visible = true; m.hat.visible = hat; return; }
        Minecraft mc = Minecraft.getInstance();
        float partialTick = event.getPartialTick();
        // This value steps four times per tick, so the head jitter changes at that rate.
        long blink = mc.level != null ? mc.level.getGameTime() * 4 + (long) (partialTick * 4) : 0;
        RandomSource fx = RandomSource.create(e.getId() * 7919L + blink);
        // 時々大きく揺れる。
        float sway = (RandomSource.create(e.getId() * 31L + blink / 6).nextInt(5) == 0 ? 1 : 0)
                != 0 ? 0.7F : 0.22F;
        PoseStack pose = event.getPoseStack();
        MultiBufferSource bufferSource = event.getMultiBufferSource();
        pose.pushPose();
        // These steps apply the same turn, flip and 1.501 offset that the vanilla living renderer
        // applies, so the head lands on the body.
        float bodyYaw = Mth.rotLerp(partialTick, e.yBodyRotO, e.yBodyRot);
        pose.mulPose(Axis.YP.rotationDegrees(180 - bodyYaw));
        pose.scale(-1, -1, 1);
        if (isP) pose.scale(0.9375F, 0.9375F, 0.9375F); // PlayerRenderer のスケールに合わせる
        pose.translate(0, -1.501F, 0);
        m.head.visible = true; m.hat.visible = hat; m.head.translateAndRotate(pose);
        // With sway 0.7 the head shifts up to about ±0.025 blocks sideways, tilts up to ±5.6° and
        // turns up to ±3.5°.
        pose.translate((fx.nextFloat() - 0.5F) * 0.07F * sway,
                (fx.nextFloat() - 0.5F) * 0.05F * sway, 0);
        pose.mulPose(Axis.ZP.rotationDegrees((fx.nextFloat() - 0.5F) * 16F * sway)); // 傾き
        pose.mulPose(Axis.YP.rotationDegrees((fx.nextFloat() - 0.5F) * 10F * sway)); // 首振り
        ResourceLocation skin = ((EntityRenderer<LivingEntity>) event.getRenderer()).getTextureLocation(e);
        VertexConsumer buffer = bufferSource.getBuffer(RenderType.entityCutoutNoCull(skin));
        int overlay = LivingEntityRenderer.getOverlayCoords(e, 0.0F);
        // 頭の位置と回転を一旦原点に戻して描き、元に戻す。
        float sX = m.head.x, sY = m.head.y, sZ = m.head.z,
                sRx = m.head.xRot, sRy = m.head.yRot, sRz = m.head.zRot;
        m.head.setPos(0, 0, 0); m.head.setRotation(0, 0, 0); m.hat.copyFrom(m.head);
        m.head.render(pose, buffer, event.getPackedLight(), overlay);
        if (hat) m.hat.render(pose, buffer, event.getPackedLight(), overlay);
        m.head.setPos(sX, sY, sZ); m.head.setRotation(sRx, sRy, sRz); m.hat.copyFrom(m.head);
        // 顔の前面にずれた目を両面 quad で重ねる。
        VertexConsumer eyeBuf = bufferSource.getBuffer(RenderType.entityCutoutNoCull(skin));
        int light = event.getPackedLight();
        // Per side, ox is −3 or 1 pixel plus ±0.45 of jitter and oy is −4 ± 0.35 pixels, divided
        // by 16 into blocks. z = −0.25125 puts the eyes just past the front face of an 8-pixel
        // head, which sits at z = −0.25.
        for (int side = 0; side < 2; side++) {
            float ox = 1F + (side == 0 ? -4F : 0F) + (fx.nextFloat() - 0.5F) * 0.9F, oy = -4F + (fx.nextFloat() - 0.5F) * 0.7F;
            float u0 = (side == 0 ? 13 : 9) / 64F, u1 = u0 + 2F / 64F;
            float v0 = 12 / 64F, v1 = 13 / 64F;
            float x0 = ox / 16F, x1 = (ox + 2) / 16F, y0 = oy / 16F, y1 = (oy + 1) / 16F, z = -0.25125F;
            PoseStack.Pose last = pose.last();
            int eyeOverlay = OverlayTexture.NO_OVERLAY;
            // Each eye samples a 2×1 texel strip from column 13 or 9, row 12 of a 64-texel skin.
            vc4(eyeBuf, last, x0, y0, z, u1, v0, light, eyeOverlay);
            vc4(eyeBuf, last, x0, y1, z, u1, v1, light, eyeOverlay);
            vc4(eyeBuf, last, x1, y1, z, u0, v1, light, eyeOverlay);
            vc4(eyeBuf, last, x1, y0, z, u0, v0, light, eyeOverlay);
            vc4(eyeBuf, last, x1, y0, z, u0, v0, light, eyeOverlay);
            vc4(eyeBuf, last, x1, y1, z, u0, v1, light, eyeOverlay);
            vc4(eyeBuf, last, x0, y1, z, u1, v1, light, eyeOverlay);
            vc4(eyeBuf, last, x0, y0, z, u1, v0, light, eyeOverlay);
        }
        pose.popPose();
    }

    /** 白色・法線 -Z の頂点を1つ追加する。 */
    private static void vc4(VertexConsumer b, PoseStack.Pose pose, float x, float y, float z,
                             float u, float v, int light, int overlay) {
        // Full opacity; the normal is transformed by the pose as well.
        b.addVertex(pose, x, y, z).setColor(255, 255, 255, 255).setUv(u, v).setOverlay(overlay)
                .setLight(light).setNormal(pose, 0, 0, -1);
    }

    /** 単色 quad(PoseStack 空間、z 一定)。 */
    private static void quad(PoseStack pose, VertexConsumer buffer, float x0, float y0, float z,
                              float x1, float y1, float r, float g, float b, float a, int light) {
        // Fills a rectangle with one RGBA colour in 0–1 floats and maps the whole texture onto it.
        PoseStack.Pose last = pose.last();
        buffer.addVertex(last, x0, y0, z).setColor(r, g, b, a).setUv(0, 0)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(last, 0,0,-1);
        buffer.addVertex(last, x0, y1, z).setColor(r, g, b, a).setUv(0, 1)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(last, 0,0,-1);
        buffer.addVertex(last, x1, y1, z).setColor(r, g, b, a).setUv(1, 1)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(last, 0,0,-1);
        buffer.addVertex(last, x1, y0, z).setColor(r, g, b, a).setUv(1, 0)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(last, 0,0,-1);
    }

    /** 単色ボックス(6面)。座標は 16 単位 = 1 ブロック。 */
    private static void box(PoseStack pose, VertexConsumer buffer,
                             float x0, float y0, float z0, float x1, float y1, float z1,
                             float r, float g, float b, float a, int light) {
        // Inputs are in model pixels; dividing by 16 turns them into blocks.
        x0 /= 16; y0 /= 16; z0 /= 16; x1 /= 16; y1 /= 16; z1 /= 16;
        PoseStack.Pose last = pose.last();
        // front / back / left / right / bottom / top の順。各面は4頂点+法線。
        float[][] faces = {
            {x0,y0,z0, x0,y1,z0, x1,y1,z0, x1,y0,z0,  0,0,-1}, {x1,y0,z1, x1,y1,z1, x0,y1,z1, x0,y0,z1,  0,0,1},
            {x0,y0,z1, x0,y1,z1, x0,y1,z0, x0,y0,z0,  -1,0,0}, {x1,y0,z0, x1,y1,z0, x1,y1,z1, x1,y0,z1,  1,0,0},
            {x0,y0,z1, x0,y0,z0, x1,y0,z0, x1,y0,z1,  0,-1,0}, {x0,y1,z0, x0,y1,z1, x1,y1,z1, x1,y1,z0,  0,1,0},
        };
        // In each face row, entries 0–11 are the four corners and 12–14 are the normal. The
        // per-vertex UVs go (0,0), (1,0), (1,1), (0,1).
        for (float[] f : faces) {
            for (int i = 0; i < 4; i++) {
                buffer.addVertex(last, f[i * 3], f[i * 3 + 1], f[i * 3 + 2]).setColor(r, g, b, a)
                        .setUv(i == 1 || i == 2 ? 1 : 0, i >= 2 ? 1 : 0)
                        .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                        .setNormal(last, f[12], f[13], f[14]);
            }
        }
    }

    /** HUD:赤いビネット、発作のフラッシュ、砂嵐、ノイズ帯、ささやき。 */
    @SubscribeEvent
    public static void hud(RenderGuiEvent.Post event) {
        // Layers are drawn in order, so later ones (bands and whisper) sit on top of the vignette
        // and flash.
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.options.hideGui) {
            return;
        }
        int stage = stage();
        GuiGraphics g = event.getGuiGraphics();
        int w = g.guiWidth();
        int h = g.guiHeight();
        // 画面端の赤いビネット(心拍に合わせて脈打つ)。
        if (stage >= 2 || episode > 0) {
            // Pulse is 1 on the beat and falls to 0 six ticks later. For example, stage 3 with no
            // seizure on the beat gives alpha 70+50 = 120; the cap is 200.
            float pulse = 1.0F - Math.min(1.0F, beat / 6.0F);
            int alpha = Math.min(200, (int) ((episode > 0 ? 110 : stage == 3 ? 70 : 40) + 50.0F * pulse));
            // For a 240-pixel-tall screen the band is 48 pixels; it never drops below 24.
            int band = Math.max(24, h / 5);
            int color = episode > 0 ? 0x8C0000 : 0x400000;
            // The colour without an alpha byte is fully transparent, so each gradient fades from
            // the edge inward.
            g.fillGradient(0, 0, w, band, alpha << 24 | color, color);
            g.fillGradient(0, h - band, w, h, color, alpha << 24 | color);
            // The sides are built from 2-pixel strips whose alpha falls linearly from full at the
            // edge to 0 at the band width.
            for (int x = 0; x < band; x += 2) {
                int a = (int) (alpha * (1.0F - (float) x / band));
                g.fill(x, 0, x + 2, h, a << 24 | color);
                g.fill(w - x - 2, 0, w - x, h, a << 24 | color);
            }
        }
        // 発作中の赤いフラッシュ(始めと終わりでフェード)。
        if (episode > 0) {
            // Alpha is 70 times the smaller of the ticks since the start and the ticks left, over
            // 10. With a length of 100 it starts at 7 and reaches 70 after 10 ticks.
            g.fill(0, 0, w, h,
                    (int) (70.0F * Math.min(1.0F, Math.min(episode, episodeLen - episode + 1) / 10.0F)) << 24
                    | 0xB00000);
        }
        // 砂嵐。ノイズ中は濃く、段階3では常に薄く重ねる。
        int grain = glitch > 0 ? 90 + R.nextInt(80) + stage * 15 : stage >= 3 ? 14 : 0;
        if (grain > 0) {
            RenderSystem.enableBlend();
            // setColor tints every later blit, so it is reset to opaque white after the tiles.
            g.setColor(1.0F, 1.0F, 1.0F, Math.min(1.0F, grain / 255.0F));
            ResourceLocation tex = GRAIN[R.nextInt(4)];
            int u = R.nextInt(128);
            int v = R.nextInt(128);
            // During a burst, one frame in three doubles the tile size to 256 pixels.
            int scale = glitch > 0 && R.nextInt(3) == 0 ? 2 : 1;
            for (int y = 0; y < h; y += 128 * scale) {
                for (int x = 0; x < w; x += 128 * scale) {
                    g.blit(tex, x, y, 128 * scale, 128 * scale, u, v, 128, 128, 128, 128);
                }
            }
            g.setColor(1.0F, 1.0F, 1.0F, 1.0F);
        }
        // 横にずれたグレーの帯。
        if (glitch > 0) {
            // The seed depends on the remaining burst ticks, so the bands hold still within a tick
            // and jump when glitch counts down.
            RandomSource fx = RandomSource.create(glitchSeed + glitch * 31L);
            int bands = 2 + stage * 2;
            for (int i = 0; i < bands; i++) {
                int y = fx.nextInt(h);
                // Band height is 1 to 2·stage+2 pixels. The horizontal shift is −w/6 to +w/6, and
                // the grey is either dark (16–63) or bright (176–254).
                int bh = 1 + fx.nextInt(3 + stage * 2);
                int x = fx.nextInt(w / 3) - w / 6;
                int grey = fx.nextBoolean() ? 16 + fx.nextInt(48) : 176 + fx.nextInt(79);
                // Addition binds tighter than the shift, so the alpha is 90–169 in the top byte.
                g.fill(x, y, x + w, y + bh, 90 + fx.nextInt(80) << 24 | (grey << 16 | grey << 8 | grey));
            }
        }
        // 中央のささやき(フェードイン/アウト、ノイズ中は横に震える)。
        if (whisperTicks > 0 && whisper != null) {
            // Fades over 12 ticks at each end of the 70-tick span; for example, 6 ticks left gives
            // 115. It never goes below 8.
            int a = Math.max(8,
                    (int) (230.0F * Math.min(1.0F, Math.min(whisperTicks, 70 - whisperTicks) / 12.0F)));
            int jitter = glitch > 0 ? R.nextInt(5) - 2 : 0;
            int tw = mc.font.width(whisper);
            // Centred horizontally, with −2 to +2 pixels of jitter during a burst, 34 pixels below
            // the middle, in red with a shadow.
            g.drawString(mc.font, whisper, (w - tw) / 2 + jitter, h / 2 + 34, a << 24 | 0xFF4A4A, true);
        }
    }

}
