/*
 * Drives the gun reload and inspect animations on the client. A tick handler advances an inspect
 * counter. current() then picks a reload pose, which takes priority, or an inspect pose for the
 * partial tick. firstPerson() applies that pose to the first-person PoseStack, while arms() turns
 * it into arm rotations on a swapped-in player model. The inspect state lives in two static fields
 * shared by tick() and inspectFrac(), and every pose curve is built from eased ramps, trapezoid
 * holds and pulses over a 0..1 progress value. The mod-bus class registers the key and replaces
 * each player renderer's model with Model, so arms() runs after the vanilla setupAnim.
 */
package jp.valrotix.sandevistan.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.client.event.ClientTickEvent;
import jp.valrotix.nf.neoforge.client.event.EntityRenderersEvent;
import jp.valrotix.nf.neoforge.client.event.RegisterKeyMappingsEvent;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.Item;
import net.minecraftforge.api.distmarker.Dist;

/**
 * 銃のリロード/インスペクトアニメーション。
 * 1人称は PoseStack で手元を動かし、第三者視点は同じポーズを腕の回転として当てる。
 */
@EventBusSubscriber(modid = "sandevistan", value = Dist.CLIENT)
public final class GunAnim {
    private GunAnim() {}

    // インスペクト（手に持った銃を眺める演出）。
    public static final KeyMapping INSPECT = new KeyMapping(
            "key.sandevistan.inspect", InputConstants.Type.KEYSYM, InputConstants.KEY_Y,
            "key.categories.sandevistan");
    /**
     * Inspect length in client ticks; tick() cancels once the counter exceeds it, so at 20 ticks
     * per second it lasts about four seconds.
     */
    public static final int INSPECT_LEN = 80;
    /**
     * Inspect tick counter: -1 means idle, 0 up to INSPECT_LEN means running; only tick() writes
     * it.
     */
    static int inspect = -1;
    /**
     * The item held when inspect was toggled, compared by identity each tick so switching to
     * another item cancels.
     */
    static Object inspectGun;

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        var p = mc.player;
        boolean holding = p != null && NekomataClient.holding(p);
        // Queued key presses are drained every tick, even when no gun is held, so presses made
        // while unarmed never fire later.
        int clicks = 0;
        while (INSPECT.consumeClick()) clicks++;
        // Leaving the gun resets inspect, so it never resumes mid-animation when the gun is drawn
        // again.
        if (!holding) {
            inspect = -1;
            return;
        }
        Item held = p.getMainHandItem().getItem();
        // 開始/停止の切り替え：画面なし・リロード中でない・スコープなし。
        if (clicks > 0 && mc.screen == null && NekomataClient.reloadFrac(0f) < 0 && NekomataClient.scope == 0) {
            // Any number of presses within one tick toggles only once: a running inspect stops and
            // an idle one starts at 0. A negative reloadFrac is treated as no reload running.
            inspect = inspect >= 0 ? -1 : 0;
            inspectGun = held;
        }
        // The counter advances before the checks, so a start at 0 is already 1 after this tick;
        // any cancel condition sets it back to -1.
        if (inspect >= 0) {
            // 時間切れ・武器変え・スコープ・リロード開始・攻撃で即キャンセル。
            inspect++;
            if (inspect > INSPECT_LEN || held != inspectGun || NekomataClient.scope > 0
                    || NekomataClient.reloadFrac(0f) >= 0 || mc.options.keyAttack.isDown()) inspect = -1;
        }
    }

    /**
     * Combines the counter with the partial tick, e.g. inspect 40 and pt 0.5 give 40.5/80 ≈ 0.506;
     * the -1 it returns when idle is current()'s "no inspect" signal.
     */
    static float inspectFrac(float pt) {
        if (inspect < 0) return -1f;
        return Mth.clamp((inspect + pt) / INSPECT_LEN, 0f, 1f);
    }

    /**
     * Smoothstep 3t²−2t³ on a clamped t: 0 maps to 0, 1 to 1, 0.5 to 0.5, with flat slopes at both
     * ends.
     */
    static float ease(float t) {
        t = Mth.clamp(t, 0f, 1f);
        return t * t * (3f - 2f * t);
    }

    /**
     * Eased ramp from 0 at a to 1 at b, clamped outside that window; a must differ from b or the
     * division is by zero.
     */
    static float in(float t, float a, float b) {
        return ease((t - a) / (b - a));
    }

    /** in→holdを保ちoutで戻る台形。 */
    static float hold(float t, float a, float b, float e) {
        // Takes the smaller of a rise over [a, a+e] and a fall over [b−e, b]; e.g. hold(t, 0,
        // 0.95, 0.14) reaches 1 at t 0.14 and starts dropping at 0.81.
        return Math.min(in(t, a, a + e), 1f - in(t, b - e, b));
    }

    /** 中心cのとんがり（手首を返す→戻すの往復）。 */
    static float pulse(float t, float c, float w) {
        // d is the distance from c in widths, and the pulse is 0 outside ±1. The sine rises from 0
        // at d −1 to 1 at d 0 and falls back to 0 at d 1, the (1−|d|) factor sharpens it, and the
        // peak at d 0 is 1.6.
        float d = (t - c) / w;
        return Math.abs(d) >= 1f ? 0f : (float) Math.sin((1 + d) * Math.PI / 2) * (1f - Math.abs(d)) * 1.6f;
    }

    /**
     * アニメーション1フレームの姿勢：平行移動・回転（度）・逆手の構え具合(lArm)。
     */
    record Pose(float x, float y, float z, float pitch, float yaw, float roll, float lArm) {
        static final Pose ZERO = new Pose(0, 0, 0, 0, 0, 0, 0);
    }

    /**
     * カテゴリ別のリロードポーズ。
     * @param t 0=開始 … 1=完了
     */
    static Pose reload(String cat, float t) {
        // Any category string not listed here falls through to the default rifle-style magazine
        // swap.
        switch (cat) {
            case "pistol":
            case "smg": {
                // 素早く抜いて→入れて→スライドを引いて戻す。
                float g = hold(t, 0f, 0.95f, 0.14f);
                float out = pulse(t, 0.28f, 0.08f);   // 抜く
                float in = pulse(t, 0.60f, 0.07f);    // 入れる
                float chg = pulse(t, 0.82f, 0.07f);   // スライドを引いて戻す
                return new Pose(-0.04f * g, -0.06f * g + 0.03f * in - 0.02f * out, 0.03f * chg,
                        12f * g + 8f * in, -10f * g, 28f * g, Math.max(in(t, 0.35f, 0.50f) * (1f - in(t, 0.62f, 0.70f)), pulse(t, 0.82f, 0.10f)));
            }
            case "revolver": {
                // 大きく傾けてシリンダーを振り出す→排莢→装填→戻す。
                float g = hold(t, 0f, 0.90f, 0.15f);
                float part = pulse(t, 0.32f, 0.07f);  // シリンダーを振り出す
                // The three pulses sit 0.10 apart and are each nonzero only within ±0.05, so they
                // read as three separate kicks.
                float eject = pulse(t, 0.50f, 0.05f) + pulse(t, 0.60f, 0.05f) + pulse(t, 0.70f, 0.05f); // 排莢3連
                float load = pulse(t, 0.86f, 0.05f); // 装填して戻す
                return new Pose(-0.08f * g, 0.04f * g + 0.04f * part, 0f,
                        -25f * g - 20f * part + 4f * eject, -20f * g, 70f * g - 50f * load,
                        hold(t, 0.12f, 0.84f, 0.08f));
            }
            case "shotgun": {
                // 傾けて固定→弾を4発込める→最後に押し込んで復帰。
                float g = hold(t, 0f, 0.92f, 0.12f);
                float shell = 0f;
                // Shell pulses are centred at t 0.25, 0.38, 0.51 and 0.64, each only ±0.05 wide,
                // so the four pushes never overlap.
                for (int i = 0; i < 4; i++) shell += pulse(t, 0.25f + i * 0.13f, 0.05f); // 弾込め4回
                float load = pulse(t, 0.86f, 0.06f); // 最後の押し込み
                return new Pose(-0.05f * g, -0.05f * g + 0.02f * shell, 0.07f * load,
                        8f * g + 3f * shell, -8f * g, -38f * g, Math.max(hold(t, 0.18f, 0.78f, 0.06f), load));
            }
            case "dbshotgun": {
                // ダブルバレル：銃身を折る→排莢→起こす。
                float g = hold(t, 0.06f, 0.84f, 0.12f);
                float open = pulse(t, 0.30f, 0.06f);  // 折る
                float dump = pulse(t, 0.50f, 0.05f) + pulse(t, 0.62f, 0.05f); // 排莢
                float up = pulse(t, 0.86f, 0.05f);     // 起こす
                return new Pose(-0.04f * g, -0.06f * g + 0.03f * open, -0.02f * g,
                        42f * g - 15f * open + 3f * dump - 12f * up, -12f * g, -10f * g,
                        hold(t, 0.40f, 0.72f, 0.06f));
            }
            case "sniper": {
                // ボルト操作：引く→戻す→突き出す。
                float g = hold(t, 0f, 0.95f, 0.12f);
                float pull = pulse(t, 0.28f, 0.07f);  // ボルトを引く
                float push = pulse(t, 0.55f, 0.06f);  // 戻す
                float thr = hold(t, 0.70f, 0.90f, 0.05f); // 突き出す
                return new Pose(-0.04f * g, -0.07f * g - 0.02f * pull + 0.03f * push, 0.06f * thr,
                        10f * g + 5f * push, -6f * g, -18f * g + 14f * thr,
                        Math.max(in(t, 0.32f, 0.45f) * (1f - in(t, 0.56f, 0.62f)), thr));
            }
            case "tech": {
                // チャージャーを引いて戻す→小刻みに振る。
                float g = hold(t, 0f, 0.95f, 0.12f);
                float back = pulse(t, 0.30f, 0.07f);
                float fwd = pulse(t, 0.58f, 0.06f);
                // The jitter exists only between t 0.65 and 0.92. sin(t·180) takes radians, giving
                // about 7.7 fast cycles over that span with a 0.6° amplitude added to pitch and
                // roll.
                float rail = t > 0.65f && t < 0.92f ? (float) Math.sin(t * 180f) * 0.6f : 0f;
                return new Pose(-0.03f * g, 0.02f * g + 0.03f * back - 0.02f * fwd, 0f,
                        -12f * g - 8f * back + 6f * fwd + rail, -8f * g, -15f * g + rail,
                        in(t, 0.35f, 0.48f) * (1f - in(t, 0.60f, 0.68f)));
            }
            default: {
                // アサルトライフル等：傾けて下げる＋マガジン交換（抜く→入れる→強く押し込む）。
                float g = hold(t, 0f, 0.95f, 0.13f);
                float out = pulse(t, 0.30f, 0.07f);  // マガジンを抜く
                float seat = pulse(t, 0.58f, 0.06f); // 次のマガジンを入れる小パルス
                float push = pulse(t, 0.80f, 0.07f); // 強く押し込む
                return new Pose(-0.05f * g, -0.08f * g - 0.03f * out + 0.04f * seat, 0.05f * push,
                        14f * g + 6f * seat - 3f * push, -12f * g, -26f * g + 6f * push,
                        Math.max(in(t, 0.33f, 0.47f) * (1f - in(t, 0.60f, 0.68f)), push));
            }
        }
    }

    /** インスペクト：銃を持ち上げて回す→戻す。 */
    static Pose inspectPose(float t) {
        // k fades offsets and the off-hand blend in over the first 18% and out over the last 14%.
        // The yaw terms (55−95+40) and roll terms (25−55+30) sum to zero, so the gun ends at its
        // starting angle.
        float k = in(t, 0f, 0.18f) * (1f - in(t, 0.86f, 1f)); // 出と消え
        float a = in(t, 0.12f, 0.40f);   // 持ち上げる
        float b = in(t, 0.45f, 0.72f);   // 回す
        float c = in(t, 0.72f, 0.90f);   // 回し切って下ろし始め
        return new Pose(-0.22f * k, 0.06f * k, 0.12f * k,
                -15f * k + 10f * b * (1f - c),
                55f * a - 95f * b + 40f * c,
                25f * a - 55f * b + 30f * c, 0.3f * k);
    }

    /** 現モードのポーズ（リロード優先、次にインスペクト）。無ければnull。 */
    static Pose current(float pt) {
        // Reload is checked first; tick() also cancels inspect as soon as a reload starts.
        float t = NekomataClient.reloadFrac(pt);
        if (t >= 0) return reload(NekomataClient.animCat(), t);
        float ti = inspectFrac(pt);
        if (ti >= 0) return inspectPose(ti);
        return null;
    }

    /**
     * 1人称の手元にポーズを当てる（回転は手元のピボットを中心にPoseStack側で行う）。
     */
    static void firstPerson(PoseStack pose, float pt) {
        Pose p = current(pt);
        // Null means no animation, leaving the PoseStack untouched.
        if (p == null) return;
        // ピストル系は体寄りへ大きめに寄せる。
        String cat = NekomataClient.animCat();
        boolean pistol = switch (cat) {
            case "pistol", "revolver", "smg" -> true;
            default -> false;
        };
        // 回転が大きいフレームほど内側へ寄せる。
        float big = ease(Math.min(1f, (Math.abs(p.roll()) + Math.abs(p.pitch()) + Math.abs(p.yaw())) / 25f));
        pose.translate(-(pistol ? 0.16f : 0.10f) * big, (pistol ? 0.16f : 0.08f) * big, 0.04f * big); // 内へ寄せる
        // The pose offset is applied before moving to the pivot, so it is not itself rotated; the
        // rotation then runs yaw, pitch, roll about the pivot and the last translate undoes the
        // pivot shift.
        pose.translate(p.x(), p.y(), p.z());
        pose.translate(0.56f, -0.52f, -0.72f); // 手元のピボットへ
        pose.mulPose(Axis.YP.rotationDegrees(p.yaw()));   // ピボットを軸に銃を振る
        pose.mulPose(Axis.XP.rotationDegrees(p.pitch()));
        pose.mulPose(Axis.ZP.rotationDegrees(p.roll()));
        pose.translate(-0.56f, 0.52f, 0.72f);
    }

    static void arms(PlayerModel<?> model, AbstractClientPlayer p) {
        // Only the local player holding a gun is posed; the cast runs only after the identity
        // check passes.
        if (p != Minecraft.getInstance().player || !NekomataClient.holding((LocalPlayer) p)) return;
        // setupAnim receives no partial tick, so it is read from the game timer to keep the
        // third-person arms in step with the first-person pose.
        Pose pose = current(Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false));
        if (pose == null) return;
        boolean right = p.getMainArm() == HumanoidArm.RIGHT;
        var main = right ? model.rightArm : model.leftArm;
        var off = right ? model.leftArm : model.rightArm;
        // s mirrors yaw and roll for a left-handed player.
        float s = right ? 1f : -1f;
        // 利き腕：前へ構えた角度に寄せ、ポーズの回転を足す。
        float w = 0.8f;
        // The lerp keeps 20% of the vanilla angle and moves 80% toward −1.15 rad (about −66°, arm
        // raised forward); pose pitch is added at 80%, yaw at 60% and roll at 25% strength.
        main.xRot = Mth.lerp(w, main.xRot, -1.15f) + pose.pitch() * Mth.DEG_TO_RAD * 0.8f;
        main.yRot = -0.35f * s + pose.yaw() * Mth.DEG_TO_RAD * 0.6f * s;
        main.zRot = pose.roll() * Mth.DEG_TO_RAD * 0.25f * s;
        // 逆手：lArm に応じて下げた位置から銃の前へ添える。
        float g = pose.lArm();
        // At lArm 0 the off arm hangs at −0.25 rad; at lArm 1 it rises to −1.25 rad and turns 0.75
        // rad inward, and it follows the pitch only in proportion to lArm.
        off.xRot = Mth.lerp(g, -0.25f, -1.25f) + pose.pitch() * Mth.DEG_TO_RAD * 0.4f * g;
        off.yRot = Mth.lerp(g, 0.15f, 0.75f) * s;
        off.zRot = Mth.lerp(g, -0.25f, 0.0f) * s;
        // 袖を腕に合わせる。
        model.leftSleeve.copyFrom(model.leftArm);
        model.rightSleeve.copyFrom(model.rightArm);
    }

    /**
     * Player model whose setupAnim runs the vanilla animation first and then lets arms() override
     * the arm and sleeve rotations.
     */
    static final class Model extends PlayerModel<AbstractClientPlayer> {
        Model(ModelPart root, boolean slim) {
            super(root, slim);
        }

        @Override
        public void setupAnim(AbstractClientPlayer entity, float limbSwing, float limbSwingAmount,
                              float ageInTicks, float netHeadYaw, float headPitch) {
            super.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
            GunAnim.arms(this, entity);
        }
    }

    @EventBusSubscriber(modid = "sandevistan", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class ModBus {
        private ModBus() {}

        @SubscribeEvent
        public static void keys(RegisterKeyMappingsEvent e) {
            e.register(INSPECT);
        }

        /** プレイヤーモデルを Model に差し替える。 */
        @SubscribeEvent
        public static void layers(EntityRenderersEvent.AddLayers e) {
            for (var skin : e.getSkins()) {
                var r = e.getSkin(skin);
                if (!(r instanceof PlayerRenderer pr)) continue;
                // Slim skins bake the slim layer, so arm width matches the skin.
                boolean slim = skin == PlayerSkin.Model.SLIM;
                Model m = new Model(e.getEntityModels().bakeLayer(slim ? ModelLayers.PLAYER_SLIM : ModelLayers.PLAYER), slim);
                // modelフィールドを差し替える（LivingEntityRenderer.model の private を反射で）。
                try {
                    EntityModel<?> old = pr.getModel();
                    // Walks the renderer's class chain up to LivingEntityRenderer, swapping every
                    // instance field that holds the current model by identity. Any reflection
                    // error is swallowed, leaving the vanilla model in place, so arms() never runs
                    // for that skin.
                    for (Class<?> c = pr.getClass(); c != null; c = c.getSuperclass()) {
                        for (Field f : c.getDeclaredFields()) {
                            if (Modifier.isStatic(f.getModifiers())) continue;
                            f.setAccessible(true);
                            if (f.get(pr) == old) f.set(pr, m);
                        }
                        if (c == LivingEntityRenderer.class) break;
                    }
                } catch (Throwable ignored) {}
            }
        }
    }
}
