/*
 * Lets a player with any gorilla arms variant grab a mob, carry it in front of them, and throw it
 * so it bursts on landing. handleRightClick toggles between grab and throw. tick, which must run
 * for each player every server tick, carries the held mob, times out holds, and finds the landing
 * that triggers impact. Both maps are keyed by player UUID, so each player has at most one held
 * and one thrown mob.
 */
package jp.valrotix.sandevistan;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class GorillaArmsAbility {
    private static final float THROW_IMPACT_DAMAGE = 30.0F;
    private static final double THROW_SPEED = 2.85;
    private static final double IMPACT_RADIUS = 3.5;
    private static final double IMPACT_KNOCKBACK = 1.35;
    /**
     * A throw that has not landed by this age bursts anyway.
     */
    private static final int MAX_THROW_TICKS = 40;
    /**
     * The hold ends on the 101st tick, since ticks is checked before it is incremented.
     */
    private static final int MAX_HOLD_TICKS = 100;

    /**
     * A grabbed mob has its AI turned off; release must restore wasNoAi or the mob stays frozen.
     */
    private static final Map<UUID, HeldMob> HELD = new HashMap<>();
    private static final Map<UUID, ThrownMob> THROWN = new HashMap<>();

    private GorillaArmsAbility() {}

    public static boolean isEquipped(Player p) {
        return CyberwareData.installed(p, CyberwareData.Type.GORILLA_ARMS)
                || CyberwareData.installed(p, CyberwareData.Type.THERMAL_GORILLA_ARMS)
                || CyberwareData.installed(p, CyberwareData.Type.TOXIC_GORILLA_ARMS);
    }

    /**
     * With several variants installed, toxic wins over thermal, and thermal over base. The result
     * is the type charged on each use.
     */
    private static CyberwareData.Type equippedType(Player p) {
        if (CyberwareData.installed(p, CyberwareData.Type.TOXIC_GORILLA_ARMS)) {
            return CyberwareData.Type.TOXIC_GORILLA_ARMS;
        }
        return CyberwareData.installed(p, CyberwareData.Type.THERMAL_GORILLA_ARMS)
                ? CyberwareData.Type.THERMAL_GORILLA_ARMS : CyberwareData.Type.GORILLA_ARMS;
    }

    private static final class HeldMob {
        final Mob mob;
        /**
         * The mob's own no-AI state before any grab, restored on release.
         */
        final boolean wasNoAi;
        int ticks;

        HeldMob(Mob mob, boolean wasNoAi) {
            this.mob = mob;
            this.wasNoAi = wasNoAi;
        }
    }

    private static final class ThrownMob {
        final Mob mob;
        int ticks;

        ThrownMob(Mob mob) {
            this.mob = mob;
        }
    }

    /**
     * A second click while holding throws the held mob; otherwise it grabs the given target or the
     * nearest mob in view.
     */
    public static void handleRightClick(ServerPlayer p, Mob target) {
        if (!isEquipped(p)) {
            return;
        }
        HeldMob held = HELD.remove(p.getUUID());
        if (held != null && held.mob.isAlive()) {
            releaseHeldMob(held);
            // The player's life is checked after the use is charged, so a throw only happens if
            // they survive it.
            CyberpsychosisManager.onCyberwareUsed(p, equippedType(p), 2.0F);
            if (p.isAlive()) {
                throwMob(p, held.mob);
            }
            return;
        }

        // A dead or null target falls back to a look search.
        Mob grabTarget = target != null && target.isAlive() ? target : findLookTarget(p);
        if (grabTarget == null) {
            p.displayClientMessage(Component.translatable("message.sandevistan.gorilla_no_target"), true);
            return;
        }
        CyberpsychosisManager.onCyberwareUsed(p, equippedType(p), 2.0F);
        if (!p.isAlive()) {
            return;
        }
        boolean wasNoAi = grabTarget.isNoAi();
        // If another player already holds this mob, that player's saved flag is kept; reading
        // isNoAi now would give the forced true.
        for (HeldMob other : HELD.values()) {
            if (other.mob == grabTarget) {
                wasNoAi = other.wasNoAi;
            }
        }
        HELD.values().removeIf(h -> h.mob == grabTarget);
        // The mob is taken from every other player's held or thrown entry, so it never has two
        // owners.
        THROWN.values().removeIf(t -> t.mob == grabTarget);
        HELD.put(p.getUUID(), new HeldMob(grabTarget, wasNoAi));
        grabTarget.getNavigation().stop();
        grabTarget.setNoAi(true);
        grabTarget.setDeltaMovement(Vec3.ZERO);
        grabTarget.fallDistance = 0.0F;
        p.displayClientMessage(Component.translatable("message.sandevistan.gorilla_grab"), true);
    }

    public static void tick(ServerPlayer p) {
        UUID id = p.getUUID();
        HeldMob held = HELD.get(id);
        if (!isEquipped(p)) {
            HeldMob released = HELD.remove(id);
            if (released != null) {
                releaseHeldMob(released);
            }
        } else if (held != null) {
            // A dead mob or one held too long is let go; otherwise it is moved each tick.
            if (!held.mob.isAlive() || held.ticks++ >= MAX_HOLD_TICKS) {
                HELD.remove(id);
                releaseHeldMob(held);
            } else {
                Vec3 look = p.getLookAngle();
                // 1.25 blocks ahead in the look direction, flat, and 1.15 above the feet; motion
                // is zeroed so it does not drift or take fall damage.
                held.mob.teleportTo(p.getX() + look.x * 1.25, p.getY() + 1.15, p.getZ() + look.z * 1.25);
                held.mob.setDeltaMovement(Vec3.ZERO);
                held.mob.fallDistance = 0.0F;
            }
        }

        ThrownMob thrown = THROWN.get(id);
        if (thrown == null) {
            return;
        }
        Mob mob = thrown.mob;
        if (!mob.isAlive()) {
            THROWN.remove(id);
            return;
        }
        // The first two ticks are skipped so a mob that starts on the ground does not burst at
        // once. Speed squared under 0.0025 means slower than 0.05 blocks per tick.
        int age = ++thrown.ticks;
        boolean landed = age > 2 && (mob.horizontalCollision || mob.onGround() || mob.isInWater()
                || mob.getDeltaMovement().lengthSqr() < 0.0025 || age >= MAX_THROW_TICKS);
        if (landed) {
            impact(p, mob);
            THROWN.remove(id);
        }
    }

    private static void throwMob(ServerPlayer p, Mob mob) {
        // A flat forward push of 2.85 times the look direction, plus 0.72 up.
        Vec3 velocity = p.getLookAngle().scale(THROW_SPEED).add(0, 0.72, 0);
        mob.setDeltaMovement(velocity);
        // Makes the server send the new motion to clients.
        mob.hurtMarked = true;
        mob.fallDistance = 0.0F;
        THROWN.put(p.getUUID(), new ThrownMob(mob));
        p.displayClientMessage(Component.translatable("message.sandevistan.gorilla_throw"), true);
    }

    private static void impact(ServerPlayer p, Mob thrown) {
        // The burst centre sits at 45% of the mob's height.
        Vec3 center = thrown.position().add(0, thrown.getBbHeight() * 0.45, 0);
        for (LivingEntity target : p.level().getEntitiesOfClass(LivingEntity.class,
                thrown.getBoundingBox().inflate(IMPACT_RADIUS), e -> e.isAlive() && e != p)) {
            double dist = Math.max(0.35, target.position().distanceTo(center));
            // Falloff is 1 minus distance over 4, at least 0.25. At 2 blocks that is 0.5, so
            // damage is 30 times 0.775, or 23.25. At 3.5 blocks it is clamped, giving 19.875.
            double falloff = Math.max(0.25, 1.0 - dist / (IMPACT_RADIUS + 0.5));
            target.hurt(p.damageSources().playerAttack(p), THROW_IMPACT_DAMAGE * (float) (0.55 + 0.45 * falloff));
            Vec3 away = target.position().subtract(center);
            // A target exactly at the centre is pushed along +z, since normalizing a zero vector
            // would fail.
            if (away.lengthSqr() < 0.0001) {
                away = new Vec3(0, 0, 1);
            }
            // Push strength and upward lift both scale with falloff.
            away = away.normalize().scale(IMPACT_KNOCKBACK * falloff).add(0, 0.35 + 0.35 * falloff, 0);
            target.push(away.x, away.y, away.z);
            target.hurtMarked = true;
        }
        if (p.level() instanceof ServerLevel sal) {
            sal.sendParticles(ParticleTypes.EXPLOSION, center.x, center.y, center.z, 2, 0.35, 0.2, 0.35, 0.02);
        }
        thrown.setDeltaMovement(Vec3.ZERO);
        thrown.fallDistance = 0.0F;
        thrown.getNavigation().stop();
        thrown.hurtMarked = true;
    }

    /**
     * Clears both states, so a thrown mob in flight never bursts.
     */
    public static void release(Player p) {
        HeldMob held = HELD.remove(p.getUUID());
        if (held != null) {
            releaseHeldMob(held);
        }
        THROWN.remove(p.getUUID());

    }

    /**
     * Dead mobs are skipped; the others get their saved AI state back and stop in place.
     */
    private static void releaseHeldMob(HeldMob held) {
        if (!held.mob.isAlive()) {
            return;
        }
        held.mob.setNoAi(held.wasNoAi);
        held.mob.setDeltaMovement(Vec3.ZERO);
        held.mob.fallDistance = 0.0F;
        held.mob.hurtMarked = true;
    }

    /**
     * Only mobs within 5 blocks of the player's box count, with a dot product over 0.55 (about 57
     * degrees off the look). The nearest one wins; null means nothing fits.
     */
    private static Mob findLookTarget(ServerPlayer p) {
        Vec3 eye = p.getEyePosition();
        Vec3 look = p.getLookAngle();
        return p.level().getEntitiesOfClass(Mob.class, p.getBoundingBox().inflate(5.0),
                LivingEntity::isAlive).stream()
                .filter(m -> eye.vectorTo(m.getBoundingBox().getCenter()).normalize().dot(look) > 0.55)
                .min(Comparator.comparingDouble(m -> m.distanceToSqr(p)))
                .orElse(null);
    }
}
