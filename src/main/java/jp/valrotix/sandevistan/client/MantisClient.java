/*
 * Client-side arm blades: builds a mirrored pair of coloured box models once and draws them on
 * both arms, in third person through a render layer and in first person by taking over hand
 * rendering. Attack input becomes slash, stab and leap actions, each sent to the server as a
 * MantisPayload. A per-player deployment value in DEP rises when the player fights and falls after
 * 60 quiet ticks, and draw turns that value into pipe and blade motion. Cooldown, combo and timing
 * fields are static and shared by input, stab and leap, and the animation reads stabStart,
 * leapStartT and slamStartT back while rendering, so all action state describes the local player
 * alone.
 */
package jp.valrotix.sandevistan.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.EnumSet;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.client.event.EntityRenderersEvent;
import jp.valrotix.nf.neoforge.client.event.InputEvent;
import jp.valrotix.nf.neoforge.client.event.RenderHandEvent;
import jp.valrotix.nf.neoforge.network.PacketDistributor;
import jp.valrotix.sandevistan.CyberSkeletonEntity;
import jp.valrotix.sandevistan.CyberwareData;
import jp.valrotix.sandevistan.SandeBoost;
import jp.valrotix.sandevistan.network.MantisPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

@EventBusSubscriber(modid = "sandevistan", value = Dist.CLIENT)
public final class MantisClient {
    private MantisClient() {}

    private static final ResourceLocation TEX =
        ResourceLocation.fromNamespaceAndPath("sandevistan", "textures/entity/mantis_blade.png");
    private static final ResourceLocation GLOW =
        ResourceLocation.fromNamespaceAndPath("sandevistan", "textures/entity/mantis_blade_glow.png");
    private static ModelPart right;
    private static ModelPart left;
    /**
     * Game-time ticks at which the next slash and the next leap become allowed; they are compared
     * with level game time, not with player tickCount.
     */
    private static long nextSlash, nextLeap;
    /**
     * Chooses the hand for the next slash: false means main hand, true means off hand, and every
     * slash that is not turned into a stab flips it.
     */
    private static boolean leftNext;

    private static final int C_METAL = 0xFF2E3038, C_BLADE = 0xFFC8304A, C_SPINE = 0xFF4A4E5C,
        C_EDGE = 0xFFFF7A88, C_CHROME = 0xFFD2D6DE, C_ACCENT = 0xFF46D2FF;

    /**
     * Gate for every blade feature: input, both render paths and deploy return early or reset when
     * it is false, so the blades hide as soon as an item enters the main hand.
     */
    static boolean armed(Player p) {
        // CyberSkeletonEntity に乗っている間はブレードを出さない
        return CyberMaskClient.installed(p, 2, CyberwareData.Type.MANTIS_BLADES)
            && p.getMainHandItem().isEmpty()
            && !(p.getVehicle() instanceof CyberSkeletonEntity)
            && !p.isSpectator();
    }

    // ===== ブレードのモデル部品 =================================================
    // m=true で左腕用に X を反転する。glow は発光部品。

    private static ModelPart.Cube cube(float x, float y, float z, float dx, float dy, float dz, boolean m) {
        // Mirroring maps the X span [x, x+dx] to [-(x+dx), -x]; for example x=-4, dx=1 covers
        // -4..-3 and mirrors to 3..4. Every cube samples UV 0,0 of a 16x16 sheet on all six faces,
        // so a piece's look comes from the tint colour passed at render time.
        return new ModelPart.Cube(0, 0, m ? -(x + dx) : x, y, z, dx, dy, dz, 0f, 0f, 0f, false, 16f, 16f,
            EnumSet.allOf(Direction.class));
    }

    private static ModelPart pivot(float px, float py, float zdeg, boolean m, ModelPart.Cube... cubes) {
        // The mirrored side negates both the pivot X and the Z rotation, so a pipe set at 135
        // degrees on the right arm sits at -135 degrees on the left.
        float rz = (float) Math.toRadians(m ? -zdeg : zdeg);
        ModelPart p = new ModelPart(java.util.List.of(cubes), java.util.Map.of());
        p.x = m ? -px : px;
        p.y = py;
        p.zRot = rz;
        return p;
    }

    /** 子を持つだけの空ノード */
    private static ModelPart group(ModelPart... kids) {
        // Children are keyed p0, p1, ... in argument order, and the node itself holds no cubes.
        java.util.HashMap<String, ModelPart> m = new java.util.HashMap<>();
        for (int i = 0; i < kids.length; i++) m.put("p" + i, kids[i]);
        return new ModelPart(java.util.List.of(), m);
    }

    /**
     * baseRot stores the build-time Z rotation so draw can put it back after adding the deployment
     * swing to group-1 parts, which are shared objects reused by every render call.
     */
    private record Piece(int group, int color, boolean glow, ModelPart part, float baseRot) {}

    private static Piece piece(int g, int color, boolean glow, ModelPart p) {
        return new Piece(g, color, glow, p, p.zRot);
    }

    // 部品グループ：g0=腕アセンブリ g1=展開パイプ g2=刃
    private static Piece[][] pieces;

    /**
     * Adds the pieces in a fixed order: indices 0-2 are group 0, 3-6 are group 1 and 7-14 are
     * group 2. blade() relies on index 9 being the blade body, so inserting or reordering entries
     * changes what it returns.
     */
    private static Piece[] build(boolean m) {
        java.util.ArrayList<Piece> P = new java.util.ArrayList<>();
        // ── 腕アセンブリ（g0）
        P.add(piece(0, C_METAL, false, pivot(0, 0, 0, m,
            cube(-4f, 1f, -1.8f, 1f, 8f, 3.6f, m),        // 前腕上面
            cube(-4.7f, 7f, -1.1f, 1.4f, 2.2f, 2.2f, m),  // 肘
            cube(-4.4f, 2f, -1.2f, 0.4f, 4.5f, 2.4f, m)))); // 下面フィン
        // ラッチ
        P.add(piece(0, C_CHROME, false, pivot(0, 0, 0, m,
            cube(-4.55f, 7.6f, -1.3f, 0.9f, 0.9f, 2.6f, m))));
        // 発光アクセント
        P.add(piece(0, C_ACCENT, true, pivot(0, 0, 0, m,
            cube(-4.05f, 2f, 1.8f, 0.9f, 4.5f, 0.12f, m),
            cube(-4.05f, 2f, -1.92f, 0.9f, 4.5f, 0.12f, m))));
        // ── 展開パイプ（g1）
        P.add(piece(1, C_METAL, false, pivot(-4.1f, 8f, 135f, m,
            cube(-0.55f, 0f, -0.55f, 1.1f, 3f, 1.1f, m))));
        P.add(piece(1, C_CHROME, false, pivot(-4.1f, 8f, 135f, m,
            cube(-0.3f, 3f, -0.3f, 0.6f, 2.6f, 0.6f, m))));
        P.add(piece(1, C_METAL, false, pivot(-4.1f, 8f, 73f, m,
            cube(-0.5f, 0f, -0.5f, 1f, 2f, 1f, m))));
        P.add(piece(1, C_CHROME, false, pivot(-4.1f, 8f, 73f, m,
            cube(-0.28f, 2f, -0.28f, 0.56f, 2f, 0.56f, m))));
        // ── 刃（g2）：根元の金具
        P.add(piece(2, C_METAL, false, pivot(0, 0, 0, m,
            cube(-8.4f, 3f, -0.85f, 1.8f, 2.8f, 1.7f, m))));
        P.add(piece(2, C_CHROME, false, pivot(0, 0, 0, m,
            cube(-7.95f, 4f, -1f, 0.8f, 0.8f, 2f, m),
            cube(-8.05f, 8.3f, -0.9f, 0.9f, 0.9f, 1.8f, m))));
        // 刃本体
        P.add(piece(2, C_BLADE, false, pivot(0, 0, 0, m,
            cube(-8.4f, 2f, -0.25f, 1.7f, 8f, 0.5f, m),    // 根側
            cube(-8.4f, 10f, -0.22f, 1.45f, 9f, 0.44f, m)))); // 先端側
        // 曲がった切っ先
        P.add(piece(2, C_BLADE, false, pivot(-7.7f, 19f, -15f, m,
            cube(-0.7f, 0f, -0.2f, 1.3f, 4f, 0.4f, m),
            cube(-0.55f, 4f, -0.17f, 0.9f, 2f, 0.34f, m),
            cube(-0.4f, 6f, -0.14f, 0.55f, 1.2f, 0.28f, m))));
        P.add(piece(2, C_SPINE, false, pivot(0, 0, 0, m,
            cube(-8.8f, 2f, -0.32f, 0.55f, 17f, 0.64f, m),
            cube(-8.3f, 3.5f, -0.34f, 0.7f, 11f, 0.68f, m)))); // 背
        P.add(piece(2, C_SPINE, false, pivot(-7.7f, 19f, -15f, m,
            cube(-1.1f, 0f, -0.26f, 0.45f, 4.5f, 0.52f, m))));
        P.add(piece(2, C_EDGE, true, pivot(0, 0, 0, m,
            cube(-6.75f, 3f, -0.12f, 0.3f, 7f, 0.24f, m),
            cube(-7f, 10f, -0.12f, 0.3f, 9f, 0.24f, m))));
        P.add(piece(2, C_EDGE, true, pivot(-7.7f, 19f, -15f, m,
            cube(0.55f, 0f, -0.1f, 0.25f, 4f, 0.2f, m),
            cube(0.3f, 4f, -0.08f, 0.2f, 2f, 0.16f, m))));
        return P.toArray(new Piece[0]);
    }

    /** 初回に部品を生成し、刃本体のパーツを返す */
    static ModelPart blade(boolean m) {
        // Built lazily on first use: row 0 is the right arm (unmirrored) and row 1 the left
        // (mirrored). draw calls blade() first, so pieces is never null when it is iterated.
        if (pieces == null) pieces = new Piece[][] { build(false), build(true) };
        return pieces[m ? 1 : 0][9].part();
    }

    /** 展開しきった状態で描画 */
    static void draw(PoseStack pose, MultiBufferSource buf, int light, int overlay, boolean left) {
        draw(pose, buf, light, overlay, left, 1f);
    }

    /** 展開度 dep(0→1) で描画。ほぼ0の間は腕アセンブリ(g0)だけを描く */
    static void draw(PoseStack pose, MultiBufferSource buf, int light, int overlay, boolean left, float dep) {
        blade(left);
        dep = Mth.clamp(dep, 0f, 1f);
        // Smoothstep, 3d² − 2d³: a dep of 0.5 stays 0.5 while 0.25 becomes 0.15625, so motion
        // starts and ends slowly.
        dep = dep * dep * (3f - 2f * dep);
        float s = left ? -1f : 1f;
        // Every piece in both views binds this single texture through a cutout, no-cull render
        // type; the colours come from each piece's tint.
        VertexConsumer vc = buf.getBuffer(RenderType.entityCutoutNoCull(FP_TEX));
        for (Piece pc : pieces[left ? 1 : 0]) {
            // When deployment is near zero, pipes and blade are skipped, so a stowed blade shows
            // only the arm housing.
            if (pc.group() != 0 && dep <= 0.02f) continue;
            // Glowing pieces use a fixed packed light value in place of the scene light, so they
            // look the same in the dark.
            int l = pc.glow() ? 0x00F000F0 : light;
            // Pipes fold back by up to 45 degrees, signed by side, and shrink along Y: at dep 0
            // the scale is 0.3 × 0.42 = 0.126, at dep 1 it is 0.42. Both values are reset right
            // after rendering because the ModelPart objects are shared.
            if (pc.group() == 1) {
                // 展開パイプ：縮んだ状態から伸び、角度も戻る
                pc.part().zRot = pc.baseRot() + (float) Math.toRadians(45f * (1f - dep)) * s;
                pc.part().yScale = (0.3f + 0.7f * dep) * 0.42f;
                pc.part().render(pose, vc, l, overlay, pc.color());
                pc.part().zRot = pc.baseRot();
                pc.part().yScale = 1f;
            } else if (pc.group() == 2) {
                // 刃：根元の枢軸を中心に回って立ち上がる
                pose.pushPose();
                // Turns the blade about a hinge at (-4.6/16 × s, 0.5625) in model units. At dep 0
                // it is rotated 175 degrees away from its modelled angle (mirrored on the left);
                // at dep 1 it stands as modelled.
                float px = -4.6f * s / 16f, py = 0.5625f;
                pose.translate(px, py, 0f);
                pose.mulPose(Axis.ZP.rotationDegrees(175f * (1f - dep) * s));
                pose.translate(-px, -py, 0f);
                pose.translate(3f * s / 16f, 0f, 0f); // 横へ3pxずらす
                pc.part().render(pose, vc, l, overlay, pc.color());
                pose.popPose();
            } else
                pc.part().render(pose, vc, l, overlay, pc.color());
        }
    }

    // 一人称の腕姿勢 {基点 x,y,z, 向きの参照点 x,y,z}：REST=構え→PEAK=振り抜き→FOLLOW=下に流す→REST
    private static final float[]
        REST = { 0.38f, -0.28f, -1.35f, 0.62f, -0.7f, -1.0f },
        PEAK = { 0.52f, 0.02f, -1.25f, 0.7f, -0.42f, -0.95f },
        FOLLOW = { -0.3f, -0.5f, -1.3f, 0.3f, -0.8f, -0.95f };

    /**
     * Clamped smoothstep used by all pose blending; input outside 0..1 saturates, so smooth(1.3)
     * returns 1 and smooth(-0.2) returns 0.
     */
    private static float smooth(float t) { t = Mth.clamp(t, 0f, 1f); return t * t * (3f - 2f * t); }
    /**
     * Moves each of the six values of a toward b by fraction t, in place; t = 1 copies b into a.
     */
    private static void mix(float[] a, float[] b, float t) {
        for (int i = 0; i < 6; i++) a[i] += (b[i] - a[i]) * t;
    }

    /** 現在の腕姿勢＝静止姿勢に攻撃モーション（REST→PEAK→FOLLOW→REST を滑らかに補間）＋突き */
    static float[] pose(float attackAnim, float stabT) {
        // REST is cloned because mix writes into its first argument. The attack phases are: 0-0.25
        // eases REST to PEAK, 0.25-0.6 PEAK to FOLLOW, and 0.6-1 FOLLOW back to REST. For example,
        // attackAnim 0.425 gives (0.425-0.25)/0.35 = 0.5, smooth(0.5) = 0.5, so the pose sits
        // midway between PEAK and FOLLOW.
        float[] out = REST.clone();
        if (attackAnim > 0f) {
            if (attackAnim < 0.25f) {
                mix(out, PEAK, smooth(attackAnim / 0.25f));
            } else if (attackAnim < 0.6f) {
                float[] base = REST.clone();
                // Mixing by 1 turns the fresh REST copy into an exact PEAK copy, giving a blend
                // start without touching the PEAK constant.
                mix(base, PEAK, 1f);
                mix(base, FOLLOW, smooth((attackAnim - 0.25f) / 0.35f));
                out = base;
            } else {
                float[] base = REST.clone();
                mix(base, FOLLOW, 1f);
                mix(base, REST, smooth((attackAnim - 0.6f) / 0.4f));
                out = base;
            }
        }
        if (stabT > 0f) {
            // 突き
            float[] stab = { 0.22f, -0.2f, -1.52f, 0.42f, -0.66f, -1.16f };
            // Stab envelope: it rises over the first 35% of the stab, holds at full strength to
            // 60%, then falls to 0 at the end. At stabT 0.8 it is 1 - smooth(0.5) = 0.5.
            float env = stabT < 0.35f ? smooth(stabT / 0.35f) : stabT < 0.6f ? 1f : 1f - smooth((stabT - 0.6f) / 0.4f);
            mix(out, stab, env);
        }
        return out;
    }

    // 跳躍攻撃の腕姿勢：上昇で腕を上げる／着地で叩き落とす
    private static final float[] LEAP_UP = { 0.3f, 0.18f, -1.3f, 0.52f, -0.4f, -0.92f };   // 上へ突き上げ
    private static final float[] LEAP_SLAM = { 0.14f, -0.48f, -1.45f, 0.38f, -0.66f, -0.98f }; // 下へ叩き落とし
    /**
     * Both start ticks use the local player's tickCount; -100 means "no leap" and "not yet
     * slamming", which leapPhase detects with < 0.
     */
    static float leapStartT = -100f; // 跳躍開始tick
    static float slamStartT = -100f; // 着地叩きつけtick（接地で自動設定）
    static final float STAB_TICKS = 10f;

    /** 跳躍フェイズ: {上昇mix, 叩きつけmix}（0..1） */
    static float[] leapPhase(Player p, float pt) {
        float t = p.tickCount + pt;
        // A leap stops animating once it is 80 ticks old, or when tickCount has dropped below its
        // start.
        if (leapStartT < 0 || t - leapStartT > 80f || t < leapStartT) return new float[] { 0f, 0f };
        if (slamStartT < 0) {
            // 上昇フェイズ：接地したら叩きつけへ移る
            if (p.onGround() && t - leapStartT > 4f) slamStartT = t;
            // The rise mix reaches 1 five ticks after take-off. Landing counts only after 4 ticks,
            // so ground contact at take-off does not start the slam. This render-time call is what
            // writes slamStartT, so the slam begins only while leapPhase is being called.
            return new float[] { smooth((t - leapStartT) / 5f), 0f };
        }
        // 叩きつけフェイズ（14tick）
        float s = (t - slamStartT) / 14f;
        if (s >= 1f) { leapStartT = -100f; return new float[] { 0f, 0f }; }
        // slam eases in over the first quarter, holds until 55%, then eases out, while up fades
        // over that same first quarter. At 7 ticks in, s = 0.5, which gives up 0 and slam 1.
        float slam = s < 0.25f ? smooth(s / 0.25f) : s < 0.55f ? 1f : 1f - smooth((s - 0.55f) / 0.45f);
        float up = s < 0.25f ? 1f - smooth(s / 0.25f) : 0f; // 上→下へ素早く切り替え
        return new float[] { up, slam };
    }

    /** 跳躍中の腕ピッチオーバーライド（角度rad／NaN=通常）—— 上昇で上へ、着地で叩きつけ */
    public static float leapArmPitch(Player p, float pt) {
        // Other players get NaN because the leap timing fields track only the local player.
        if (p != Minecraft.getInstance().player) return Float.NaN;
        float[] ph = leapPhase(p, pt);
        if (ph[0] <= 0f && ph[1] <= 0f) return Float.NaN;
        // Full rise with no slam gives -3.0 rad; a full slam gives -0.9 rad, because the rise term
        // is multiplied by 1 - slam.
        float up = -3.0f * ph[0] * (1f - ph[1]); // 上へ（叩きつけ中は解除）
        float slam = -0.9f * ph[1];              // 振り下ろし
        return up + slam;
    }

    // ===== ブレード突き =======================================================
    private static float stabStart = -100f;
    /**
     * Game tick at which the next stab is allowed; the combo path sets it to 0 so the third hit
     * can stab at once.
     */
    private static long nextStab;
    static float stab(Player p, float pt) {
        // Fraction of the 10-tick stab that has elapsed: 5 ticks after stabStart gives 0.5, and
        // any time outside the window gives 0, so pose skips the stab.
        float s = (p.tickCount + pt - stabStart) / STAB_TICKS;
        return s >= 0f && s < 1f ? s : 0f;
    }
    /** 突き：14tクールタイム・射程4.2・単体ヒット */
    static void stab(LocalPlayer p) {
        long now = Minecraft.getInstance().level.getGameTime();
        if (nextStab - now > 40) nextStab = 0; // ゲーム時計が巻き戻っても永久クールタイムにならないように
        if (now < nextStab) return;
        // The cooldown is measured in game time, but the animation start is stored in player
        // tickCount because stab(Player, float) reads that clock.
        nextStab = now + 14;
        stabStart = p.tickCount;
        localCombat = p.tickCount;
        // The target search runs locally, and only the chosen entity id (or -1 for none) is sent.
        // Message kind 2 marks a stab; slashes send 0 and leaps send 1.
        EntityHitResult ehr = target(p, 4.2);
        PacketDistributor.sendToServer(new MantisPayload(2,
            0, ehr != null ? ehr.getEntity().getId() : -1));
    }

    // ===== 左クリック入力：スラッシュ ========================================
    @SubscribeEvent
    public static void input(InputEvent.InteractionKeyMappingTriggered e) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        // Does nothing with no player or level, with any screen open, or while blades are not
        // armed, so normal attacks proceed.
        if (p == null || mc.level == null || mc.screen != null || !armed(p)) return;
        HitResult hit = mc.hitResult;
        long now = mc.level.getGameTime();
        if (e.isAttack()) {
            // A block hit within 2.5 blocks of the eye leaves the event untouched, so vanilla
            // mining goes ahead.
            if (hit != null && hit.getType() == HitResult.Type.BLOCK
                && hit.getLocation().distanceTo(p.getEyePosition()) < 2.5) return; // ブロック破壊優先
            // Cancelling before the cooldown check means clicks during cooldown are swallowed
            // instead of reaching vanilla attacking.
            e.setCanceled(true);
            e.setSwingHand(false); // 通常の腕振りなし
            if (nextSlash - now > 40) nextSlash = 0; // ゲーム時計が巻き戻っても永久クールタイムにならないように
            if (now < nextSlash) return;
            // サンデヴィスタン中はスラッシュのクールタイムも圧縮
            double mul = SandeBoost.client(p, SandevistanHud.isSandevistanActive(p), 1);
            // The cooldown is 8 ticks divided by the SandeBoost.client multiplier, rounded, with a
            // floor of 1: mul 1 gives 8, mul 2 gives 4, and mul 20 rounds to 0, which is raised to
            // 1.
            nextSlash = now + Math.max(1, Math.round(8 / mul));
            localCombat = p.tickCount;
            // 3連撃目は突き
            if (now - lastHit > 30) combo = 0;
            lastHit = now;
            // Slashes 30 or fewer ticks apart chain, and the third becomes a stab: clicks at ticks
            // 100, 110 and 120 give combo 1, 2, then 3, which resets to 0 and stabs. A longer gap
            // first resets combo to 0.
            if (++combo >= 3) {
                combo = 0;
                nextStab = 0; // 突きのクールタイムを解除してから撃つ
                stab(p);
                // After a combo stab, the slash cooldown is overwritten with 12/mul ticks, longer
                // than a normal slash.
                nextSlash = now + Math.max(1, Math.round(12 / mul)); // 突き後の硬直
                p.resetAttackStrengthTicker();
                return;
            }
            // The swing hand decides which arm gets the attack animation in first person. The
            // payload's second field is 1 for the off hand and 0 for the main hand.
            InteractionHand hand = leftNext ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
            leftNext = !leftNext;
            p.swing(hand);
            // Slash reach is 3.8 blocks, shorter than the stab's 4.2.
            EntityHitResult ehr = target(p, 3.8);
            PacketDistributor.sendToServer(new MantisPayload(0,
                hand == InteractionHand.OFF_HAND ? 1 : 0,
                ehr != null ? ehr.getEntity().getId() : -1));
            p.resetAttackStrengthTicker();
        }
    }

    // ===== 跳躍攻撃 ==========================================================
    private static int combo;
    /**
     * Game time of the previous counted slash click, used for the combo gap check.
     */
    private static long lastHit;

    static void leap(LocalPlayer p) {
        long now = Minecraft.getInstance().level.getGameTime();
        if (nextLeap - now > 80) nextLeap = 0; // ゲーム時計が巻き戻っても永久クールタイムにならないように
        if (now < nextLeap) return;
        // The 40-tick cooldown uses game time, while leapStartT uses tickCount to match leapPhase.
        nextLeap = now + 40;
        leapStartT = p.tickCount;
        localCombat = p.tickCount;
        slamStartT = -100f; // 新しい跳び＝上昇フェイズからやり直し
        // 射程内に敵がいればそこへ向けて飛び込む
        EntityHitResult tgt = target(p, PerkClient.mantisLeapRange());
        Vec3 v;
        if (tgt != null) {
            Vec3 to = tgt.getEntity().position().subtract(p.position());
            // Horizontal distance to the target, ignoring height.
            double hd = Math.sqrt(to.x * to.x + to.z * to.z);
            // Horizontal speed starts at 0.45 and grows by 0.14 per block, capped at 2.4, or at
            // 3.4 when leap range exceeds 16. At 10 blocks this gives 1.85; at 20 blocks it gives
            // 3.25 under the higher cap.
            double h = Math.min(PerkClient.mantisLeapRange() > 16 ? 3.4 : 2.4, 0.45 + hd * 0.14); // 距離に応じた水平速度（上限あり）
            // Vertical launch is 0.38 plus 0.12 per block that the target stands higher; targets
            // below add nothing. A target 5 blocks up gives 0.98.
            v = new Vec3(to.x, 0, to.z).normalize().scale(h).add(0, 0.38 + Math.max(0, to.y) * 0.12, 0);
        } else {
            Vec3 look = p.getLookAngle();
            // With no target, the leap follows the look direction at a fixed 1.4 horizontal and
            // 0.5 vertical speed.
            v = new Vec3(look.x, 0, look.z).normalize().scale(1.4).add(0, 0.5, 0);
        }
        // Velocity is applied to the client player directly; the server receives only kind 1 and
        // the target id.
        p.setDeltaMovement(v);
        p.swing(InteractionHand.MAIN_HAND);
        PacketDistributor.sendToServer(new MantisPayload(1,
            0, tgt != null ? tgt.getEntity().getId() : -1));
    }

    private static EntityHitResult target(LocalPlayer p, double range) {
        Vec3 eye = p.getEyePosition(), look = p.getLookAngle();
        // The search box is the player's box swept along the look ray and grown by 1 block on
        // every side. ProjectileUtil then picks an entity along the eye ray, with range squared as
        // the distance limit.
        AABB box = p.getBoundingBox().expandTowards(look.scale(range)).inflate(1.0);
        // Only living, alive, non-spectator entities count, and the ridden vehicle is excluded.
        return ProjectileUtil.getEntityHitResult(p, eye, eye.add(look.scale(range)), box,
            e -> e instanceof LivingEntity && e.isAlive() && !e.isSpectator() && e != p.getVehicle(),
            range * range);
    }

    // ===== 三人称 ===============================================================
    /** 両腕に腕アセンブリと刃を重ね描き */
    private static final class Layer
        extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
        Layer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) { super(parent); }

        @Override
        public void render(PoseStack pose, MultiBufferSource buf, int light, AbstractClientPlayer p,
                           float ls, float la, float pt, float age, float yaw, float pitch) {
            if (!armed(p) || p.isInvisible()) return;
            // The overlay follows the player's own hurt state, the same as the body model.
            int overlay = LivingEntityRenderer.getOverlayCoords(p, 0f);
            pose.pushPose();
            // translateAndRotate moves the origin to the arm pivot with the arm's current
            // rotation, so the blades follow the animated arm; scale 0.82 shrinks the blade model.
            getParentModel().rightArm.translateAndRotate(pose);
            pose.scale(0.82f, 0.82f, 0.82f);
            // deploy runs once per arm each frame. The second call sees zero elapsed ticks because
            // the first has just written st[1], so it returns the same value, does not advance,
            // and plays no second sound.
            draw(pose, buf, light, overlay, false, deploy(p, pt));
            pose.popPose();
            pose.pushPose();
            getParentModel().leftArm.translateAndRotate(pose);
            pose.scale(0.82f, 0.82f, 0.82f);
            draw(pose, buf, light, overlay, true, deploy(p, pt));
            pose.popPose();
        }
    }

    // ===== 一人称 ===============================================================

    /** 自分の最終攻撃tick（展開判定用） */
    static float localCombat = -1000f;

    // 展開状態＝{展開度, 前フレームtick, 最終戦闘tick}
    private static final java.util.Map<Player, float[]> DEP = new java.util.WeakHashMap<>();
    /** 展開度0→1：攻撃で展開し、3秒攻撃しなければ収納 */
    static float deploy(Player p, float pt) {
        // Time is tickCount plus partial tick, so the deployment animation stays smooth between
        // ticks.
        float t = p.tickCount + pt;
        // Disarming drops the entry, so the next armed frame starts from 0 and plays deployment
        // again.
        if (!armed(p)) {
            DEP.remove(p); // 再装着しても再アニメ
            return 0f;
        }
        // Entries start stowed, with no recent combat; the WeakHashMap lets entries for players no
        // longer referenced be collected.
        float[] st = DEP.computeIfAbsent(p, k -> new float[] { 0f, t, -1000f });
        // Only the local player also counts localCombat, for 3 ticks after it is set, since slash,
        // stab and leap write it; other players show combat only through getAttackAnim.
        boolean self = p == Minecraft.getInstance().player;
        // 攻撃中なら最終戦闘tickを更新
        if (p.getAttackAnim(pt) > 0f || (self && t - localCombat < 3f && t >= localCombat)) st[2] = t;
        // tickが巻き戻ったら経過0として扱う
        if (t < st[1] || t < st[2] - 1f) { st[1] = t; st[2] = Math.min(st[2], t); }
        // Combat lasts 60 ticks after the last combat tick.
        boolean combat = t - st[2] < 60f; // 3秒＝60tick
        // Clamping to 5 ticks caps one frame's change, so a player who has not been rendered for a
        // while moves by at most a full deployment or half a retraction.
        float elapsed = Mth.clamp(t - st[1], 0f, 5f); // 前回からの経過tick（最大5）
        st[1] = t;
        // 展開開始時に自分視点でSE
        if (combat && st[0] <= 0f && self && elapsed > 0f)
            p.playSound(SoundEvents.PISTON_EXTEND, 0.4f, 1.8f);
        // 展開は5tick、収納は10tickで完了
        st[0] = Mth.clamp(st[0] + (combat ? elapsed / 5f : -elapsed / 10f), 0f, 1f);
        // Deployment climbs by 0.2 per tick in combat and falls by 0.1 per tick otherwise; for
        // example, 2 ticks after the first attack the value is 0.4, which draw then smoothsteps.
        return st[0];
    }

    private static final ResourceLocation FP_TEX =
        ResourceLocation.fromNamespaceAndPath("sandevistan", "textures/entity/mantis_fp.png");
    /** 一人称：素手の腕と刃を描く。オフハンドに物があれば左腕は描かず、持ち物は通常描画 */
    @SubscribeEvent
    public static void firstPerson(RenderHandEvent e) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        // Same gate as the third-person layer, with invisible players also skipped.
        if (p == null || !armed(p) || p.isInvisible()) return;
        // The off-hand event only hides an empty off hand; both arms are drawn from the main-hand
        // event below.
        if (e.getHand() == InteractionHand.OFF_HAND) {
            if (p.getOffhandItem().isEmpty()) e.setCanceled(true); // 手が空の時だけ素手を隠す（持ち物は描画）
            return;
        }
        // The PlayerRenderer is needed to draw the skin arms; with any other renderer, vanilla
        // hand rendering is left alone.
        if (!(mc.getEntityRenderDispatcher().getRenderer(p) instanceof PlayerRenderer pr)) return;
        e.setCanceled(true);
        float pt = e.getPartialTick();
        float swing = p.getAttackAnim(pt);
        // True when the right arm is the swinging one: a main-hand swing maps to the main arm and
        // an off-hand swing to the other arm, so a left-handed player swinging the off hand gives
        // true.
        boolean swingThis = (p.swingingArm != InteractionHand.OFF_HAND)
            == (p.getMainArm() == HumanoidArm.RIGHT);
        // Equip progress lowers both pose points by up to 0.6 while items are being switched.
        float equip = e.getEquipProgress();
        float dep = deploy(p, pt);
        // i = 0 is the right arm and i = 1 the left; the left is skipped when the off hand holds
        // something, leaving that hand to vanilla rendering.
        for (int i = 0; i < 2; i++) {
            boolean right = i == 0;
            if (!right && !p.getOffhandItem().isEmpty()) continue;
            // 姿勢（スイング/突き/跳躍を合成）から腕の軸を導出して描画に適用
            float s = right ? 1f : -1f;
            // Only the swinging arm gets the attack motion, while the stab and leap blends apply
            // to both arms.
            float[] pk = pose(right == swingThis ? swing : 0f, stab(p, pt));
            float[] lf = leapPhase(p, pt); // 跳躍中の腕
            if (lf[0] > 0f) mix(pk, LEAP_UP, lf[0]);
            if (lf[1] > 0f) mix(pk, LEAP_SLAM, lf[1]);
            // X values are negated for the left arm, so the poses mirror.
            float bx = pk[0] * s, by = pk[1] - equip * 0.6f, bz = pk[2];
            float vx = pk[3] * s, vy = pk[4] - equip * 0.6f, vz = pk[5];
            // The arm axis points from the reference point to the base point. (-1,0,0) is made
            // perpendicular to it by removing its component along the axis, and the cross product
            // completes the frame.
            Vector3f axZ = new Vector3f(bx - vx, by - vy, bz - vz).normalize();
            Vector3f up = new Vector3f(-1f, 0f, 0f);
            up.sub(new Vector3f(axZ).mul(up.dot(axZ))).normalize();
            Vector3f axX = new Vector3f(up).cross(axZ);
            // JOML takes these values column by column: local X maps to up, local Y to the arm
            // axis, local Z to axX, and the origin moves to the base point; the normal matrix uses
            // the same rotation so lighting matches.
            Matrix4f m = new Matrix4f(
                up.x, up.y, up.z, 0, axZ.x, axZ.y, axZ.z, 0, axX.x, axX.y, axX.z, 0, bx, by, bz, 1);
            Matrix3f nm = new Matrix3f(up.x, up.y, up.z, axZ.x, axZ.y, axZ.z, axX.x, axX.y, axX.z);
            PoseStack pose = e.getPoseStack();
            pose.pushPose();
            // Multiplied onto the pushed pose, so the event's camera transform stays underneath
            // and popPose undoes it.
            pose.last().pose().mul(m);
            pose.last().normal().mul(nm);
            pose.translate(-s / 16f, -10f / 16f, 0f); // 上腕根
            pose.pushPose(); // 腕だけ外へ5px・下へ2pxずらし、ブレードは元の位置
            pose.translate(5f * s / 16f, -2f / 16f, 0f);
            // The inner push keeps the 5 px out and 2 px down shift on the vanilla skin arm only,
            // so the blades stay at the arm root.
            if (right) pr.renderRightHand(pose, e.getMultiBufferSource(), e.getPackedLight(), p);
            else pr.renderLeftHand(pose, e.getMultiBufferSource(), e.getPackedLight(), p);
            pose.popPose();
            // The right arm uses the unmirrored row, so the left flag is !right; first person
            // passes no overlay.
            draw(pose, e.getMultiBufferSource(), e.getPackedLight(), OverlayTexture.NO_OVERLAY, !right, dep);
            pose.popPose();
        }
    }

    /**
     * Mod-bus registration, where renderer layers are set up.
     */
    @EventBusSubscriber(modid = "sandevistan", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class ModBus {
        private ModBus() {}

        @SubscribeEvent
        public static void layers(EntityRenderersEvent.AddLayers e) {
            // 全スキンのプレイヤーレンダラーにレイヤーを追加
            for (PlayerSkin.Model model : e.getSkins()) {
                // Each player skin model has its own renderer, so the layer is added once per
                // model, and only to PlayerRenderer instances.
                if (e.getSkin(model) instanceof PlayerRenderer pr)
                    pr.addLayer(new Layer(pr));
            }
        }
    }
}
