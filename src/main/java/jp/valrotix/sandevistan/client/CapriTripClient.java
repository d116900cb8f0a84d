/*
 * Client-side visual and sound effect for a timed episode. start() sets or extends a tick
 * countdown. The client tick handler counts it down and moves one figure to random spots near the
 * player. The level-render and GUI handlers draw from the same static fields. strength() turns the
 * elapsed and remaining ticks into a 0..1 fade that both render paths use, and nothing is drawn
 * once trip reaches zero.
 */
package jp.valrotix.sandevistan.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.client.event.ClientTickEvent;
import jp.valrotix.nf.neoforge.client.event.RenderGuiEvent;
import jp.valrotix.nf.neoforge.client.event.RenderLevelStageEvent;

/**
 * カプリ中毒の発作演出（クライアント側）:
 *  ① 同じカプリの像が周囲のランダムな位置に瞬間移動（タイミングもランダム）
 *  ② 発作中は位置の揺らぎと音で不安定さを出す
 *  ③ 像のブレ（位置・大きさ・たまに欠ける）
 *  ④ 世界には4枚のスプライトをフリップ付きでビルボード表示し、移動時に残像を残す
 *  ⑤ 画面にはピンクのもやと、端から入ってくる破片を描く
 */
@EventBusSubscriber(modid = "sandevistan", value = Dist.CLIENT)
public final class CapriTripClient {

    /**
     * Shared random source for choices made at tick time. The render methods reseed their own
     * sources instead, so their jitter stays fixed between reseeds.
     */
    private static final RandomSource R = RandomSource.create();

    // 発作の状態
    private static int trip;             // 発作残りtick
    /**
     * Used only to compute elapsed ticks as tripLen - trip for the fade-in.
     */
    private static int tripLen = 1;      // 発作全長（立ち上がり/引き波用）

    // ①④ カプリ像
    private static double px;            // 像の位置(XZ)
    private static double pz;
    private static double ghostX;        // 残像(少し前の位置)
    private static double ghostZ;
    /**
     * Afterimage countdown, set to 4 on each jump from a visible spot. Rendering sees 4, 3, 2, 1,
     * giving alpha 150, 125, 100, 75.
     */
    private static int ghost;
    private static double py;            // 足元の高さ
    private static double size = 1.0;    // 像サイズ
    private static boolean shown;        // 今スプライトを出しているか
    private static boolean flip;         // 左右反転
    private static int pose;             // スプライト(0..3)
    /**
     * Decremented every tick; when it reaches zero the figure jumps.
     */
    private static int stay;             // 次の瞬間移動までのtick

    private static final int FRAMES = 4;
    /**
     * Indexed by pose, which always stays in 0..FRAMES-1.
     */
    private static final ResourceLocation[] SPRITE = new ResourceLocation[FRAMES];
    private static final ResourceLocation[] SHARD = new ResourceLocation[3];
    static {
        for (int i = 0; i < FRAMES; i++) {
            SPRITE[i] = ResourceLocation.fromNamespaceAndPath("sandevistan",
                    "textures/entity/capri/figure" + i + ".png");
        }
        for (int i = 0; i < 3; i++) {
            SHARD[i] = ResourceLocation.fromNamespaceAndPath("sandevistan",
                    "textures/entity/capri/shard" + i + ".png");
        }
    }

    private CapriTripClient() {}

    /** 発作を開始（または延長）する。最低20tick続く。 */
    public static void start(int damageTicks) {
        Minecraft mc = Minecraft.getInstance();
        // 既に発作中なら全長を延長するだけ、新規は立ち上がり15tからフルへ
        if (trip <= 0) {
            // A new episode lasts at least 20 ticks, so a small or zero damageTicks still gives a
            // visible effect.
            tripLen = Math.max(20, damageTicks);
        } else {
            // While already active, the total only grows, by half the new ticks and enough to keep the
            // elapsed time when the remaining time grows. Example: trip 30, tripLen 60, damageTicks 40
            // gives 70, so 30 ticks stay elapsed.
            tripLen = Math.max(Math.max(tripLen, trip + damageTicks / 2), tripLen - trip + Math.max(20, damageTicks));
        }
        // The remaining time is never shortened by a weaker later call.
        trip = Math.max(trip, Math.max(20, damageTicks));
        if (mc.player != null) {
            mc.player.playSound(SoundEvents.AMETHYST_BLOCK_RESONATE, 0.8f, 0.6f);
            mc.player.playSound(SoundEvents.ILLUSIONER_MIRROR_MOVE, 0.6f, 1.4f);
        }
    }

    public static boolean active() { return trip > 0; }

    /* 強さ 0..1: 最初の15tickで立ち上がり、最後の40tickで引いていく。 */
    private static float strength() {
        // Example: tripLen 60 and trip 50 give ramp 10/15 = 0.67 and hard 1, so strength is 0.67.
        // At trip 20, hard is 0.5.
        float ramp = Math.min(1f, (tripLen - trip) / 15f);   // 立ち上がり
        float hard = Math.min(1f, trip / 40f);               // 終わり際に引いていく
        return Math.max(0f, Math.min(ramp, hard));
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        // Pausing freezes every counter, because nothing below runs.
        if (mc.player == null || mc.isPaused()) return;
        // Clearing shown makes the next episode begin with an immediate jump and no afterimage.
        if (trip <= 0) { shown = false; return; }
        trip--;
        if (ghost > 0) ghost--;
        // stay is decremented even when !shown already forces a jump, which is what happens on an
        // episode's first tick.
        if (--stay <= 0 || !shown) {
            // ① 同じカプリが世界の別の位置に瞬間移動
            float yaw = mc.player.getYRot() * Mth.DEG_TO_RAD + (R.nextFloat() - 0.5f) * 1.6f;
            double dist = 3.0 + R.nextDouble() * 6.0;
            double tx = mc.player.getX() - Mth.sin(yaw) * dist;
            double tz = mc.player.getZ() + Mth.cos(yaw) * dist;
            // 地面を探して足元の高さに合わせる(上下それぞれ最大4ブロック)
            BlockPos base = BlockPos.containing(tx, mc.player.getY() + 0.5, tz);
            double gy = mc.player.getY();
            // Climbs out of solid blocks, then drops while the block below is air, at most four
            // steps each way. gy follows base, so py lands on the surface found.
            for (int i = 0; i < 4 && !mc.level.getBlockState(base).isAir(); i++) { base = base.above(); gy += 1.0; }
            for (int i = 0; i < 4 && mc.level.getBlockState(base.below()).isAir(); i++) { base = base.below(); gy -= 1.0; }
            // A ghost is only left when the figure was already visible at its old spot.
            if (shown) { ghostX = px; ghostZ = pz; ghost = 4; }   // 残像
            px = tx; pz = tz; py = Math.floor(gy);
            size = 0.85 + R.nextDouble() * 0.5;
            flip = R.nextBoolean();                               // 左右反転
            // The figure stays put for 25 to 84 ticks before the next jump.
            shown = true; stay = 25 + R.nextInt(60);
            mc.player.playSound(SoundEvents.AMETHYST_BLOCK_BREAK, 0.5f, 0.5f);
        }
        // 時々ポーズが切り替わる
        if (R.nextInt(4) == 0) { pose = R.nextInt(FRAMES); }
        // ② 時々位置が揺らぐ
        if (R.nextInt(25) == 0) {
            // Shifts the figure by up to 1.25 blocks on each axis, on about one tick in 25.
            px += (R.nextDouble() - 0.5) * 2.5;
            pz += (R.nextDouble() - 0.5) * 2.5;
        }
        // Plays a sound every 30 ticks, but not in the last 20.
        if (trip % 30 == 0 && trip > 20) {
            mc.player.playSound(SoundEvents.AMETHYST_CLUSTER_STEP, 0.7f, 0.5f + R.nextFloat() * 0.4f);
        }
    }

    // ---- ④ 世界向けスプライト + 残像 ----
    @SubscribeEvent
    public static void world(RenderLevelStageEvent e) {
        // Drawing is restricted to one stage, so the sprites are emitted once per frame.
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        if (trip <= 0 || !shown) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        Camera cam = mc.gameRenderer.getMainCamera();
        Vec3 cp = cam.getPosition();
        PoseStack ps = e.getPoseStack();
        MultiBufferSource.BufferSource bs = mc.renderBuffers().bufferSource();
        float pt = e.getPartialTick().getGameTimeDeltaPartialTick(false);
        float time = mc.player.tickCount + pt;
        float s = strength();

        // The figure stays at least 35% opaque (89 of 255), even while fading in or out.
        int alpha = (int) (255 * Math.max(0.35f, s));
        // ③ 像にノイズ: スプライトのブレ(大きさ・位置ぐらつき)
        RandomSource j = RandomSource.create((long) (time * 2) * 31);
        // At the minimum alpha of 89 this drop goes below 10 and the figure is skipped for that
        // frame. At full strength it leaves 135.
        if (j.nextInt(8) == 0) alpha -= 120;            // たまに欠けて一瞬消える
        float jy = (j.nextFloat() - 0.5f) * 0.06f;
        float jx = (j.nextFloat() - 0.5f) * 0.12f;
        // 本体(世界の座標からカメラ相対へ変換)
        if (alpha > 10) sprite(ps, bs, cam, cp, px + jx, py, pz, pose, flip, (float) size * (1 + jy), 255, 255, 255, alpha);
        // 残像(少し前の位置、反転して薄く)
        if (ghost > 0) {
            // The ghost uses the opposite flip, no jitter, and the figure's current pose.
            sprite(ps, bs, cam, cp, ghostX, py, ghostZ, pose, !flip, (float) size, 255, 255, 255, 50 + ghost * 25);
        }
        // Flushes the buffered quads now, while the pose stack still matches this stage.
        bs.endBatch();
    }

    /** カメラ向きのビルボードでスプライトを1枚描く(フリップ付き)。 */
    private static void sprite(PoseStack ps, MultiBufferSource bs, Camera cam, Vec3 cp,
                               double ax, double ay, double az, int frame, boolean flip,
                               float scale, int r, int g, int b, int a) {
        // Each frame index has its own render type, so sprites with different textures go to
        // separate buffers.
        VertexConsumer vc = bs.getBuffer(RenderType.entityTranslucentEmissive(SPRITE[frame]));
        ps.pushPose();
        // 世界座標から相対へ平行移動
        ps.translate(ax - cp.x, ay - cp.y, az - cp.z);
        // カメラのヨー逆回転で常にカメラ正面を向く
        ps.mulPose(Axis.YP.rotationDegrees(-cam.getYRot()));

        // The quad grows up from y 0, so ay is the figure's feet. At scale 1 it is 2.1 tall and
        // 1.05 wide.
        float h = 2.1f * scale;           // 描画高さ
        float w = h * 0.5f;               // 幅
        var pose = ps.last();
        int ov = OverlayTexture.NO_OVERLAY;
        // Packed full-bright light, so the sprite ignores world lighting.
        int light = 0x00F000F0;
        float u0 = flip ? 1.0f : 0.0f, u1 = 1.0f - u0;  // 反転はUVの入れ替えで表現
        vc.addVertex(pose, -w / 2, 0, 0).setColor(r, g, b, a).setUv(u0, 1.0f).setOverlay(ov).setLight(light).setNormal(pose, 0, 0, 1);
        vc.addVertex(pose, w / 2, 0, 0).setColor(r, g, b, a).setUv(u1, 1.0f).setOverlay(ov).setLight(light).setNormal(pose, 0, 0, 1);
        vc.addVertex(pose, w / 2, h, 0).setColor(r, g, b, a).setUv(u1, 0.0f).setOverlay(ov).setLight(light).setNormal(pose, 0, 0, 1);
        vc.addVertex(pose, -w / 2, h, 0).setColor(r, g, b, a).setUv(u0, 0.0f).setOverlay(ov).setLight(light).setNormal(pose, 0, 0, 1);
        ps.popPose();
    }

    // ---- ⑤ 画面の下端/左右から入ってくるランダム破片演出(2D) ----
    @SubscribeEvent
    public static void hud(RenderGuiEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        // The overlay follows the hidden-GUI setting.
        if (trip <= 0 || mc.player == null || mc.options.hideGui) return;
        GuiGraphics g = e.getGuiGraphics();
        int sw = g.guiWidth(), sh = g.guiHeight();
        float s = strength();
        // 1) 薄いピンクのもや(3tickごとに濃さが揺らぐ)
        RandomSource j = RandomSource.create((mc.player.tickCount / 3) * 7919L);
        // The haze alpha is (18..33) times strength, so it never exceeds 33 of 255.
        int glow = (int) ((18 + j.nextInt(16)) * s);
        g.fill(0, 0, sw, sh, (glow << 24) | 0xFF1E8C);
        // 2) 2-5枚の破片。画面下端/左/右から出入りする
        RenderSystem.enableBlend();
        // Two shards at zero strength, rising to five at full strength.
        int n = 2 + (int) (s * 3);
        for (int i = 0; i < n; i++) {
            ResourceLocation tex = SHARD[j.nextInt(SHARD.length)];
            // Example: sh 240 at strength 1 gives a base of 0.42 * 240 = 100, then scaled by 0.7
            // to 1.2.
            int sz = (int) (sh * (0.22f + 0.2f * s) * (0.7f + j.nextFloat() * 0.5f));
            // Shards take the bottom, left and right edges in turn.
            int edge = i % 3;
            // 透明度揺らぎ
            float a = Math.min(1f, s * (0.6f + j.nextFloat() * 0.25f));
            g.setColor(1f, 1f, 1f, a);
            var mtx = g.pose();
            mtx.pushPose();
            if (edge == 0) { // 下端
                int x = j.nextInt(Math.max(1, sw + sz)) - sz / 2;
                // At full strength the top 75% of the shard shows. Lower strength pushes it down
                // by up to 0.6 of its size.
                float y = sh - sz * 0.75f + (int) ((1f - s) * sz * 0.6f);
                mtx.translate(x, y, 0);
            } else if (edge == 1) { // 左端
                float y = j.nextInt(Math.max(1, sh)) + sz / 2f;
                // The shard sits partly past the left edge and slides further out as strength
                // falls. It is rotated so its bottom faces the edge.
                mtx.translate(-sz * 0.3f - (1 - s) * sz * 0.6f, y, 0);
                mtx.mulPose(Axis.ZP.rotationDegrees(-90 + (j.nextFloat() - 0.5f) * 20));
            } else { // 右端
                float y = j.nextInt(Math.max(1, sh)) - sz / 2f;
                mtx.translate(sw + sz * 0.3f + (1 - s) * sz * 0.6f, y, 0);
                mtx.mulPose(Axis.ZP.rotationDegrees(90 + (j.nextFloat() - 0.5f) * 20));
            }
            // Stretches the whole 256x256 texture into an sz-by-sz square at the transformed
            // origin.
            g.blit(tex, 0, 0, sz, sz, 0f, 0f, 256, 256, 256, 256);
            mtx.popPose();
        }
        // Resets the tint so later GUI drawing is not faded.
        g.setColor(1f, 1f, 1f, 1f);
    }
}
