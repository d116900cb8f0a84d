package jp.valrotix.sandevistan.progress;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import jp.valrotix.nf.neoforge.event.entity.living.LivingIncomingDamageEvent;
import jp.valrotix.sandevistan.CyberwareData;
import jp.valrotix.sandevistan.NewTimeCore;
import jp.valrotix.sandevistan.PoliceCarEntity;
import jp.valrotix.sandevistan.SandevistanMod;
import jp.valrotix.sandevistan.cyberdeck.CyberdeckLogic;
import jp.valrotix.sandevistan.cyberdeck.DeckState;
import jp.valrotix.sandevistan.hack.HackEffects;
import jp.valrotix.sandevistan.throwing.ThrowingKnifeItem;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Combat-perk runtime logic: finishers, melee lunges, the tackle, the
 * vehicle perks (Stuntjock, Fury Road ramming) and the focus mode.
 */
public final class PerkCombat {
    /** Entity ids already hit by each player's current tackle. */
    static final Map<UUID, Set<Integer>> TACKLED = new HashMap<>();
    /** Cooldown between ram hits on the same target. */
    private static final int RAM_COOLDOWN = 10;

    private PerkCombat() {
    }

    /**
     * A perk counts as owned at any level above zero.
     */
    static boolean has(ProgressData data, String perk) {
        return data.perkLevel(perk) > 0;
    }

    // ----- Executions -----

    /**
     * The finisher a player's kit affords for one hit, or null if none.
     */
    private static String finisherKind(ServerPlayer player, ProgressData data,
                                       WeaponCategory category, boolean melee) {
        // Order matters. A held throwing knife is checked first, so it can only ever yield "mercy"
        // and never falls through to the blade, blunt or wire checks.
        if (melee) {
            // Throwing knives held in hand only qualify for Act of Mercy.
            if (player.getMainHandItem().getItem() instanceof ThrowingKnifeItem) {
                return has(data, "finisher_act_of_mercy") ? "mercy" : null;
            }
            // Bladerunner needs level 3. Lower levels give no finisher at all.
            if (category == WeaponCategory.BLADE && data.perkLevel("finisher_bladerunner") >= 3) {
                return "blade";
            }
            if (category.blunt() && has(data, "finisher_savage_sling")) {
                return "sling";
            }
            return category == WeaponCategory.MONOWIRE && has(data, "finisher_live_wire") ? "wire" : null;
        }
        // Ranged hits only finish with a thrown weapon and "pounce". They share the "mercy" kind,
        // so Flash of Steel and the 25% heal also apply to them.
        return category == WeaponCategory.THROWN && has(data, "pounce") ? "mercy" : null;
    }

    /**
     * HP fraction under which the hit is a finisher. Base 25%; Opportunist
     * raises it to 40% against slowed, blinded, bleeding, weakened or AI-less
     * targets.
     */
    static float threshold(ProgressData data, LivingEntity entity) {
        if (has(data, "opportunist") && (entity.hasEffect(MobEffects.MOVEMENT_SLOWDOWN)
                || entity.hasEffect(MobEffects.BLINDNESS) || entity.hasEffect(SandevistanMod.BLEEDING)
                || entity.hasEffect(MobEffects.WEAKNESS) || entity instanceof Mob mob && mob.isNoAi())) {
            return 0.40F;
        }
        return 0.25F;
    }

    /** Bosses and players can never be finished by perks. */
    static boolean finishable(ServerPlayer player, ProgressData data, LivingEntity entity, float damage) {
        // Compares health after this hit against the threshold. For example, max 20, health 6,
        // damage 2 leaves 4, which is at most 5 (25%), so it is finishable.
        return !(entity instanceof Player) && !HackEffects.isBoss(entity)
                && entity.getHealth() - damage <= entity.getMaxHealth() * threshold(data, entity);
    }

    /**
     * Turn a qualifying hit into a killing blow, with a 30-tick cooldown
     * between finishers.
     */
    static void tryFinisher(ServerPlayer player, ProgressData data, LivingEntity entity,
                            WeaponCategory category, boolean melee, LivingIncomingDamageEvent event) {
        PerkState state = PerkState.of(player);
        long now = player.level().getGameTime();
        // The cooldown is checked before anything else, so a rejected hit never starts it.
        if (now < state.finisherNext || !entity.isAlive()) {
            return;
        }
        String kind = finisherKind(player, data, category, melee);
        if (kind == null || !finishable(player, data, entity, event.getAmount())) {
            return;
        }
        // 30 ticks is 1.5 seconds at 20 ticks per second.
        state.finisherNext = now + 30L;
        // Raises the damage past health plus absorption so the hit kills through absorption.
        // Health 4 with absorption 2 gives at least 7. Damage that is already higher is kept.
        event.setAmount(Math.max(event.getAmount(), entity.getHealth()
                + entity.getAbsorptionAmount() + 1.0F));
        ServerLevel level = player.serverLevel();
        Vec3 center = entity.getBoundingBox().getCenter();
        float heal = 0.25F;
        // "blade" takes the 0.25 default.
        switch (kind) {
            case "wire" -> heal = 0.15F;
            case "mercy" -> heal = 0.25F;
            case "sling" -> heal = 0.20F;
            default -> {
            }
        }
        player.heal(player.getMaxHealth() * heal);
        player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 20, 3, false, false, false));
        if ("wire".equals(kind)) {
            // Live Wire adds 5 deck RAM on top of the current amount.
            CyberdeckLogic.setRam(player, DeckState.get(player).ram() + 5.0F);
        }
        if ("sling".equals(kind) && player.isCrouching()) {
            // Savage Sling under crouch: hostiles within a 3-block box 6 blocks
            // ahead take 30 damage and are knocked away.
            Vec3 look = player.getLookAngle();
            // Horizontal only. inflate(3.0) turns the point into a 6x6x6 box around a spot 6
            // blocks ahead of the target's centre.
            Vec3 shove = center.add(look.x * 6.0, 0.0, look.z * 6.0);
            for (LivingEntity nearby : level.getEntitiesOfClass(LivingEntity.class,
                    new net.minecraft.world.phys.AABB(shove, shove).inflate(3.0),
                    e -> e != player && e != entity && e.isAlive() && HackEffects.hostile(e))) {
                nearby.hurt(player.damageSources().playerAttack(player), 30.0F);
                // A mob standing exactly on the shove point gives a zero vector and only the
                // upward push.
                Vec3 away = nearby.position().subtract(shove).normalize();
                nearby.push(away.x * 1.0, 0.5, away.z * 1.0);
                nearby.hurtMarked = true;
            }
            entity.push(look.x * 2.5, 0.6, look.z * 2.5);
            entity.hurtMarked = true;
            level.sendParticles(ParticleTypes.EXPLOSION, shove.x, shove.y, shove.z, 2, 0.5, 0.2, 0.5, 0.0);
        }
        // 120 ticks is a 6-second window.
        if (has(data, "flash_of_steel") && ("blade".equals(kind) || "mercy".equals(kind))) {
            state.flashOfSteelUntil = now + 120L;
        }
        if (category == WeaponCategory.BLADE && has(data, "jailbreak")
                && CyberwareData.installed(player, CyberwareData.Type.MANTIS_BLADES)) {
            state.mantisCharged = true;
        }
        level.sendParticles(ParticleTypes.SWEEP_ATTACK, center.x, center.y, center.z, 3, 0.3, 0.3, 0.3, 0.0);
        level.sendParticles(ParticleTypes.CRIT, center.x, center.y, center.z, 30, 0.4, 0.5, 0.4, 0.4);
        level.playSound(null, center.x, center.y, center.z,
                SoundEvents.PLAYER_ATTACK_CRIT, SoundSource.PLAYERS, 1.2F, 0.6F);
        level.playSound(null, center.x, center.y, center.z,
                SoundEvents.TRIDENT_HIT, SoundSource.PLAYERS, 1.0F, 0.6F);
        player.displayClientMessage(Component.translatable("message.sandevistan.finisher")
                .withStyle(ChatFormatting.DARK_RED), true);
    }

    // ----- Lunges -----

    /**
     * Blink next to a hostile target and strike it immediately, either when
     * the hit would be a finisher in range or for Flash and Thunderclap, which
     * also stores a damage bonus scaled by the distance covered.
     */
    static void lunge(ServerPlayer player, ProgressData data, PerkState state,
                      int targetId, boolean thunderclap) {
        if (!(player.level().getEntity(targetId) instanceof LivingEntity target)
                || !target.isAlive() || target == player || !HackEffects.hostile(target)) {
            return;
        }
        WeaponCategory category = WeaponCategory.held(player);
        if (!category.melee()) {
            return;
        }
        double distance = player.distanceTo(target);
        // Going the Distance doubles the finisher lunge range.
        double envelope = has(data, "going_the_distance") ? 8.0 : 4.0;
        boolean finisher = finisherKind(player, data, category, true) != null
                && finishable(player, data, target, 0.0F) && distance <= envelope;
        boolean thunder = thunderclap && has(data, "flash_and_thunderclap")
                && (category == WeaponCategory.BLADE || category.blunt()) && distance <= 8.5;
        // Line of sight is checked last, after the cheaper range and perk tests.
        if (!finisher && !thunder || !player.hasLineOfSight(target)) {
            return;
        }
        // Land 1.1 blocks short of the target on the horizontal line towards it.
        Vec3 toTarget = target.position().subtract(player.position());
        Vec3 flat = new Vec3(toTarget.x, 0.0, toTarget.z);
        // When the player is almost straight above or below, the direction is left unnormalised.
        // The landing then falls on the target's own position.
        if (flat.lengthSqr() > 1.0E-4) {
            flat = flat.normalize();
        }
        Vec3 landing = target.position().subtract(flat.scale(1.1));
        ServerLevel level = player.serverLevel();
        level.sendParticles(ParticleTypes.CLOUD, player.getX(), player.getY() + 0.2,
                player.getZ(), 8, 0.2, 0.1, 0.2, 0.05);
        player.teleportTo(landing.x, target.getY(), landing.z);
        // Cleared so the blink does not carry fall damage.
        player.fallDistance = 0.0F;
        if (thunder) {
            // Up to +50% at 8 blocks, scaling linearly with distance.
            state.thunderBonus = 0.5 * Math.min(1.0, distance / 8.0);
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.PLAYERS, 0.4F, 1.8F);
        }
        // The strike uses the player's current attack charge. The reset afterwards starts the
        // normal cooldown for the next swing.
        player.attack(target);
        player.resetAttackStrengthTicker();
        player.swing(InteractionHand.MAIN_HAND, true);
    }

    // ----- Vehicle / mount perks -----

    /**
     * Tackle tick: drives the player forward along the look direction and
     * hits each entity in front of them once per tackle.
     */
    static void tickTackle(ServerPlayer player, ProgressData data) {
        Vec3 look = player.getLookAngle();
        // Looking straight up or down gives a zero direction. The tackle then neither drives the
        // player nor shifts the hit box.
        Vec3 dir = new Vec3(look.x, 0.0, look.z).normalize();
        player.setDeltaMovement(dir.x * 0.75, player.getDeltaMovement().y, dir.z * 0.75);
        player.hurtMarked = true;
        // Keyed by player. An entity id in this set is never hit again by that player's tackle
        // while the set lives.
        Set<Integer> tackled = TACKLED.computeIfAbsent(player.getUUID(), id -> new HashSet<>());
        net.minecraft.world.phys.AABB box = player.getBoundingBox().move(dir.scale(0.8)).inflate(0.6, 0.2, 0.6);
        for (LivingEntity nearby : player.level().getEntitiesOfClass(LivingEntity.class, box,
                e -> e != player && e.isAlive() && !tackled.contains(e.getId()))) {
            tackled.add(nearby.getId());
            // Clearing invulnerability lets the hit land even on a target that was damaged moments
            // ago.
            nearby.invulnerableTime = 0;
            nearby.hurt(player.damageSources().playerAttack(player), 12.0F);
            nearby.push(dir.x * 1.3, 0.4, dir.z * 1.3);
            nearby.hurtMarked = true;
            nearby.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 3), player);
            player.level().playSound(null, nearby.getX(), nearby.getY(), nearby.getZ(),
                    SoundEvents.PLAYER_ATTACK_KNOCKBACK, SoundSource.PLAYERS, 1.0F, 0.7F);
        }
    }

    /** Entity ids recently rammed by a car, with the game time of the hit. */
    private static final java.util.Map<Integer, Long> RAMMED = new java.util.HashMap<>();

    /**
     * Stuntjock launch on dismount and ramming while driving the police car.
     * Ramming: above 0.3 blocks per tick, damage is speed x 40 (x1.5 under
     * Fury Road, which also halves the car's own damage); each target is hit
     * at most once per 10 ticks.
     */
    static void tickVehicle(ServerPlayer player, ProgressData data, PerkState state) {
        long now = player.level().getGameTime();
        boolean onCar = player.isPassenger();
        // Compares last tick's state before it is overwritten just below. isPassenger covers
        // leaving any vehicle, not only the car.
        if (state.wasPassenger && !onCar && has(data, "stuntjock")) {
            // Just dismounted: launch the player upwards and forwards.
            player.setDeltaMovement(player.getDeltaMovement().x * 1.5, 0.75,
                    player.getDeltaMovement().z * 1.5);
            player.hurtMarked = true;
            // 80 ticks is 4 seconds.
            state.stuntUntil = now + 80L;
        }
        state.wasPassenger = onCar;
        if (!(player.getVehicle() instanceof PoliceCarEntity car)
                || car.getControllingPassenger() != player) {
            // Resetting here means the first tick of a new drive has no previous position, so
            // speed stays 0 until the second tick.
            state.carLast = null;
            state.carSpeed = 0.0;
            return;
        }
        Vec3 pos = car.position();
        if (state.carLast != null) {
            state.carSpeed = pos.subtract(state.carLast).horizontalDistance();
        }
        state.carLast = pos;
        // Speed is horizontal blocks per tick. For example, 0.5 deals 20 damage, or 30 under Fury
        // Road. The car takes 5, or 3.75 under Fury Road (30 x 0.25 x 0.5).
        if (state.carSpeed > 0.3) {
            boolean furyRoad = has(data, "fury_road");
            for (LivingEntity target : player.level().getEntitiesOfClass(LivingEntity.class,
                    car.getBoundingBox().inflate(0.4), e -> e.isAlive()
                            && !car.hasPassenger(e) && e != player)) {
                // Keyed by entity id and shared by every driver, so one car's hit also holds off
                // another car's hit on the same target.
                Long last = RAMMED.get(target.getId());
                if (last != null && now - last < RAM_COOLDOWN) {
                    continue;
                }
                RAMMED.put(target.getId(), now);
                float damage = (float) (state.carSpeed * 40.0 * (furyRoad ? 1.5 : 1.0));
                // Clears invulnerability so consecutive rams, 10 ticks apart, are not swallowed.
                target.invulnerableTime = 0;
                target.hurt(player.damageSources().playerAttack(player), damage);
                // Pushed away from the car's position.
                Vec3 away = target.position().subtract(pos).normalize();
                target.push(away.x * 1.2, 0.5, away.z * 1.2);
                target.hurtMarked = true;
                car.hurt(player.damageSources().generic(), damage * 0.25F * (furyRoad ? 0.5F : 1.0F));
            }
        }
        // Cap: purge the memo now and then so it can't grow without bound.
        if (RAMMED.size() > 256) {
            // Clearing also drops every pending cooldown, so a target may be rammed again right
            // away.
            RAMMED.clear();
        }
    }

    // ----- Modes -----

    /** Focus mode on/off while holding a gun. */
    static void toggleFocus(ServerPlayer player, ProgressData data, PerkState state) {
        long now = player.level().getGameTime();
        // An active focus turns off on any toggle, whatever is held.
        if (state.focusActive) {
            endFocus(player, state);
            return;
        }
        // Needs Focus level 2 or higher, the 4-second cooldown elapsed, a gun in hand and at least
        // 10 stamina.
        if (data.perkLevel("focus") < 2 || now < state.focusNext
                || !WeaponCategory.held(player).gun() || state.stamina < 10.0F) {
            return;
        }
        state.focusActive = true;
        // 6 seconds.
        state.focusUntil = now + 120L;
        state.noSweatStacks = 0;
        // Time is slowed only if no slowdown is already running. focusSlow records that this mode
        // started it, so endFocus ends only its own slowdown.
        if (has(data, "deep_breath") && !NewTimeCore.active(player)) {
            // Deep Breath slows time for the focus window.
            NewTimeCore.beginMillis(player, 6000L, 0.75);
            state.focusSlow = true;
        }
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 0.5F, 2.0F);
    }

    static void endFocus(ServerPlayer player, PerkState state) {
        state.focusActive = false;
        state.focusNext = player.level().getGameTime() + 80L; // 4s cooldown
        state.noSweatStacks = 0;
        if (state.focusSlow) {
            state.focusSlow = false;
            NewTimeCore.end(player);
        }
    }

    static void tickModes(ServerPlayer player, ProgressData data, PerkState state) {
        long now = player.level().getGameTime();
        if (state.focusActive) {
            boolean gunHeld = WeaponCategory.held(player).gun();
            // Ends on timeout, when stamina drops to 0.5 or below, or when the gun is put away.
            if (now >= state.focusUntil || state.stamina <= 0.5F || !gunHeld) {
                endFocus(player, state);
            } else if (state.focusSlow && now % 20L == 0L) {
                // Refresh the slowdown once a second for the rest of the focus window.
                NewTimeCore.extend(player, 1100L, Math.max(50L, (state.focusUntil - now) * 50L));
            }
        }
        // Runs every tick whether focus is active or not.
        HackPerks.tickOverclock(player, data, state);
    }

}
