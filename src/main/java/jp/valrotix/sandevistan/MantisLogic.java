/*
 * Handles the mantis-blade cyberware attacks on the server: a quick slash (action 0), a leap
 * (action 1) and a heavy stab (action 2). handle checks that the player is armed and applies a
 * per-action cooldown stored as a game time in the player's persistent data. Slash and stab deal
 * their damage at once. A leap only records a pending entry in pendingLeap. The per-tick handler
 * then resolves that entry into a hit when the player touches a target, or drops it when it
 * expires. A fall handler suppresses fall damage for a while after each leap, and a separate
 * handler cancels vanilla unarmed attacks while the blades are armed.
 */
package jp.valrotix.sandevistan;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.UUID;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.entity.living.LivingFallEvent;
import jp.valrotix.nf.neoforge.event.entity.player.AttackEntityEvent;
import jp.valrotix.nf.neoforge.event.tick.PlayerTickEvent;
import jp.valrotix.sandevistan.extra.CarHits;
import jp.valrotix.sandevistan.network.MantisPayload;
import jp.valrotix.sandevistan.progress.PerkEffects;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.phys.Vec3;

@EventBusSubscriber(modid = "sandevistan")
public final class MantisLogic {

    public static final ResourceLocation MANTIS_ID =
            ResourceLocation.fromNamespaceAndPath("sandevistan", "mantis_blades");

    /**
     * Looks up the blade item in the item registry by MANTIS_ID.
     */
    public static Item item() {
        return BuiltInRegistries.ITEM.get(MANTIS_ID);
    }

    /** 近接範囲。 */
    public static final double REACH = 3.8D;

    /** 連打ダメージ。 */
    public static final float DAMAGE = 35.0F;

    /** 連打クールダウン(tick)。 */
    public static final int COOLDOWN_TICKS = 7;

    /** 体当たりのクールダウン(tick)。 */
    public static final int LEAP_COOLDOWN = 40;
    /** 体当たりの最大飛距離。 */
    public static final double LEAP_RANGE = 16.0D;

    /** 刺突ダメージ。 */
    public static final float STAB_DAMAGE = 70.0F;

    /** 最終連打の時刻 */
    private static final String LAST = "sandevistan.mantis_last";
    /**
     * Game time at which the last leap started; handle uses it for the leap cooldown and fall uses
     * it for the no-fall-damage window.
     */
    private static final String LAST_LEAP = "sandevistan.mantis_leap";

    private MantisLogic() {}

    /**
     * Blades count as armed only when the implant is installed, the main hand is empty and the
     * player is not riding a CyberSkeletonEntity; attack relies on this to cancel vanilla hits.
     */
    public static boolean armed(Player player) {
        return CyberwareData.installed(player, CyberwareData.Type.MANTIS_BLADES)
                && player.getMainHandItem().isEmpty()
                // サイバースケルトン搭乗中は使えない。
                && !(player.getVehicle() instanceof CyberSkeletonEntity);
    }

    /**
     * Dispatches on payload.action(): 1 leaps, 2 stabs, 0 slashes, and any other value is ignored;
     * dead players, spectators and unarmed players are rejected first.
     */
    public static void handle(ServerPlayer player, MantisPayload payload) {
        if (!player.isAlive() || player.isSpectator() || !armed(player)) {
            return;
        }
        long now = player.level().getGameTime();
        if (payload.action() == 1) {
            long lastLeap = player.getPersistentData().getLong(LAST_LEAP);
            // A stored value of 0 means no leap yet, and a stored time later than now skips the
            // check. Example: a leap at tick 1000 blocks further leaps until tick 1038.
            if (lastLeap > 0 && now >= lastLeap && now - lastLeap < 38L) {
                return;
            }
            player.getPersistentData().putLong(LAST_LEAP, now);
            // until is 30 ticks after the start; tick derives the start time back from it by
            // subtracting 30.
            pendingLeap.put(player.getUUID(), new Leap(payload.targetId(), now + 30L));
            // 出現時の音と短い煙。
            player.level().playSound(null, player.getX(), player.getY() + 1.0, player.getZ(),
                    GunSounds.MANTIS_DEPLOY, SoundSource.PLAYERS, 1.0F, 1.0F);
            ((ServerLevel) player.level()).sendParticles(ParticleTypes.CLOUD,
                    player.getX(), player.getY() + 0.1, player.getZ(), 10, 0.3, 0.05, 0.3, 0.05);
            return;
        }
        if (payload.action() == 2) {
            long lastStab = player.getPersistentData().getLong("sandevistan.mantis_stab");
            // Same scheme as the leap check, with a 12-tick gap between stabs.
            if (lastStab > 0 && now >= lastStab && now - lastStab < 12L) return;
            player.getPersistentData().putLong("sandevistan.mantis_stab", now);
            player.swing(InteractionHand.MAIN_HAND, true);
            // A negative target id means the client aimed at nothing; stab then searches for a
            // target itself.
            Entity stabTarget = payload.targetId() >= 0 ? player.level().getEntity(payload.targetId()) : null;
            if (stab(player, stabTarget) > 0) {
                CyberpsychosisManager.onCyberwareUsed(player, CyberwareData.Type.MANTIS_BLADES, 0.5f);
            }
            return;
        }
        if (payload.action() != 0) {
            return;
        }
        long last = player.getPersistentData().getLong(LAST);
        // The base 7-tick cooldown is divided by the player's melee boost, floored and kept at
        // least 1. Example: a boost of 2 gives 3 ticks, and a very large boost still leaves 1.
        if (last > 0 && now >= last && now - last
                < Math.max(1L, (long) Math.floor(MantisLogic.COOLDOWN_TICKS / SandeBoost.get(player, SandeBoost.MELEE)))) {
            return;
        }
        player.getPersistentData().putLong(LAST, now);
        // arg 1 swings the off hand, and any other value swings the main hand; the choice also
        // sets the slash sound's pitch.
        InteractionHand hand = payload.arg() == 1 ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        player.swing(hand, true);
        Entity primary = payload.targetId() >= 0 ? player.level().getEntity(payload.targetId()) : null;
        // Cyberpsychosis only advances when at least one target actually took damage.
        int hits = slash(player, primary, 99.29F, REACH, hand);
        // 当たりが出た時だけサイバーサイコシスが進む。
        if (hits > 0) {
            CyberpsychosisManager.onCyberwareUsed(player, CyberwareData.Type.MANTIS_BLADES, 0.5f);
        }
    }

    /** 連打。当たりをプレイヤー攻撃として入れる。命中数を返す(0=空振り)。 */
    static int slash(ServerPlayer player, Entity primary, float damage, double reach,
                     InteractionHand hand) {
        ServerLevel level = (ServerLevel) player.level();
        // The vehicle cone check runs before target selection with a slightly longer reach,
        // whether or not any living target is hit.
        CarHits.cone(player, reach + 1.0, damage);

        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        // Insertion order puts the client's primary target first, and the set keeps it from being
        // hit twice when the cone scan finds it again.
        LinkedHashSet<LivingEntity> targets = new LinkedHashSet<>();
        // The primary target gets 1.2 extra blocks of range, measured between entity positions, to
        // allow for client-server position drift.
        if (primary instanceof LivingEntity pl && valid(player, pl)
                && pl.distanceTo(player) <= reach + 1.2
                && player.hasLineOfSight(pl)) {
            targets.add(pl);
        }
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().inflate(reach), e -> valid(player, e))) {
            Vec3 to = e.getBoundingBox().getCenter().subtract(eye);
            double dist = to.length();
            // Distance runs from the eye to the box centre. A dot product above 0.55 keeps targets
            // within about 57 degrees of the look direction.
            if (dist <= reach && to.normalize().dot(look) > 0.55D
                    && player.hasLineOfSight(e)) {
                targets.add(e);
            }
        }

        // 左右で音程を僅かに変える。
        level.playSound(null, player.getX(), player.getEyeY(), player.getZ(),
                GunSounds.MANTIS_SLASH, SoundSource.PLAYERS, 1.0F,
                (hand == InteractionHand.MAIN_HAND ? 1.0F : 1.12F) + player.getRandom().nextFloat() * 0.08F);
        // 眼前にスイープの残光を1つ出す。
        Vec3 swPos = eye.add(look.scale(1.6)).add(0.0, -0.3, 0.0);
        level.sendParticles(ParticleTypes.SWEEP_ATTACK, swPos.x, swPos.y, swPos.z, 1,
                0.0, 0.0, 0.0, 0.0);
        int damaged = 0;
        for (LivingEntity target : targets) {
            // Clearing hurt immunity lets the fast slash cadence land on every swing instead of
            // being absorbed.
            target.invulnerableTime = 0;
            if (target.hurt(player.damageSources().playerAttack(player), damage)) {
                damaged++;
                // 弱いノックバック + クリティカル火花。
                target.knockback(0.4D, player.getX() - target.getX(), player.getZ() - target.getZ());
                Vec3 tc = target.getBoundingBox().getCenter();
                level.sendParticles(ParticleTypes.CRIT, tc.x, tc.y, tc.z, 10, 0.3, 0.4, 0.3, 0.3);
                // 血しぶき。
                level.sendParticles(jp.valrotix.sandevistan.GunRegistry.BLOOD_DROP, tc.x, tc.y, tc.z, 10, 0.25, 0.3, 0.25, 0.08);
            }
        }
        // The return value counts only hits that hurt() accepted, not every entity in range.
        return damaged;
    }

    /** 刺突。視点の対象(crosshair)を優先し、無ければ
     *  最も視線方向に近い対象を狙う。命中なら1を返す。 */
    static int stab(ServerPlayer player, Entity primary) {
        ServerLevel level = (ServerLevel) player.level();
        CarHits.cone(player, 5.0, 148.9F);
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        LivingEntity target = null;
        if (primary instanceof LivingEntity pl && valid(player, pl)
                && pl.distanceTo(player) <= 5.4 && player.hasLineOfSight(pl)) {
            target = pl;
        } else {
            // A target must lie within about 31 degrees of the look direction, and the most
            // central one within 4.2 blocks wins.
            double bestDot = 0.86;
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                    player.getBoundingBox().inflate(4.2), ent -> valid(player, ent))) {
                Vec3 to = e.getBoundingBox().getCenter().subtract(eye);
                double dot = to.normalize().dot(look);
                if (to.length() <= 4.2 && dot > bestDot && player.hasLineOfSight(e)) {
                    bestDot = dot;
                    target = e;
                }
            }
        }
        // 低めでずっしりした斬撃(刺突の重さ)。
        level.playSound(null, player.getX(), player.getEyeY(), player.getZ(),
                GunSounds.MANTIS_SLASH, SoundSource.PLAYERS, 1.0F, 0.75F);
        // 視線方向に小さな切っ先の閃き。
        Vec3 stPos = eye.add(look.scale(2.0)).add(0.0, -0.25, 0.0);
        level.sendParticles(ParticleTypes.CRIT, stPos.x, stPos.y, stPos.z, 6,
                0.05, 0.05, 0.05, 0.4);
        if (target == null) {
            return 0;
        }

        target.invulnerableTime = 0;
        // A rejected hit returns 0, so no knockback or particles appear and handle adds no
        // cyberpsychosis.
        if (!target.hurt(player.damageSources().playerAttack(player), 148.9F)) {
            return 0;
        }
        target.knockback(0.7D, player.getX() - target.getX(), player.getZ() - target.getZ());
        Vec3 tc = target.getBoundingBox().getCenter();
        level.sendParticles(ParticleTypes.CRIT, tc.x, tc.y, tc.z, 16, 0.2, 0.3, 0.2, 0.4);
        // 血しぶき(連打より多め)。
        level.sendParticles(jp.valrotix.sandevistan.GunRegistry.BLOOD_DROP, tc.x, tc.y, tc.z, 18, 0.2, 0.3, 0.2, 0.1);
        return 1;
    }

    /**
     * Excludes self, dead entities, spectators, allies in either direction, armor stands, the
     * player's own vehicle and riders, the player's own tamed pets and creative players.
     */
    private static boolean valid(Player self, LivingEntity e) {
        if (e == self || !e.isAlive() || e.isSpectator()
                || e.isAlliedTo(self) || self.isAlliedTo(e)
                || e instanceof ArmorStand
                || e == self.getVehicle() || e.getVehicle() == self) {
            return false;
        }
        if (e instanceof TamableAnimal pet && pet.isTame()
                && pet.getOwner() == self) {
            return false;
        }
        return !(e instanceof Player p && p.isCreative());
    }

    /** 体当たり1回の状態(対象+期限)。 */
    private record Leap(int targetId, long until) {}

    /** player UUID → 進行中の体当たり。 */
    private static final Map<UUID, Leap> pendingLeap = new HashMap<>();

    /**
     * Runs after each player tick and resolves the leap recorded by handle; players with no
     * pending leap return at once.
     */
    @SubscribeEvent
    public static void tick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) {
            return;
        }
        Leap active = pendingLeap.get(sp.getUUID());
        if (active == null) {
            return;
        }
        // The leap is discarded once its 30-tick window passes or the player dies.
        if (sp.level().getGameTime() > active.until() || !sp.isAlive()) {
            pendingLeap.remove(sp.getUUID());
            return;
        }
        // 到達中は進路上の敵にも当てる。
        CarHits.touch(sp, 1.4, 198.58F);
        // ターゲットが触れる距離にいれば命中。
        net.minecraft.server.level.ServerLevel level = sp.serverLevel();
        // A negative id or a despawned entity both leave te null, which switches to the
        // nearby-enemy fallback below.
        net.minecraft.world.entity.Entity te = active.targetId() >= 0 ? level.getEntity(active.targetId()) : null;
        net.minecraft.world.entity.LivingEntity target = null;
        // The chosen target only counts once the player's box, grown by 1.4, overlaps it. A living
        // target out of reach gives no hit this tick and does not fall back to other enemies.
        if (te instanceof net.minecraft.world.entity.LivingEntity tl && valid(sp, tl)
                && sp.getBoundingBox().inflate(1.4).intersects(tl.getBoundingBox())) {
            target = tl;
        } else if (te == null) {
            // ターゲットが無い時だけ周囲の敵を拾う
            for (net.minecraft.world.entity.LivingEntity e : level.getEntitiesOfClass(
                    net.minecraft.world.entity.LivingEntity.class, sp.getBoundingBox().inflate(1.0),
                    o -> valid(sp, o))) { target = e; break; }
        }
        // With no contact, the leap ends early once more than 4 ticks have passed since its start
        // and the player is on the ground. Example: a leap started at tick 100 and landed ends at
        // tick 105.
        if (target == null) {
            // 着地済みで4tickを過ぎたら体当たりを終える
            if (sp.level().getGameTime() - (active.until() - 30L) > 4 && sp.onGround()) {
                pendingLeap.remove(sp.getUUID());
            }
            return;
        }
        // Removing the entry before dealing damage limits each leap to one hit.
        pendingLeap.remove(sp.getUUID());
        sp.swing(net.minecraft.world.InteractionHand.MAIN_HAND, true);
        sp.swing(net.minecraft.world.InteractionHand.OFF_HAND, true);
        target.invulnerableTime = 0;
        // Leap damage comes from PerkEffects; particles, knockback, cyberpsychosis and the perk
        // hook run only if the hit is accepted, while the stab sound plays either way.
        if (target.hurt(sp.damageSources().playerAttack(sp),
                PerkEffects.mantisLeapDamage(sp, 198.58F))) {
            net.minecraft.world.phys.Vec3 tc = target.getBoundingBox().getCenter();
            level.sendParticles(jp.valrotix.sandevistan.GunRegistry.BLOOD_DROP, tc.x, tc.y, tc.z, 30, 0.3, 0.4, 0.3, 0.15);
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.CRIT, tc.x, tc.y, tc.z, 20, 0.3, 0.4, 0.3, 0.4);
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.SWEEP_ATTACK, tc.x, tc.y, tc.z, 2, 0.2, 0.2, 0.2, 0.0);
            target.knockback(0.8D, sp.getX() - target.getX(), sp.getZ() - target.getZ());
            CyberpsychosisManager.onCyberwareUsed(sp, CyberwareData.Type.MANTIS_BLADES, 0.8f);
            // パーク: 体当たり命中
            PerkEffects.onMantisLeapHit(sp, target);
        }
        level.playSound(null, target.getX(), target.getY() + 1.0, target.getZ(),
                GunSounds.MANTIS_STAB, SoundSource.PLAYERS, 1.2F, 1.0F);
    }

    /** 体当たり中の落下ダメージを無効化。 */
    @SubscribeEvent
    public static void fall(LivingFallEvent event) {
        // Within 60 ticks of a leap start, fall distance is zeroed and the event cancelled.
        // Example: a leap at tick 500 protects falls landing before tick 560.
        if (event.getEntity() instanceof ServerPlayer sp) {
            long lastLeap = sp.getPersistentData().getLong(LAST_LEAP);
            long nowT = sp.level().getGameTime();
            if (lastLeap > 0 && nowT - lastLeap < 60L) {
                event.setDistance(0);
                event.setCanceled(true);
            }
        }
    }

    /** 装備中は通常の素手攻撃を止める(二重ダメージ防止)。 */
    @SubscribeEvent
    public static void attack(AttackEntityEvent event) {
        // Cancelling the vanilla attack leaves slash as the only damage from an armed player's
        // swing.
        if (armed(event.getEntity())) {
            event.setCanceled(true);
        }
    }
}
