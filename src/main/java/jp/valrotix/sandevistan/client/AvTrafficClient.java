/*
 * Simulates and draws a client-only swarm of up to five flying cars around the player. The static
 * list AVS is shared by the tick and render handlers. tick() moves each car along one axis and
 * runs crash physics for cars that have been hit. It also tests projectile paths and the player's
 * gun aim against each car's box, drops cars that have expired or wandered too far, and sometimes
 * spawns a new one behind the player. render() interpolates each car between its previous and
 * current tick positions, culls by view direction, then draws opaque body boxes in one batch and
 * emissive lights in a second.
 */
package jp.valrotix.sandevistan.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import jp.valrotix.sandevistan.EnemyBullet;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.client.event.ClientTickEvent;
import jp.valrotix.nf.neoforge.client.event.RenderLevelStageEvent;

/**
 * 都市上空を飛ぶエアカー群 (クライアント専用)。
 * ネオンのアンダーグローとホバー光を描画し、飛翔体や銃撃に当たると墜落して爆発する。
 */
@EventBusSubscriber(modid = "sandevistan", value = Dist.CLIENT)
public final class AvTrafficClient {

    /**
     * When false, or outside the overworld, the next unpaused tick empties AVS and skips all
     * simulation, so render then draws nothing.
     */
    public static boolean inCity = false;

    /**
     * faces() samples only this texture's centre UV, so every box takes its colour from vertex
     * colours alone.
     */
    private static final ResourceLocation WHITE =
            ResourceLocation.fromNamespaceAndPath("sandevistan", "textures/misc/sande_white.png");
    private static final RandomSource R = RandomSource.create();

    /**
     * MAX caps how many cars live at once.
     */
    private static final int MAX = 5;
    /**
     * SPAN is how far behind the player a car starts, and also the half-length of the path scanned
     * for terrain height.
     */
    private static final double SPAN = 130.0;

    /**
     * tick and render both walk this list in the same order, and render's culling array is indexed
     * by that order.
     */
    private static final List<Av> AVS = new ArrayList<>();
    /** ネオンの色味 {r,g,b}。 */
    private static final int[][] GLOW = {
            {60, 160, 255}, {255, 60, 170}, {255, 150, 40}, {120, 255, 230}
    };

    /**
     * Counts down the ticks until a held gun can register another shot.
     */
    private static int fireCooldown;

    /**
     * Exactly one of dx and dz is ±1 and the other 0; px/py/pz and prevRoll hold last tick's
     * values for interpolation, and life counts down in ticks.
     */
    private static final class Av {
        double x, y, z;
        double px, py, pz;
        double dx, dz, speed;
        int life;
        int kind;                 // 0=標準 1=幅広 2=ロング
        int glow;                 // GLOW のインデックス
        int seed;
        int hp = 4;               // 墜落までの耐久
        int dying;                // 墜落中カウンタ (0=飛行中)
        int flash;                // 被弾フラッシュ 残り
        float yaw;
        float roll, prevRoll;
        float spin;
        double vy;
    }

    private AvTrafficClient() {
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null || mc.isPaused()) return;
        if (!inCity || mc.level.dimension() != Level.OVERWORLD) {
            AVS.clear();
            return;
        }
        Vec3 ply = mc.player.position();

        for (Av a : AVS) {
            // Previous values are saved before any movement so render can lerp from them; moving
            // first would make interpolation snap.
            a.px = a.x; a.py = a.y; a.pz = a.z;
            a.prevRoll = a.roll;
            if (a.flash > 0) a.flash--;

            // Horizontal motion continues while crashing, with speed decaying 2% per tick.
            a.x += a.dx * a.speed;
            a.z += a.dz * a.speed;
            a.life--;

            if (a.dying > 0) {
                // 墜落: 回転しながら崩落 → ブロックに触れたら(または時間切れ)で爆破
                a.dying++;
                // Gravity of 0.06 per tick: after 10 crash ticks vy is -0.6 and the car has fallen
                // 3.3 blocks.
                a.vy -= 0.06;
                a.y += a.vy;
                a.speed *= 0.98;
                a.roll += a.spin;
                mc.level.addParticle(ParticleTypes.LARGE_SMOKE, a.x, a.y + 0.5, a.z, 0, 0.05, 0);
                if (a.dying % 2 == 0) mc.level.addParticle(ParticleTypes.FLAME, a.x, a.y + 0.4, a.z, 0, 0.02, 0);
                BlockPos bp = BlockPos.containing(a.x, a.y, a.z);
                // Any non-air block at the car's position, or dropping below the world floor,
                // counts as impact.
                boolean touchedGround = !mc.level.getBlockState(bp).isAir()
                        || a.y < mc.level.getMinBuildHeight();
                // dying starts at 1 and grows each tick, so a crash lasts about 200 ticks at most;
                // life 0 lets removeIf drop the car this same tick.
                if (touchedGround || a.dying > 200) {
                    boom(mc, a, 2.0F);
                    a.life = 0;
                }
            }
        }

        // 飛翔体の移動線分が飛行中の車体の当たり判定を横切れば被弾
        for (Entity e : mc.level.entitiesForRendering()) {
            // Only Projectile and EnemyBullet entities can damage cars.
            if (!(e instanceof Projectile || e instanceof EnemyBullet)) continue;
            // The hit test uses the segment from last tick's position to the current one, so fast
            // shots that pass through a car between ticks still count.
            Vec3 p0 = new Vec3(e.xo, e.yo, e.zo);
            Vec3 p1 = e.position();
            // Skips entities that moved less than 0.01 blocks (squared distance 1e-4).
            if (p0.distanceToSqr(p1) < 1.0e-4) continue;
            for (Av a : AVS) {
                // One projectile damages every live car whose enlarged box its segment crosses,
                // once per tick; crashing cars are ignored.
                if (a.dying == 0 && box(a).inflate(0.3).clip(p0, p1).isPresent()) hit(mc, a, 1);
            }
        }

        // 銃を持って攻撃/使用キーを押している間、視線上の最初の一台を撃つ (3tick間隔)
        if (fireCooldown > 0) fireCooldown--;
        // Either the attack or the use key fires.
        if (fireCooldown == 0 && (mc.options.keyAttack.isDown() || mc.options.keyUse.isDown())
                && holdingGun(mc)) {
            // Allows at most one shot every 3 ticks while the key is held.
            fireCooldown = 3;
            Vec3 eye = mc.player.getEyePosition();
            // The aim ray reaches 200 blocks along the view direction.
            Vec3 end = eye.add(mc.player.getViewVector(1.0F).scale(200.0));
            for (Av a : AVS) {
                // The first matching car in list order takes the hit, then the loop stops.
                if (a.dying == 0 && box(a).inflate(0.4).clip(eye, end).isPresent()) {
                    hit(mc, a, 1);
                    break;
                }
            }
        }

        // Besides expired cars, drops any car more than 150 blocks from the player on x or z;
        // spawns start 130 out, which leaves margin.
        AVS.removeIf(a -> a.life <= 0 || Math.abs(a.x - ply.x) > 150 || Math.abs(a.z - ply.z) > 150);

        // With fewer than MAX cars there is a 1-in-30 chance per tick, about one spawn every 30
        // ticks.
        if (AVS.size() < MAX && R.nextInt(30) == 0) spawn(mc, ply);
    }

    /** 手持ちが銃 (Nekomata / pointblank の武器 / 射撃武器) か。 */
    private static boolean holdingGun(Minecraft mc) {
        ItemStack held = mc.player.getMainHandItem();
        if (held.isEmpty()) return false;
        // True when NekomataClient.holding reports true for the player.
        if (NekomataClient.holding(mc.player)) return true;
        ResourceLocation key = BuiltInRegistries.ITEM.getKey(held.getItem());
        // Otherwise any item registered under the "pointblank" namespace, or any vanilla
        // ProjectileWeaponItem such as a bow, counts.
        return key.getNamespace().equals("pointblank")
                || (held.getItem() instanceof ProjectileWeaponItem);
    }

    private static AABB box(Av a) {
        // Uses the same half-length (1.9, or 2.4 for kind 2) and half-width (0.85, or 1.0 for kind
        // 1) as render, times its 1.5 scale, with 0.5 extra on the width; the long side follows
        // the travel axis.
        double s = (a.kind == 2 ? 2.4 : 1.9) * 1.5;
        double w = (a.kind == 1 ? 1.0 : 0.85) * 1.5 + 0.5;
        // Example: a kind 0 car moving along x gets x half-extent 2.85 and z half-extent 1.775,
        // spanning 0.2 below to 1.4 above its y; callers inflate this further.
        return new AABB(a.x - (a.dx != 0 ? s : w), a.y - 0.2, a.z - (a.dz != 0 ? s : w),
                a.x + (a.dx != 0 ? s : w), a.y + 1.4, a.z + (a.dz != 0 ? s : w));
    }

    private static void hit(Minecraft mc, Av a, int dmg) {
        // hp starts at 4, so four single hits start a crash.
        a.hp -= dmg;
        // Makes render draw the body at full brightness for 3 ticks.
        a.flash = 3;
        mc.level.addParticle(ParticleTypes.ELECTRIC_SPARK, a.x, a.y + 0.5, a.z, 0, 0.1, 0);
        mc.level.playLocalSound(a.x, a.y, a.z, SoundEvents.ANVIL_LAND, SoundSource.NEUTRAL, 0.5F, 1.8F, false);
        // The dying check means later hits only flash and spark; they never restart the crash.
        if (a.hp <= 0 && a.dying == 0) {
            a.dying = 1;
            // Roll spin is 6 to 12 degrees per tick in a random direction.
            a.spin = (R.nextBoolean() ? 1 : -1) * (6.0F + R.nextFloat() * 6.0F);
            // 400 exceeds the 200-tick crash timeout, so a crash ends by impact or timer rather
            // than by life running out.
            a.life = 400;
            boom(mc, a, 1.0F);
        }
    }

    private static void boom(Minecraft mc, Av a, float power) {
        mc.level.addParticle(ParticleTypes.EXPLOSION_EMITTER, a.x, a.y + 0.5, a.z, 0, 0, 0);
        for (int i = 0; i < 20; i++) {
            mc.level.addParticle(ParticleTypes.LAVA, a.x, a.y + 0.5, a.z, 0, 0, 0);
            mc.level.addParticle(ParticleTypes.LARGE_SMOKE,
                    a.x + (R.nextDouble() - 0.5) * 2, a.y + 0.5, a.z + (R.nextDouble() - 0.5) * 2, 0, 0.08, 0);
        }
        // power scales only the volume: 4.0 for the first explosion when hit, 8.0 for the final
        // one.
        mc.level.playLocalSound(a.x, a.y, a.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.NEUTRAL,
                4.0F * power, 0.8F + R.nextFloat() * 0.2F, false);
    }

    private static void spawn(Minecraft mc, Vec3 ply) {
        Av a = new Av();
        // Axis 0 is +x, 1 is -x, 2 is +z and 3 is -z.
        int axis = R.nextInt(4);
        a.dx = axis == 0 ? 1 : axis == 1 ? -1 : 0;
        a.dz = axis == 2 ? 1 : axis == 3 ? -1 : 0;
        // Snaps the lateral offset to a lane at a multiple of 12 between -60 and 60, then shifts
        // it ±2 by direction so opposite flows use separate lanes. Example: a random value of 0.9
        // gives 3.67, which rounds to 4, so 48; on axis 0 that becomes 50.
        double off = Math.round((R.nextDouble() - 0.5) * 110 / 12) * 12 + (axis % 2 == 0 ? 2 : -2);
        // Starts SPAN behind the player against the travel direction: with dx = 1, x is ply.x -
        // 130.
        a.x = a.dx != 0 ? ply.x - a.dx * SPAN : ply.x + off;
        a.z = a.dz != 0 ? ply.z - a.dz * SPAN : ply.z + off;

        // 進路沿いの読み込み済みチャンクから地表高さの最大値を求め、その上を飛ばす
        int baseY = mc.level.getMinBuildHeight();
        // Samples 22 points, 12 blocks apart, along the path; chunks that are not loaded are
        // skipped.
        for (double b = -SPAN; b <= SPAN; b += 12.0) {
            int bx = (int) Math.floor(a.dx != 0 ? ply.x + b : a.x);
            int bz = (int) Math.floor(a.dz != 0 ? ply.z + b : a.z);
            if (mc.level.hasChunk(bx >> 4, bz >> 4)) {
                baseY = Math.max(baseY, mc.level.getHeight(Heightmap.Types.MOTION_BLOCKING, bx, bz));
            }
        }
        // Example: with top surface 70 and player at y 64, max(70, 82) = 82 gives an altitude of
        // 88, 94 or 100.
        a.y = Math.max(baseY, (int) ply.y + 18) + 6 + R.nextInt(3) * 6;   // 3段の高度のいずれか
        a.px = a.x; a.py = a.y; a.pz = a.z;
        // Speed is 0.7 to 1.4 blocks per tick.
        a.speed = 0.7 + R.nextDouble() * 0.7;     // ぶっ飛ばす
        // life covers 312 blocks of travel, for example 312 ticks at speed 1.0.
        a.life = (int) (SPAN * 2.4 / a.speed);
        a.kind = R.nextInt(3);
        a.glow = R.nextInt(GLOW.length);
        a.seed = R.nextInt(1000);
        // render rotates by -yaw about Y, which turns the model's +z nose (headlights at +hl) to
        // face travel: dx = 1 gives yaw -90 and a +90 degree turn onto +x.
        a.yaw = (float) (Mth.atan2(a.dz, a.dx) * Mth.RAD_TO_DEG) - 90.0F;
        AVS.add(a);
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES || AVS.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;

        // The fraction of a tick elapsed, used to interpolate between px and x.
        float pt = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
        PoseStack ps = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(WHITE));
        long gameTime = mc.level.getGameTime();
        // Packed light with block level 6 (0x60) and sky level 4 at night or 15 by day.
        int light = (mc.level.isNight() ? 4 : 15) << 20 | 0x60;

        // 視線方向+距離のカリング結果を事前計算 (本体パスと発光オーバーレイの両方に共有)
        Vec3 look = new Vec3(mc.gameRenderer.getMainCamera().getLookVector());
        // Culling is computed once so both passes skip exactly the same cars.
        boolean[] drawn = new boolean[AVS.size()];
        for (int i = 0; i < drawn.length; i++) drawn[i] = visible(AVS.get(i), cam, look);

        // ── 車体本体: 5つの箱 (1.5倍スケール) ──
        int idx = -1;
        for (Av a : AVS) {
            idx++;
            if (!drawn[idx]) continue;
            double rx = Mth.lerp(pt, a.px, a.x);
            double ry = Mth.lerp(pt, a.py, a.y);
            double rz = Mth.lerp(pt, a.pz, a.z);
            ps.pushPose();
            // Adds a ±0.15 hover bob, phase-shifted by seed so cars don't bob in step.
            ps.translate(rx - cam.x, ry - cam.y + Mth.sin((gameTime + pt + a.seed) * 0.05F) * 0.15F, rz - cam.z);
            ps.mulPose(Axis.YP.rotationDegrees(-a.yaw));
            // Roll changes only while crashing, so the glow pass, which skips crashing cars, can
            // omit it.
            ps.mulPose(Axis.ZP.rotationDegrees(Mth.lerp(pt, a.prevRoll, a.roll)));
            ps.scale(1.5F, 1.5F, 1.5F);

            float hl = a.kind == 2 ? 2.4F : 1.9F;
            float hw = a.kind == 1 ? 1.0F : 0.85F;
            // A hit flash overrides to full brightness; otherwise crashing cars use a dark
            // 0x200000 light.
            int bl = a.flash > 0 ? 240 << 16 | 240 : a.dying > 0 ? 0x200000 : light;
            box(ps, vc, -hw, 0.0F, -hl, hw, 0.45F, hl, 38, 40, 46, bl);            // 車体
            box(ps, vc, -hw * 0.7F, 0.45F, -hl * 0.45F, hw * 0.7F, 0.85F, hl * 0.35F,
                    18, 22, 30, bl);                                               // キャノピー (濃いスモーク)
            box(ps, vc, -hw * 0.85F, 0.10F, -hl - 0.35F, hw * 0.85F, 0.35F, -hl,
                    30, 32, 38, bl);                                               // リアウィング
            box(ps, vc, -hw - 0.35F, 0.05F, -hl * 0.6F, -hw, 0.35F, hl * 0.6F, 26, 28, 34, bl); // サイドスカート
            box(ps, vc, hw, 0.05F, -hl * 0.6F, hw + 0.35F, 0.35F, hl * 0.6F, 26, 28, 34, bl);
            ps.popPose();
        }
        // Flushes the opaque batch before the emissive buffer is requested.
        buffers.endBatch(RenderType.entityCutoutNoCull(WHITE));

        // ── 発光オーバーレイ: ヘッドライト・尾灯・ネオンアンダーグロー・ホバー光 ──
        VertexConsumer vg = buffers.getBuffer(RenderType.entityTranslucentEmissive(WHITE));
        int fl = 240 << 16 | 240;
        idx = -1;
        for (Av a : AVS) {
            idx++;
            // Crashing cars have all lights off.
            if (!drawn[idx] || a.dying > 0) continue;
            double rx = Mth.lerp(pt, a.px, a.x);
            double ry = Mth.lerp(pt, a.py, a.y);
            double rz = Mth.lerp(pt, a.pz, a.z);
            ps.pushPose();
            ps.translate(rx - cam.x, ry - cam.y + Mth.sin((gameTime + pt + a.seed) * 0.05F) * 0.15F, rz - cam.z);
            ps.mulPose(Axis.YP.rotationDegrees(-a.yaw));
            ps.scale(1.5F, 1.5F, 1.5F);

            float hl = a.kind == 2 ? 2.4F : 1.9F;
            float hw = a.kind == 1 ? 1.0F : 0.85F;
            int[] c = GLOW[a.glow];

            glowBox(ps, vg, -hw + 0.1F, 0.18F, hl - 0.02F, -hw + 0.45F, 0.32F, hl + 0.04F, 255, 255, 240, 255, fl); // ヘッドL
            glowBox(ps, vg, hw - 0.45F, 0.18F, hl - 0.02F, hw - 0.1F, 0.32F, hl + 0.04F, 255, 255, 240, 255, fl);  // ヘッドR

            glowBox(ps, vg, -hw * 0.85F, 0.15F, -hl - 0.40F, hw * 0.85F, 0.27F, -hl - 0.34F, 255, 20, 30, 255, fl); // テール

            // 四隅のホバーリング (ネオンの差し色でちらつく仕様)
            for (int k = 0; k < 4; k++) {
                float hx = (k & 1) == 0 ? -hw * 0.6F : hw * 0.6F;
                float hz = k < 2 ? -hl * 0.55F : hl * 0.55F;
                // Alpha pulses between 110 and 230, phase-shifted per corner and by seed.
                int pulse = 170 + (int) (60.0F * Mth.sin((gameTime + pt) * 0.6F + k + a.seed));
                glowBox(ps, vg, hx - 0.3F, -0.06F, hz - 0.3F, hx + 0.3F, 0.0F, hz + 0.3F, c[0], c[1], c[2], pulse, fl);
            }

            glowBox(ps, vg, -hw * 0.7F, 0.45F, -hl * 0.45F - 0.01F, hw * 0.7F, 0.5F, -hl * 0.45F + 0.02F,
                    c[0], c[1], c[2], 200, fl); // キャノピー上端にネオンストライプ

            // Warning lights show for 3 ticks out of every 20, offset by seed.
            if ((gameTime + a.seed) % 20 < 3) {                                 // 警告ライト 赤/緑チカチカ
                glowBox(ps, vg, -hw - 0.40F, 0.15F, -0.08F, -hw - 0.30F, 0.27F, 0.08F, 255, 30, 30, 255, fl);
                glowBox(ps, vg, hw + 0.30F, 0.15F, -0.08F, hw + 0.40F, 0.27F, 0.08F, 40, 255, 60, 255, fl);
            }
            ps.popPose();
        }
        // 発光バッチを描画
        buffers.endBatch(RenderType.entityTranslucentEmissive(WHITE));
    }

    private static boolean visible(Av a, Vec3 cam, Vec3 look) {
        double ax = a.x - cam.x, ay = a.y - cam.y, az = a.z - cam.z;
        double d = Math.sqrt(ax * ax + ay * ay + az * az);
        // Cars within 8 blocks are always drawn, which also avoids dividing by a zero distance;
        // farther ones need the view cosine above 0.35, about 69.5 degrees off centre.
        return d < 8.0 || (ax * look.x + ay * look.y + az * look.z) / d > 0.35;
    }

    /** 不透明の箱を描画 (白テクスチャの中心UVを使用)。 */
    private static void box(PoseStack ps, VertexConsumer vc, float x0, float y0, float z0,
                            float x1, float y1, float z1, int r, int g, int b, int light) {
        faces(ps, vc, x0, y0, z0, x1, y1, z1, r, g, b, 255, light);
    }

    /** アルファ指定つきの箱を描画。 */
    private static void glowBox(PoseStack ps, VertexConsumer vc, float x0, float y0, float z0,
                                float x1, float y1, float z1, int r, int g, int b, int a, int light) {
        faces(ps, vc, x0, y0, z0, x1, y1, z1, r, g, b, a, light);
    }

    private static void faces(PoseStack ps, VertexConsumer vc, float x0, float y0, float z0,
                              float x1, float y1, float z1, int r, int g, int b, int a, int light) {
        PoseStack.Pose last = ps.last();
        // Each row holds four corners as xyz triples, followed by the face normal at indices 12 to
        // 14.
        float[][] quad = {
                {x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0, 0, 0, -1},
                {x1, y0, z1, x1, y1, z1, x0, y1, z1, x0, y0, z1, 0, 0, 1},
                {x0, y0, z1, x0, y1, z1, x0, y1, z0, x0, y0, z0, -1, 0, 0},
                {x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1, 1, 0, 0},
                {x0, y0, z1, x0, y0, z0, x1, y0, z0, x1, y0, z1, 0, -1, 0},
                {x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0, 0, 1, 0},
        };
        int ov = OverlayTexture.NO_OVERLAY;
        for (float[] q : quad) {
            // Fixed face shading: top 1.0, bottom 0.5, x-facing sides 0.7, z-facing sides 0.85; a
            // red of 38 on an x side becomes 26.
            float sh = q[13] > 0 ? 1.0F : (q[13] < 0 ? 0.5F : (q[12] != 0 ? 0.7F : 0.85F));
            int cr = (int) (r * sh), cg = (int) (g * sh), cb = (int) (b * sh);
            for (int v = 0; v < 4; v++) {
                vc.addVertex(last, q[v * 3], q[v * 3 + 1], q[v * 3 + 2])
                        .setColor(cr, cg, cb, a).setUv(0.5F, 0.5F).setOverlay(ov).setLight(light)
                        .setNormal(last, q[12], q[13], q[14]);
            }
        }
    }
}
