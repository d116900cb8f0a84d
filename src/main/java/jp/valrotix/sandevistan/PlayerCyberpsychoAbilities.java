/*
 * Runs per-tick combat behaviour for cyberpsychos made from players, deriving each ability from
 * the cyberware that hasSourceCyberware reports. tick is the entry point. It first applies
 * always-on attribute and effect changes, then advances three timed abilities: berserk, the
 * Dynalar speed burst and the Gorilla Arms grab-and-throw. Their deadlines, cooldowns and held
 * targets live in static maps keyed by entity UUID and measured in level game time.
 * isBerserkActive, activeBerserkType and onBerserkKill read and feed the berserk state from
 * outside, and kills counted during a window heal the psycho when the window ends. Speed bonuses
 * are transient modifiers reconciled each tick through setModifier.
 */
package jp.valrotix.sandevistan;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

public final class PlayerCyberpsychoAbilities {
    private static final ResourceLocation DYNALAR_SPEED =
            ResourceLocation.fromNamespaceAndPath("sandevistan", "player_cyberpsycho_dynalar_speed");
    private static final ResourceLocation MICRO_ROTORS_SPEED =
            ResourceLocation.fromNamespaceAndPath("sandevistan", "player_cyberpsycho_micro_rotors_speed");
    private static final ResourceLocation LEROY_TENDON_SPEED =
            ResourceLocation.fromNamespaceAndPath("sandevistan", "player_cyberpsycho_leroy_tendon_speed");
    private static final ResourceLocation BERSERK_ATTACK_SPEED =
            ResourceLocation.fromNamespaceAndPath("sandevistan", "player_cyberpsycho_berserk_attack_speed");
    private static final ResourceLocation BERSERK_MOVEMENT_SPEED =
            ResourceLocation.fromNamespaceAndPath("sandevistan", "player_cyberpsycho_berserk_movement_speed");
    private static final Map<UUID, Long> BERSERK_UNTIL = new HashMap<>();
    private static final Map<UUID, Long> BERSERK_NEXT = new HashMap<>();
    private static final Map<UUID, Integer> BERSERK_KILLS = new HashMap<>();
    private static final Map<UUID, Long> DYNALAR_UNTIL = new HashMap<>();
    private static final Map<UUID, Long> DYNALAR_NEXT = new HashMap<>();
    private static final Map<UUID, GorillaThrow> GORILLA_THROWS = new HashMap<>();
    private static final Map<UUID, Long> GORILLA_THROW_NEXT = new HashMap<>();

    private PlayerCyberpsychoAbilities() {}

    public static void tick(CyberpsychoEntity psycho) {
        if (psycho.level().isClientSide() || !psycho.isPlayerCyberpsycho()) return;
        UUID id = psycho.getUUID();
        long now = psycho.level().getGameTime();
        LivingEntity target = psycho.getTarget();
        // Combat means a living target within 40 blocks, since 1600 is 40 squared. Only combat can
        // start a berserk or Dynalar window.
        boolean combat = target != null && target.isAlive() && psycho.distanceToSqr(target) < 1600.0D;
        // Invisibility is stripped every tick unless optical camo is among the source cyberware,
        // so invisibility from anywhere else does not last.
        if (!psycho.hasSourceCyberware(CyberwareData.Type.OPTICAL_CAMO)) {
            psycho.removeEffect(MobEffects.INVISIBILITY);
            psycho.setInvisible(false);
        }
        if (hasAnyGorillaArms(psycho)) {
            var attack = psycho.getAttribute(Attributes.ATTACK_DAMAGE);
            // Gorilla Arms set base attack damage to 30. The comparison skips rewriting a value
            // that is already 30.
            if (attack != null && attack.getBaseValue() != 30.0D) attack.setBaseValue(30.0D);
        }
        // Always-on bonuses are passed as 0 when the cyberware is absent, so setModifier removes
        // them. With ADD_MULTIPLIED_TOTAL, 0.25 is a 25% boost to the final attack speed.
        setModifier(psycho.getAttribute(Attributes.ATTACK_SPEED), MICRO_ROTORS_SPEED,
                psycho.hasSourceCyberware(CyberwareData.Type.MICRO_ROTORS) ? 0.25D : 0.0D);
        setModifier(psycho.getAttribute(Attributes.MOVEMENT_SPEED), LEROY_TENDON_SPEED,
                psycho.hasSourceCyberware(CyberwareData.Type.LEROY_TENDON_SYSTEM) ? 0.20D : 0.0D);
        if (psycho.hasSourceCyberware(CyberwareData.Type.FIREPROOF_COATING)
                && psycho.getRemainingFireTicks() > 0) psycho.clearFire();
        if (psycho.hasSourceCyberware(CyberwareData.Type.METABOLIC_EDITOR)) {
            MobEffectInstance poison = psycho.getEffect(MobEffects.POISON);
            if (poison != null) {
                psycho.removeEffect(MobEffects.POISON);
                // Each poison level heals 2 health when the effect is removed, e.g. amplifier 1
                // (Poison II) heals 4.
                psycho.heal(2.0F * (poison.getAmplifier() + 1));
            }
        }
        tickBerserk(psycho, id, now, combat);
        tickDynalar(psycho, id, now, combat);
        tickGorillaThrow(psycho, id, now, target);
    }

    private static void tickBerserk(CyberpsychoEntity psycho, UUID id, long now, boolean combat) {
        CyberwareData.Type current = berserkType(psycho);
        // Without any berserk cyberware, all berserk state and modifiers are dropped, so a new
        // window again needs combat.
        if (current == null) {
            BERSERK_UNTIL.remove(id);
            BERSERK_NEXT.remove(id);
            BERSERK_KILLS.remove(id);
            clearBerserkAttributes(psycho);
            return;
        }
        // A window starts only in combat once the recharge has passed. The recharge counts from
        // the start, so BERSERK with 240 duration and 500 recharge waits 260 ticks after a window
        // ends.
        if (combat && now >= BERSERK_NEXT.getOrDefault(id, 0L)) {
            BERSERK_UNTIL.put(id, now + berserkDuration(current));
            BERSERK_NEXT.put(id, now + berserkRecharge(current));
            BERSERK_KILLS.put(id, 0);
        }
        if (now < BERSERK_UNTIL.getOrDefault(id, 0L)) {
            // Reapplied on every tick of the window. setModifier leaves a matching modifier
            // untouched, so this costs nothing when the type is unchanged.
            applyBerserkAttributes(psycho, current);
        } else {
            // remove returns non-null only on the first tick after a window ends, so the kill heal
            // below runs once per window.
            Long finished = BERSERK_UNTIL.remove(id);
            clearBerserkAttributes(psycho);
            if (finished != null) {
                int kills = BERSERK_KILLS.getOrDefault(id, 0);
                // Heals 25% of max health per kill, e.g. 3 kills at 100 max health heal 75.
                if (kills > 0 && psycho.isAlive()) psycho.heal(psycho.getMaxHealth() * 0.25F * kills);
                BERSERK_KILLS.remove(id);
            }
        }
    }

    public static boolean isBerserkActive(CyberpsychoEntity psycho) {
        return psycho.isPlayerCyberpsycho()
                && psycho.level().getGameTime() < BERSERK_UNTIL.getOrDefault(psycho.getUUID(), 0L);
    }

    public static CyberwareData.Type activeBerserkType(CyberpsychoEntity psycho) {
        return isBerserkActive(psycho) ? berserkType(psycho) : null;
    }

    public static void onBerserkKill(CyberpsychoEntity psycho) {
        // Kills outside an active window are not counted.
        if (isBerserkActive(psycho)) BERSERK_KILLS.merge(psycho.getUUID(), 1, Integer::sum);
    }

    public static boolean hasSourceCyberware(CyberpsychoEntity psycho, CyberwareData.Type type) {
        return psycho.isPlayerCyberpsycho() && psycho.hasSourceCyberware(type);
    }

    private static void applyBerserkAttributes(CyberpsychoEntity psycho, CyberwareData.Type type) {
        // BERSERK gets +30% attack speed and +20% movement speed, and ZETA_TECH_BERSERK gets only
        // +20% attack speed. MOORE_TECH_BERSERK gets zero for both, so its modifiers are removed.
        double attack = type == CyberwareData.Type.BERSERK ? 0.30D
                : type == CyberwareData.Type.ZETA_TECH_BERSERK ? 0.20D : 0.0D;
        setModifier(psycho.getAttribute(Attributes.ATTACK_SPEED), BERSERK_ATTACK_SPEED, attack);
        setModifier(psycho.getAttribute(Attributes.MOVEMENT_SPEED), BERSERK_MOVEMENT_SPEED,
                type == CyberwareData.Type.BERSERK ? 0.20D : 0.0D);
    }

    private static void clearBerserkAttributes(CyberpsychoEntity psycho) {
        setModifier(psycho.getAttribute(Attributes.ATTACK_SPEED), BERSERK_ATTACK_SPEED, 0.0D);
        setModifier(psycho.getAttribute(Attributes.MOVEMENT_SPEED), BERSERK_MOVEMENT_SPEED, 0.0D);
    }

    /**
     * Reconciles one named ADD_MULTIPLIED_TOTAL modifier with the wanted amount. Zero removes it,
     * and a modifier within 1e-9 of the amount with the right operation is left as is. Anything
     * else is replaced, so calling this every tick does not churn modifiers.
     */
    private static void setModifier(AttributeInstance attribute,
                                    ResourceLocation id, double amount) {
        if (attribute == null) return;
        var modifier = attribute.getModifier(id);
        if (amount == 0.0D) {
            if (modifier != null) attribute.removeModifier(id);
        } else if (modifier == null || Math.abs(modifier.amount() - amount) > 1.0E-9D
                || modifier.operation() != AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL) {
            if (modifier != null) attribute.removeModifier(id);
            // Transient modifiers are not written to saved data, so after a reload these bonuses
            // return only through this per-tick code.
            attribute.addTransientModifier(new AttributeModifier(
                    id, amount, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    private static void tickDynalar(CyberpsychoEntity psycho, UUID id, long now, boolean combat) {
        if (!psycho.hasSourceCyberware(CyberwareData.Type.DYNALAR_SANDEVISTAN)) return;
        // Dynalar doubles total movement speed for 180 ticks. It can trigger again 600 ticks after
        // it started, which is 420 ticks after it wears off.
        if (combat && now >= DYNALAR_NEXT.getOrDefault(id, 0L)) {
            DYNALAR_UNTIL.put(id, now + 180L);
            DYNALAR_NEXT.put(id, now + 600L);
            var speed = psycho.getAttribute(Attributes.MOVEMENT_SPEED);
            if (speed != null) {
                // Removing first means the add never meets an existing modifier with this id.
                speed.removeModifier(DYNALAR_SPEED);
                speed.addTransientModifier(new AttributeModifier(
                        DYNALAR_SPEED, 1.0D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            }
        }
        // Checked on every tick, so the boost is dropped on the first tick at or past its end.
        if (now >= DYNALAR_UNTIL.getOrDefault(id, 0L)) {
            var speed = psycho.getAttribute(Attributes.MOVEMENT_SPEED);
            if (speed != null) speed.removeModifier(DYNALAR_SPEED);
        }
    }

    private static void tickGorillaThrow(CyberpsychoEntity psycho, UUID id, long now, LivingEntity target) {
        // The Gorilla Arms throw has two phases: grab a target within 4 blocks by seating it on
        // the psycho, then throw it 8 ticks later. Losing the arms drops any held grab.
        if (!hasAnyGorillaArms(psycho)) {
            GORILLA_THROWS.remove(id);
            return;
        }
        GorillaThrow held = GORILLA_THROWS.get(id);
        if (held != null) {
            // A dead or removed target cancels the throw without a cooldown, so a new grab can
            // happen on the next tick.
            if (!held.target.isAlive() || held.target.isRemoved()) {
                GORILLA_THROWS.remove(id);
                return;
            }
            if (now < held.throwAt) return;
            if (held.target.getVehicle() == psycho) held.target.stopRiding();
            // Throws along the horizontal look direction. Looking nearly straight up or down
            // leaves almost no horizontal length, so the direction falls back to +Z before
            // normalizing.
            Vec3 direction = new Vec3(psycho.getLookAngle().x, 0.0D, psycho.getLookAngle().z);
            if (direction.lengthSqr() < 0.001D) direction = new Vec3(0.0D, 0.0D, 1.0D);
            direction = direction.normalize();
            held.target.setDeltaMovement(direction.x * 2.85D, 0.72D, direction.z * 2.85D);
            // hurtMarked makes the server send the new velocity to the client.
            held.target.hurtMarked = true;
            held.target.hurt(psycho.damageSources().mobAttack(psycho), 30.0F);
            GORILLA_THROWS.remove(id);
            // The 100-tick cooldown counts from the throw, not from the grab.
            GORILLA_THROW_NEXT.put(id, now + 100L);
            return;
        }
        // 16 is 4 blocks squared. A held grab returns earlier in this method, so only one target
        // is held at a time.
        if (target == null || !target.isAlive() || psycho.distanceToSqr(target) > 16.0D
                || now < GORILLA_THROW_NEXT.getOrDefault(id, 0L)) return;
        // Passing true to startRiding bypasses the usual ride checks. A target already seated on
        // the psycho also counts as grabbed.
        if (target.getVehicle() == psycho || target.startRiding(psycho, true)) {
            GORILLA_THROWS.put(id, new GorillaThrow(target, now + 8L));
        }
    }

    private static CyberwareData.Type berserkType(CyberpsychoEntity psycho) {
        // When several are present, Zeta-Tech wins over Moore-Tech, which wins over plain BERSERK.
        if (psycho.hasSourceCyberware(CyberwareData.Type.ZETA_TECH_BERSERK)) {
            return CyberwareData.Type.ZETA_TECH_BERSERK;
        }
        if (psycho.hasSourceCyberware(CyberwareData.Type.MOORE_TECH_BERSERK)) {
            return CyberwareData.Type.MOORE_TECH_BERSERK;
        }
        return psycho.hasSourceCyberware(CyberwareData.Type.BERSERK)
                ? CyberwareData.Type.BERSERK : null;
    }

    private static int berserkDuration(CyberwareData.Type type) {
        // Durations in game ticks are 220 for Moore-Tech and Zeta-Tech and 240 otherwise. The
        // recharges below are 700 for Moore-Tech and 500 otherwise, and both are measured from the
        // start of the window.
        return type == CyberwareData.Type.MOORE_TECH_BERSERK ? 220
                : type == CyberwareData.Type.ZETA_TECH_BERSERK ? 220 : 240;
    }

    private static int berserkRecharge(CyberwareData.Type type) {
        return type == CyberwareData.Type.MOORE_TECH_BERSERK ? 700
                : type == CyberwareData.Type.ZETA_TECH_BERSERK ? 500 : 500;
    }

    private static boolean hasAnyGorillaArms(CyberpsychoEntity psycho) {
        return psycho.hasSourceCyberware(CyberwareData.Type.GORILLA_ARMS)
                || psycho.hasSourceCyberware(CyberwareData.Type.THERMAL_GORILLA_ARMS)
                || psycho.hasSourceCyberware(CyberwareData.Type.TOXIC_GORILLA_ARMS);
    }

    /**
     * The held target and the game time at which it is thrown.
     */
    private record GorillaThrow(LivingEntity target, long throwAt) {}
}
