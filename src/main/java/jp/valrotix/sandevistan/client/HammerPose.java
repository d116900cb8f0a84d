/*
 * Uses reflection to swap a renderer's player-model fields for Model, which then lays weapon arm
 * poses over the vanilla animation each frame. The poses are tried in a fixed order: mantis,
 * monowire, katana guard, katana charge (local player only), then the hammer swing, and the first
 * that applies returns early. Hammer timing lives in the static START map, which every Model
 * instance shares and which is keyed by entity, so one swing is tracked however many renderers
 * draw that entity.
 */
package jp.valrotix.sandevistan.client;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import jp.valrotix.sandevistan.extra.KatanaItem;
import jp.valrotix.sandevistan.gear.SasquatchHammerItem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** プレイヤーモデルを Model に差し替えて、武器ごとの腕ポーズを上乗せする。 */
public final class HammerPose {

    private static final float TICKS = 15f; // 木槌スイングの長さ(tick)
    /**
     * Swing start per entity, in ageInTicks units; weak keys let entities that are no longer
     * referenced drop out without cleanup.
     */
    private static final Map<LivingEntity, Float> START = new WeakHashMap<>();

    private HammerPose() {
    }

    /** プレイヤーレンダラの PlayerModel を Model に差し替える。 */
    public static void install(PlayerRenderer renderer, boolean slim, EntityModelSet models) {
        swapModels(renderer, models);
    }

    /** 任意のレンダラの EntityModel フィールドを PlayerModel-derived な Model に差し替える。 */
    public static void swapModels(Object renderer, EntityModelSet models) {
        if (renderer == null) return;
        // PlayerModel インスタンスごとに 1 Model を使い回し、
        // 本体とオーバーレイが同じ Model を共有するレンダラーも正しく処理する。
        IdentityHashMap<Object, Object> seen = new IdentityHashMap<>();
        // Any reflection failure ends the walk silently, and fields already replaced before it
        // stay replaced.
        try {
            // Walks up to but not including Object, so model fields declared in the renderer's
            // superclasses are replaced too.
            for (Class<?> c = renderer.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers())) continue;
                    if (!EntityModel.class.isAssignableFrom(f.getType())) continue;
                    f.setAccessible(true);
                    Object prev = f.get(renderer);
                    // Non-player models are left alone, and fields that already hold a Model are
                    // skipped, so a second call on the same renderer does not rebake anything.
                    if (!(prev instanceof PlayerModel) || prev instanceof Model) continue;
                    Object mine = seen.get(prev);
                    if (mine == null) {
                        boolean slim = isSlim(prev);
                        // Each distinct original gets a freshly baked layer with the same arm
                        // width, so a slim skin keeps its thin arms.
                        mine = new Model<LivingEntity>(models.bakeLayer(slim ? ModelLayers.PLAYER_SLIM : ModelLayers.PLAYER), slim);
                        seen.put(prev, mine);
                    }
                    // A field declared as some other PlayerModel subclass can't hold Model, so it
                    // keeps its original.
                    if (f.getType().isInstance(mine)) f.set(renderer, mine);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    private static boolean isSlim(Object playerModel) {
        // PlayerModel の最初の非 static boolean フィールドを slim とみなす。型だけで拾うので名前に依らない。
        try {
            for (Field f : PlayerModel.class.getDeclaredFields()) {
                if (f.getType() == boolean.class && !Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    return f.getBoolean(playerModel);
                }
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /** PlayerModel にマンティス・モノワイヤ・刀・木槌用の腕ポーズを追加する。 */
    public static final class Model<T extends LivingEntity> extends PlayerModel<T> {
        public Model(ModelPart root, boolean slim) {
            super(root, slim);
        }

        @Override
        public void setupAnim(T entity, float limbSwing, float limbSwingAmount,
                              float ageInTicks, float netHeadYaw, float headPitch) {
            super.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
            // マンティス装備中は他のポーズを使わず、跳躍中だけ両腕を振り上げる。
            if (entity instanceof Player player && MantisClient.armed(player)) {
                // ageInTicks minus tickCount is the partial tick. A NaN pitch means no leap is in
                // progress, so the vanilla arms stay but every other pose is still skipped.
                float p = MantisClient.leapArmPitch(player, ageInTicks - entity.tickCount);
                if (!Float.isNaN(p)) {
                    rightArm.xRot = p; leftArm.xRot = p;
                    rightArm.yRot = -0.25f; leftArm.yRot = 0.25f;
                    rightArm.zRot = 0f; leftArm.zRot = 0f;
                    // Sleeves are separate parts, so they must copy the arm rotation or the outer
                    // skin layer would not follow the arm.
                    rightSleeve.copyFrom(rightArm); leftSleeve.copyFrom(leftArm);
                }
                return;
            }
            // モノワイヤを張っている間は両腕を前方へ上げたままにする。
            if (MonowireClient.taut(entity, ageInTicks - entity.tickCount)) {
                rightArm.xRot = MonowireClient.TAUT_X; leftArm.xRot = MonowireClient.TAUT_X;
                rightArm.yRot = -MonowireClient.TAUT_Y; leftArm.yRot = MonowireClient.TAUT_Y;
                rightArm.zRot = 0.0f; leftArm.zRot = 0.0f;
                rightSleeve.copyFrom(rightArm); leftSleeve.copyFrom(leftArm);
                return;
            }
            if (entity.getMainHandItem().getItem() instanceof KatanaItem) {
                boolean right = entity.getMainArm() == HumanoidArm.RIGHT;
                ModelPart main = right ? rightArm : leftArm;
                ModelPart off = right ? leftArm : rightArm;
                float s = right ? 1f : -1f;
                // ガードはチャージより優先する。
                if (KatanaItem.guarding(entity)) {
                    // swing is 0 at the start and end of an attack and peaks at 1 halfway; at
                    // attackTime 0.5 the main arm pitch is -1.45 - 0.5 = -1.95.
                    float swing = Mth.sin(attackTime * (float) Math.PI);
                    main.xRot = -1.45f - 0.5f * swing;
                    main.yRot = (-0.5f + 0.45f * swing) * s;
                    main.zRot = (1.15f - 0.5f * swing) * s;
                    off.xRot = -1.2f;
                    off.yRot = 0.65f * s;
                    off.zRot = 0f;
                    rightSleeve.copyFrom(rightArm);
                    leftSleeve.copyFrom(leftArm);
                    return;
                }
                // チャージ中は両腕を振りかぶる。
                if (entity == Minecraft.getInstance().player) {
                    // Charge is read only for the local player; other players holding a katana,
                    // and the local player with no charge, fall through to the hammer check, which
                    // clears their START entry.
                    float charge = KatanaClient.charge();
                    if (charge > 0f) {
                        // The arms reach full lift at half charge: charge 0.25 gives a main pitch
                        // of -1.3, and 0.5 or more gives -2.6.
                        main.xRot = -2.6f * Math.min(1f, charge * 2.0f);
                        main.yRot = 0.35f * s;
                        main.zRot = -0.2f * s;
                        off.xRot = -2.3f * Math.min(1f, charge * 2.0f);
                        off.yRot = -0.15f * s;
                        off.zRot = 0f;
                        body.yRot = 0.35f * s * charge;
                        rightSleeve.copyFrom(rightArm);
                        leftSleeve.copyFrom(leftArm);
                        jacket.copyFrom(body);
                        return;
                    }
                }
            }
            var held = entity.getMainHandItem();
            if (!(held.getItem() instanceof SasquatchHammerItem)) {
                START.remove(entity);
                return;
            }

            // 振り始めの時刻を attackTime から逆算して記録し、振りが終わったらマップから消す。
            Float start = START.get(entity);
            // A new start is taken when none is recorded, when the recorded one is more than 15
            // ticks old, or when ageInTicks has gone back before it.
            if (attackTime > 0f && (start == null || (ageInTicks - start) > TICKS || ageInTicks < start)) {
                // attackTime is read as progress through six ticks, so attackTime 0.5 at
                // ageInTicks 100 gives start 97 and t = 3 / 15 = 0.2.
                start = ageInTicks - attackTime * 6f;
                START.put(entity, start);
            }
            if (start == null) return;

            float t = (ageInTicks - start) / TICKS;
            // Outside the swing the vanilla pose stands; the entry is kept while attackTime is
            // still positive, so a fresh swing is measured against it.
            if (t < 0f || t >= 1f) {
                if (attackTime <= 0f) START.remove(entity);
                return;
            }

            // 0.0~0.4 振り上げ  0.4~0.6 振り下ろし  0.6~0.7 着弾保持  0.7~1.0 戻し
            float lift, drop;
            if (t < 0.4f) { float p = t / 0.4f; lift = 1f - (1f - p) * (1f - p); drop = 0f; }
            else if (t < 0.6f) { float p = (t - 0.4f) / 0.2f; lift = 1f - p * p; drop = p * p; }
            else if (t < 0.7f) { lift = 0f; drop = 1f; }
            else { lift = 0f; drop = 1f - (t - 0.7f) / 0.3f; }

            // With t = 0.2, p = 0.5 gives lift 0.75 and drop 0, so pitch is -2.25; the arms are
            // fully raised at -3 when t = 0.4, and the impact hold sits at -1.
            float pitch = -3f * lift - 1f * drop;
            boolean rHand = entity.getMainArm() == HumanoidArm.RIGHT;
            // 両腕を内側へ寄せる。向きは利き腕で反転する。
            float swap = (rHand ? 0.30f : -0.30f) * Math.max(lift, drop);

            // 着弾に合わせて上体を前に倒す。
            body.xRot = drop * 0.35f;
            pose(rightArm, pitch, -swap, Math.max(lift, drop));
            pose(leftArm, pitch, swap, Math.max(lift, drop));
            body.yRot = 0f;

            // スリーブとジャケットを新しい回転に合わせる。
            rightSleeve.copyFrom(rightArm);
            leftSleeve.copyFrom(leftArm);
            jacket.copyFrom(body);
        }

        private static void pose(ModelPart arm, float pitch, float yaw, float weight) {
            // weight blends out the vanilla pitch and roll: at weight 1 the arm takes pitch alone
            // and roll becomes 0, while yaw is always replaced.
            arm.xRot = arm.xRot * (1f - weight) + pitch;
            arm.yRot = yaw;
            arm.zRot *= (1f - weight);
        }
    }
}
