/*
 * Implements a ridden mech ability that drops a gravity well where the rider is looking, lifts
 * nearby targets and unridden police cars once a charge-up ends, and then slams them down. start
 * finds the landing point and stores the center, countdown, rider and a cooldown in private fields
 * of the skeleton entity through reflection. tick lowers that countdown by one per call and calls
 * impact once it falls below zero. impact deals damage, plays the effects and calls endWell.
 * Reflection failures are swallowed, and start, tick and impact all return true.
 */
package jp.valrotix.sandevistan.extra;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import jp.valrotix.sandevistan.CyberSkeletonEntity;
import jp.valrotix.sandevistan.MechFx;
import jp.valrotix.sandevistan.PoliceCarEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import jp.valrotix.nf.neoforge.network.PacketDistributor;

import org.joml.Vector3f;

/**
 * 重力井戸。視線の先の地面に井戸を落とし、溜めの後に範囲内の対象とパトカーを浮かせ、
 * 着弾で真下へ叩き落としてダメージを与える。CyberSkeletonEntity の非公開メンバーはリフレクションで扱う。
 */
public final class GravityWell {
    /**
     * Countdown value: tick runs with elapsed phases 0 through 26, which is 27 calls, and only
     * phases 13 to 26 lift targets.
     */
    public static final int TICKS = 26;           // 全体（≈1.3秒）
    public static final int CHARGE = 12;          // 溜めの時間（≈0.6秒）
    public static final double RADIUS = 5.5;      // 井戸の半径

    private GravityWell() {}

    /**
     * Looks up the field by name on every call. A missing name throws, and the callers' catch
     * blocks swallow that, so the ability silently does nothing.
     */
    private static Field f(String n) throws NoSuchFieldException {
        var fd = CyberSkeletonEntity.class.getDeclaredField(n);
        fd.setAccessible(true);
        return fd;
    }

    private static Method m(String n, Class<?>... p)
            throws NoSuchMethodException {
        var me = CyberSkeletonEntity.class.getDeclaredMethod(n, p);
        me.setAccessible(true);
        return me;
    }

    /** 井戸を設置して溜めを開始 */
    public static boolean start(CyberSkeletonEntity s, ServerPlayer rider) {
        try {
            // A non-negative countdown means a well is already active, so a second start is
            // ignored.
            if (f("wellTicks").getInt(s) >= 0) return true; // 展開中
            if (!(s.level() instanceof ServerLevel level)) return true;
            // 視線の先のブロックに落とす。当たらなければ20先の地表
            Vec3 eye = rider.getEyePosition();
            Vec3 look = rider.getLookAngle();
            // Casts a 40-block ray from the eye that stops on collision shapes and passes through
            // fluids.
            BlockHitResult hit = level.clip(new ClipContext(
                    eye, eye.add(look.scale(40)), ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, rider));
            Vec3 at;
            if (hit.getType() == HitResult.Type.BLOCK) {
                at = hit.getLocation();
            } else {
                // On a miss, the point 20 blocks along the look direction is placed at the top of
                // the heightmap for that column, ignoring leaves.
                Vec3 far = eye.add(look.scale(20));
                int topY = level.getHeight(Heightmap.Types
                        .MOTION_BLOCKING_NO_LEAVES, (int) Math.floor(far.x), (int) Math.floor(far.z));
                at = new Vec3(far.x, topY, far.z);
            }
            // 下が置き換え可能なブロックなら最大6段まで沈める
            BlockPos bp = BlockPos.containing(at);
            // Steps down while the block below is replaceable, at most 6 times. Over three layers
            // of tall grass, the center lands on the solid block beneath them.
            for (int i = 0; i < 6 && level.getBlockState(bp.below()).canBeReplaced(); i++) bp = bp.below();
            // Only Y is snapped to the block grid; X and Z keep the exact hit point.
            Vec3 center = new Vec3(at.x, bp.getY(), at.z);
            f("wellCenter").set(s, center);
            f("wellTicks").setInt(s, TICKS);
            f("wellRider").set(s, rider);
            f("crushCooldown").setInt(s, 60);
            level.broadcastEntityEvent(s, (byte) 104);

            // 近くの全員に井戸の演出を送る
            var pkt = new Fx(center.x, center.y, center.z, s.getId(), TICKS);
            // Compares squared distances, so only players within 128 blocks (16384 squared)
            // receive the effect packet.
            for (ServerPlayer sp : level.players())
                if (sp.distanceToSqr(center) < 128 * 128)
                    PacketDistributor.sendToPlayer(sp, pkt);

            // 展開の音
            level.playSound(null, s.getX(), s.getY() + 2.5, s.getZ(),
                    SoundEvents.BEACON_POWER_SELECT, s.getSoundSource(), 1.5f, 0.6f);
            level.playSound(null, s.getX(), s.getY() + 2.5, s.getZ(),
                    SoundEvents.WARDEN_SONIC_CHARGE, s.getSoundSource(), 1.6f, 1.1f);
            level.playSound(null, center.x, center.y, center.z,
                    SoundEvents.BEACON_ACTIVATE, s.getSoundSource(), 2.0f, 0.5f);
        } catch (ReflectiveOperationException ignored) {
        }
        return true;
    }

    /**
     * Shared dust colour for the lift particles and the impact effects.
     */
    static final Vector3f RED = new Vector3f(1f, 0.12f, 0.1f);

    /** 井戸の Tick: 溜めの後は吸引と浮遊、残り時間が尽きたら着弾。常に true */
    public static boolean tick(CyberSkeletonEntity s) {
        try {
            Vec3 center = (Vec3) f("wellCenter").get(s);
            ServerPlayer rider = (ServerPlayer) f("wellRider").get(s);
            // Without a server level or a stored center, the countdown is reset directly and
            // endWell is not called.
            if (!(s.level() instanceof ServerLevel level) || center == null) {
                f("wellTicks").setInt(s, -1);
                return true;
            }
            // Ends the well early if the mech is broken or the rider is gone or has dismounted.
            if (s.isBroken() || rider == null || !s.hasPassenger(rider)) {
                m("endWell").invoke(s);
                return true;
            }
            int t = f("wellTicks").getInt(s); // 残り
            // Phase is elapsed time: the first call sees t = 26, so phase 0; the call that sees t
            // = 0 has phase 26 and triggers impact.
            int phase = TICKS - t;            // 経過

            // 溜め終わりの音
            if (phase == CHARGE) {
                level.playSound(null, s.getX(), s.getY() + 2.5, s.getZ(),
                        SoundEvents.WARDEN_SONIC_BOOM, s.getSoundSource(), 1.6f, 1.4f);
            }
            if (phase > CHARGE) {
                // Runs from 1/14 at phase 13 to 1.0 at phase 26. The heartbeat at phases 18 and 24
                // therefore has pitch about 1.03, then 1.46.
                double prog = (phase - CHARGE) / (double) (TICKS - CHARGE);
                // 吸引: 範囲内の対象を浮かせる
                for (LivingEntity e : (List<LivingEntity>) m("targets", AABB.class, Entity.class)
                        .invoke(s, new AABB(center, center).inflate(RADIUS * 1.5, 6, RADIUS * 1.5), rider))
                    lift(e, center, phase);
                // 乗っていないパトカーも浮かせる
                for (Entity car : s.level().getEntities((Entity) null,
                        new AABB(center, center).inflate(RADIUS * 1.5, 6, RADIUS * 1.5),
                        e -> e instanceof PoliceCarEntity && !e.hasPassenger(rider)))
                    lift(car, center, phase);
                // 足元の地面の粒と赤い粒
                BlockState under = level.getBlockState(BlockPos.containing(center).below());
                // Taking the square root of the random radius spreads the six points evenly over
                // the disc's area instead of bunching them at the center.
                for (int i = 0; i < 6; i++) {
                    double a = level.random.nextDouble() * Math.PI * 2;
                    double rr = RADIUS * Math.sqrt(level.random.nextDouble());
                    double px = center.x + Math.cos(a) * rr, pz = center.z + Math.sin(a) * rr;
                    // Block-dust particles are skipped when the block under the center is air.
                    if (!under.isAir())
                        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, under),
                                px, center.y + 0.2, pz, 0, 0, 0.6, 0, 0.4);
                    level.sendParticles(new DustParticleOptions(RED, 1.2f),
                            px, center.y + 0.2 + level.random.nextDouble() * 3, pz, 1, 0, 0.1, 0, 0);
                }
                // 6 tick ごとの鼓動。ピッチが徐々に上がる
                if (phase % 6 == 0)
                    level.playSound(null, center.x, center.y, center.z,
                            SoundEvents.BEACON_AMBIENT, s.getSoundSource(), 1.5f, 0.6f + (float) prog);
                // 溜め明けに空気を引き絞る音
                if (phase == CHARGE + 1)
                    level.playSound(null, center.x, center.y, center.z,
                            SoundEvents.WARDEN_SONIC_CHARGE, s.getSoundSource(), 2.0f, 0.5f);
            }
            // The countdown is decremented after this tick's effects, so impact runs on the same
            // call that sees t = 0.
            f("wellTicks").setInt(s, --t);

            if (t < 0) impact(s, level, center);
        } catch (ReflectiveOperationException ignored) {
        }
        return true;
    }

    /** 中心へ引き寄せつつ中心の上へ浮かせ、ゆっくり回す */
    private static void lift(Entity e, Vec3 center, int phase) {
        double dx = center.x - e.getX(), dz = center.z - e.getZ();
        double horiz = Math.sqrt(dx * dx + dz * dz);
        // The query box reaches 8.25 blocks along each axis. This circular cutoff drops entities
        // in the box corners.
        if (horiz > RADIUS * 1.5) return;
        // Height layer from id mod 5 adds 0 to 2 blocks. For example, id 7 gives 7 % 5 = 2, so the
        // target is center.y + 4.0, plus or minus 0.2 from the sine drift.
        double target = center.y + 3.0
                + e.getId() % 5 * 0.5 // 個体ごとの層
                + Math.sin((phase + e.getId()) * 0.3) * 0.2; // ゆるい上下の漂い
        // Climbs a quarter of the remaining gap each tick, clamped. A gap of 4 blocks gives 1.0,
        // which is cut to 0.6.
        double vy = Mth.clamp((target - e.getY()) * 0.25, -0.3, 0.6);
        // Horizontal pull is 4% of the offset per tick, so an entity 5 blocks out moves 0.2
        // inward.
        e.setDeltaMovement(dx * 0.04, vy, dz * 0.04);
        // Resetting fall distance stops the suspended time from counting toward a later fall.
        e.fallDistance = 0;
        e.setYRot(e.getYRot() + 6f); // ゆっくり回す
        // Marks the velocity as changed so the server sends the new motion to clients, which
        // player entities need.
        e.hasImpulse = true;
        e.hurtMarked = true;
    }

    /** 肩の左右の位置 */
    public static Vec3[] shoulders(Entity s) {
        // Skeletons use their own shoulder positions. Any other entity gets points derived from
        // its yaw.
        if (s instanceof CyberSkeletonEntity sk) return SkeletonCharge.shoulders(sk);
        float r = s.getYRot() * Mth.DEG_TO_RAD;
        Vec3 fwd = new Vec3(-Math.sin(r), 0, Math.cos(r));
        Vec3 right = new Vec3(fwd.z, 0, -fwd.x);
        // Base is at 86% of the entity's height and 0.55 blocks opposite the yaw direction. The
        // two returned points sit 0.95 blocks to either side of it along the horizontal
        // perpendicular.
        Vec3 base = s.position().add(0, s.getBbHeight() * 0.86, 0).add(fwd.scale(-0.55));
        return new Vec3[]{ base.add(right.scale(0.95)), base.add(right.scale(-0.95)) };
    }

    /**
     * Client payload carrying the well center, the mech's entity id and the duration.
     */
    public record Fx(double x, double y, double z, int mech, int ticks)
            implements CustomPacketPayload {
        public static final Type<Fx> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("sandevistan", "gravity_well"));
        /**
         * Field order in the codec must match the record constructor: three doubles, then two
         * var-ints.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Fx> STREAM_CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.DOUBLE, Fx::x,
                        ByteBufCodecs.DOUBLE, Fx::y,
                        ByteBufCodecs.DOUBLE, Fx::z,
                        ByteBufCodecs.VAR_INT, Fx::mech,
                        ByteBufCodecs.VAR_INT, Fx::ticks,
                        Fx::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** 着弾: 範囲内を叩き落としてダメージ、爆音・クレーター・衝撃波・画面の揺れ。常に true */
    public static boolean impact(CyberSkeletonEntity s, ServerLevel level, Vec3 center) {
        try {
            ServerPlayer rider = (ServerPlayer) f("wellRider").get(s);
            // The damage query box is ±6 horizontally and ±8 vertically, larger vertically than
            // the lift box so raised targets are still caught.
            List<LivingEntity> tg = (List<LivingEntity>) m("targets", AABB.class, Entity.class)
                    .invoke(s, new AABB(center, center).inflate(6.0, 8, 6.0), rider);
            var dmg = m("rollDamage");
            var flat = m("flatten", LivingEntity.class);


            // 乗っていないパトカーも叩き落とす
            for (Entity car : s.level().getEntities((Entity) null,
                    new AABB(center, center).inflate(RADIUS * 1.5, 8, RADIUS * 1.5),
                    e -> e instanceof PoliceCarEntity && !e.hasPassenger(rider))) {
                // Every unridden car in the box is slammed down, with no circular distance check.
                car.setDeltaMovement(0, -3.0, 0); // 真下へ叩き落とす
                car.hurtMarked = true;
            }
            int n = 0;
            for (LivingEntity e : tg) {
                // Every target in the box is slammed, including those outside the 6-block circle
                // that then take no damage.
                e.setDeltaMovement(0, -3.0, 0); // 浮いていた者をまとめて真っ直ぐ叩き落とす
                e.hurtMarked = true;
                // 着弾円の外はダメージなし
                double dxi = e.getX() - center.x, dzi = e.getZ() - center.z;
                if (Math.sqrt(dxi * dxi + dzi * dzi) > 6.0) continue;
                // n counts only targets inside the circle. The first 16 (n = 0 to 15) are damaged,
                // and later ones are slammed without damage.
                if (n++ >= 16) continue; // ダメージは最大16体まで
                // Clearing invulnerability time lets this hit land even on a target damaged
                // moments before.
                e.invulnerableTime = 0;
                // Damage is credited to the rider when present, otherwise to the mech itself. The
                // amount is rolled separately for each target.
                e.hurt(rider != null ? s.damageSources().playerAttack(rider)
                        : s.damageSources().mobAttack(s), (float) dmg.invoke(s));
                flat.invoke(s, e);
                // 圧し潰された痕を残す: 足元に血の染み（暗赤）
                Vec3 under = e.position().add(0, 0.2, 0);
                level.sendParticles(new DustParticleOptions(
                        new Vector3f(0.55f, 0.0f, 0.02f), 2.5f),
                        under.x, under.y, under.z, 25, 0.9, 0.05, 0.9, 0);
                level.playSound(null, under.x, under.y, under.z, SoundEvents.SLIME_SQUISH,
                        s.getSoundSource(), 1.4f, 0.5f);
            }
            // 車をまとめて粉砕
            m("crushCars", Vec3.class, double.class).invoke(s, center, 7.0);

            // 着弾の演出と音
            MechFx.impact(level, center, 5.5, RED, false);
            MechFx.wave(level, center, 10.5, RED, 14);
            MechFx.crater(level, center, 4.5, 2);
            MechFx.shake(level, center, 1.2f, 14, 36);
            level.playSound(null, center.x, center.y, center.z, SoundEvents.GENERIC_EXPLODE.value(),
                    s.getSoundSource(), 3f, 0.5f);
            level.playSound(null, center.x, center.y, center.z, SoundEvents.ANVIL_LAND,
                    s.getSoundSource(), 2f, 0.4f);
            level.playSound(null, center.x, center.y, center.z, SoundEvents.WARDEN_SONIC_BOOM,
                    s.getSoundSource(), 2f, 0.5f);

            // Clears the well state last, after the rider field has been read above.
            m("endWell").invoke(s);
        } catch (ReflectiveOperationException ignored) {
        }
        return true;
    }
}
