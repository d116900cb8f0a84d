package jp.valrotix.sandevistan.progress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import jp.valrotix.sandevistan.MedicalSystem;
import jp.valrotix.sandevistan.gear.GrenadeType;
import jp.valrotix.sandevistan.gear.ThrownGrenade;
import jp.valrotix.sandevistan.throwing.KnifeRegistry;
import jp.valrotix.sandevistan.throwing.ThrownKnifeEntity;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Perk-driven gear resources: grenade charges, launcher charges, the electric shock on hit, shooting grenades
 * mid-air, thrown knife recall, and medical heal / recharge modifiers.
 */
public final class PerkGear {

    // ---- charge caps / rates ----

    public static final int GRENADE_RECHARGE = 600; // base grenade recharge: 30s
    /**
     * Launcher recharge in ticks, so at 20 ticks per second one charge takes 12s at the base rate.
     */
    public static final int LAUNCHER_RECHARGE = 240;

    /**
     * Any level above zero counts as owning the perk.
     */
    static boolean has(ServerPlayer player, String perk) {
        return ProgressAttachments.get(player).perkLevel(perk) > 0;
    }

    static int lv(ServerPlayer player, String perk) {
        return ProgressAttachments.get(player).perkLevel(perk);
    }

    /** Max grenade charges: base 2 + Demolitions Surplus's extra. */
    public static int grenadeMax(ServerPlayer player) {
        return 2 + (has(player, "demolitions_surplus") ? 1 : 0);
    }

    /** Fractional grenade charge (may be under 1 near an empty mag). */
    public static float grenadeCharges(ServerPlayer player) {
        PerkState s = PerkState.of(player);
        // A negative value means the charge was never set, so the first read fills it to the
        // current max.
        if (s.grenadeCharges < 0) s.grenadeCharges = grenadeMax(player); // first read starts full
        return s.grenadeCharges;
    }

    /** Grenade recharge multiplier (Health Freak, Pyromania, Coming In Hot empty bonus, Demolitions Surplus). */
    static double grenadeRate(ServerPlayer player) {
        double m = 1.0;
        // Bonuses add up rather than multiply. With all four active the rate is 1 + 0.08 + 0.08 +
        // 0.5 + 2.5 = 4.16.
        if (lv(player, "health_freak") >= 1) m += 0.08;
        if (lv(player, "pyromania") >= 1) m += 0.08;
        // This reads charges through grenadeCharges, so an unset value is filled to max before the
        // comparison.
        if (has(player, "coming_in_hot") && grenadeCharges(player) < 1f) m += 0.5;
        if (has(player, "demolitions_surplus") && !PerkEffects.inCombat(player)) m += 2.5;
        return m;
    }

    /** Cost of one thrown grenade (0.5 for utility grenades with Flash Sale). */
    public static float grenadeCost(ServerPlayer player, GrenadeType type) {
        return (type.utility() && has(player, "flash_sale")) ? 0.5f : 1f;
    }

    /** Adds grenade charge, capped at the max. */
    public static void addGrenadeCharge(ServerPlayer player, float amount) {
        PerkState s = PerkState.of(player);
        // Reads through grenadeCharges so an unset (negative) value is filled to max before the
        // amount is added.
        s.grenadeCharges = Math.min(grenadeMax(player), grenadeCharges(player) + amount);
    }

    public static boolean consumeGrenade(ServerPlayer player, GrenadeType type) {
        float cost = grenadeCost(player, type);
        // Creative players always succeed and are never charged.
        if (player.getAbilities().instabuild) return true;
        // The 1e-4 slack lets a charge a float rounding step below the cost still pay for it.
        if (grenadeCharges(player) + 1e-4f < cost) {
            player.displayClientMessage(Component.translatable("message.sandevistan.grenade.no_charge")
                    .withStyle(ChatFormatting.RED), true);
            return false;
        }
        PerkState.of(player).grenadeCharges = Math.max(0f, grenadeCharges(player) - cost);
        // Resends the state so the client display matches the reduced charge.
        PerkEffects.pushState(player);
        return true;
    }

    // ---- launcher (Doomlauncher / Pyromania / Launch Capacity Override) ----

    public static int launcherMax(ServerPlayer player) {
        // Gives 2 to 4 charges depending on owned perks.
        int max = 2;
        if (has(player, "doomlauncher")) max++;
        if (has(player, "launch_capacity_override")) max++;
        return max;
    }

    public static float launcherCharges(ServerPlayer player) {
        PerkState s = PerkState.of(player);
        if (s.launcherCharges < 0) s.launcherCharges = launcherMax(player);
        return s.launcherCharges;
    }

    public static void addLauncherCharge(ServerPlayer player, float amount) {
        PerkState s = PerkState.of(player);
        s.launcherCharges = Math.min(launcherMax(player), launcherCharges(player) + amount);
    }

    public static boolean consumeLauncher(ServerPlayer player) {
        if (player.getAbilities().instabuild) return true;
        // Launcher shots always cost exactly one whole charge, with no rounding slack.
        if (launcherCharges(player) < 1f) {
            player.displayClientMessage(Component.translatable("message.sandevistan.launcher.no_charge")
                    .withStyle(ChatFormatting.RED), true);
            return false;
        }
        PerkState.of(player).launcherCharges -= 1f;
        PerkEffects.pushState(player);
        return true;
    }

    /** Per-tick recharge of grenade and launcher charges. */
    static void tickCharges(ServerPlayer player) {
        PerkState s = PerkState.of(player);
        int gMax = grenadeMax(player);
        // Each tick adds rate/600. At rate 1.0 that is one charge per 600 ticks; at 1.16 it is
        // about 517 ticks.
        if (grenadeCharges(player) < gMax) {
            s.grenadeCharges = Math.min(gMax, s.grenadeCharges
                    + (float) (grenadeRate(player) / GRENADE_RECHARGE));
        } else if (s.grenadeCharges > gMax) {
            s.grenadeCharges = gMax;
        }
        int lMax = launcherMax(player);
        if (launcherCharges(player) < lMax) {
            // Only Pyromania speeds the launcher: 1.08/240 per tick, about 222 ticks per charge.
            double rate = 1.0 + (lv(player, "pyromania") >= 1 ? 0.08 : 0);
            s.launcherCharges = Math.min(lMax, s.launcherCharges + (float) (rate / LAUNCHER_RECHARGE));
        } else if (s.launcherCharges > lMax) {
            s.launcherCharges = lMax;
        }
    }

    // ---- medical multipliers (Field Medic / First Aid / Transfusion) ----

    /** Extra medical charge granted by Health Freak level 2. */
    public static int extraMedicalCharges(ServerPlayer player) {
        return lv(player, "health_freak") >= 2 ? 1 : 0;
    }

    /** Medical recharge multiplier: Health Freak, and First Aid while one charge short of the max. */
    public static double medicalRechargeRate(ServerPlayer player, int chargesBefore) {
        double m = 1.0;
        if (lv(player, "health_freak") >= 1) m += 0.08;
        // First Aid applies only when the charges are exactly one short of the max.
        if (has(player, "first_aid") && chargesBefore == MedicalSystem.maxCharges(player) - 1) m += 0.15;
        return m;
    }

    /** Called right after a medical patch fires: records whether that was the last charge. */
    public static void onMedicalUsed(ServerPlayer player, int chargesLeft) {
        PerkState s = PerkState.of(player);
        // The heal bonus below reads this timestamp to tell whether a patch just fired.
        s.medicalUsedAt = player.level().getGameTime();
        s.medicalLast = chargesLeft <= 0;
    }

    /** Extra heal fraction right after a medical patch fires (Field Medic / Transfusion). */
    static double medicalHealBonus(ServerPlayer player) {
        PerkState s = PerkState.of(player);
        // The bonus applies only on the tick the patch fired or the tick after it.
        if (player.level().getGameTime() - s.medicalUsedAt > 1L) return 0;
        double bonus = 0;
        // The two bonuses stack, so a last-charge patch in combat with both perks adds 0.45.
        if (s.medicalLast && has(player, "transfusion")) bonus += 0.30;
        if (has(player, "field_medic") && PerkEffects.inCombat(player)) bonus += 0.15;
        return bonus;
    }

    // ---- stun / shock ----

    /** Electric shock on hit: a chance to apply a short slow + weakness with spark particles. */
    public static void electricShock(ServerPlayer player, LivingEntity target, float chance) {
        // nextFloat is in [0,1), so a chance of 0 never fires and 1 or more always does. Dead
        // targets are skipped.
        if (player.getRandom().nextFloat() >= chance || !target.isAlive()) return;
        // 50 ticks is 2.5s. Amplifier 2 is Slowness III, and Weakness is level I.
        target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 50, 2), player);
        target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 50, 0), player);
        if (player.level() instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.ELECTRIC_SPARK, target.getX(),
                    target.getY() + target.getBbHeight() * 0.6, target.getZ(), 14, 0.3, 0.4, 0.3, 0.25);
        }
    }

    /**
     * Recall only happens within 16 blocks; the check below compares squared distances (256).
     */
    public static final double KNIFE_RECALL_RANGE = 16.0;
    public static final int KNIFE_RECALL = 120; // 6s to boomerang back to the thrower

    // ---- thrown knives: boomerang return (+ Scorpion Sting / Juggler timing) ----

    private static final List<Knife> KNIVES = new java.util.ArrayList<>();
    private static final class Knife {
        final UUID owner;
        final ThrownKnifeEntity knife;
        /**
         * Absolute game time when the knife becomes due. 0 makes it due on the next tick.
         */
        long at;
        Knife(UUID owner, ThrownKnifeEntity knife, long at) { this.owner = owner; this.knife = knife; this.at = at; }
    }

    /** Detonates airborne grenades along the given ray; returns whether any was hit. */
    public static boolean shootGrenades(ServerPlayer player, Vec3 eye, Vec3 dir, double reach) {
        if (!(player.level() instanceof ServerLevel level)) return false;
        // Pull during focus widens the hit box and strengthens the blast
        boolean pull = PerkState.of(player).focusActive && has(player, "pull");
        // The radius inflates each grenade's box for the ray test. Pull makes grenades easier to
        // hit.
        double radius = pull ? 0.9 : 0.25;
        Vec3 end = eye.add(dir.scale(reach));
        // Broad-phase search around the whole ray segment. The precise hit is the clip test below.
        AABB box = new AABB(eye, end).inflate(1.0);
        boolean any = false;
        for (ThrownGrenade grenade : level.getEntitiesOfClass(ThrownGrenade.class, box,
                g -> !g.onGround())) {
            if (grenade.getBoundingBox().inflate(radius).clip(eye, end).isPresent()) {
                // Every grenade crossed by the ray detonates, not only the nearest. Pull raises
                // the blast strength to 1.5.
                grenade.detonate(pull ? 1.5f : 1f, player);
                any = true;
            }
        }
        return any;
    }

    /**
     * The reductions multiply: one perk gives 102 ticks, both give 120 × 0.85 × 0.85 = 86.7,
     * truncated to 86.
     */
    static int recallTicks(ServerPlayer player) {
        double t = KNIFE_RECALL;
        if (lv(player, "scorpion_sting") >= 1) t *= 0.85;
        if (lv(player, "juggler") >= 1) t *= 0.85;
        return (int) t;
    }

    static void onKnifeThrown(ServerPlayer player, ThrownKnifeEntity knife) {
        // Stores the absolute due time, not a countdown.
        KNIVES.add(new Knife(player.getUUID(), knife, player.level().getGameTime() + recallTicks(player)));
    }

    /** Makes all of the player's thrown knives due for recall now. */
    static void recallAll(ServerPlayer player) {
        for (Knife k : KNIVES) if (k.owner.equals(player.getUUID())) k.at = 0;
    }

    /** Per-server-tick knife recall: returns due knives in range to their thrower. */
    static void tickKnives(MinecraftServer server) {
        Iterator<Knife> it = KNIVES.iterator();
        while (it.hasNext()) {
            Knife k = it.next();
            ServerPlayer owner = server.getPlayerList().getPlayer(k.owner);
            // If the owner is offline, the entry is dropped and the knife entity is left where it
            // is.
            if (owner == null) { it.remove(); continue; }
            // A knife removed some other way still counts as returned for the owner's perks.
            if (k.knife.isRemoved()) { PerkEffects.onKnifeReturned(owner); it.remove(); continue; }
            long now = owner.level().getGameTime();
            // A knife that is not due yet, in another dimension or out of range stays listed and
            // is retried every tick.
            if (now < k.at || owner.level() != k.knife.level()
                    || k.knife.distanceToSqr(owner) > KNIFE_RECALL_RANGE * KNIFE_RECALL_RANGE) continue;
            // An empty knife stack comes back as a fresh Stinger; otherwise one copy of the thrown
            // stack returns.
            ItemStack back = k.knife.knife().isEmpty()
                    ? new ItemStack(KnifeRegistry.STINGER)
                    : k.knife.knife().copyWithCount(1);
            // The entity is discarded before the item is handed over, so only one of the two
            // exists.
            k.knife.discard();
            // Creative players get no item back. A full inventory drops the knife at the player
            // instead.
            if (!owner.getAbilities().instabuild && !owner.getInventory().add(back)) {
                owner.drop(back, false);
            }
            owner.level().playSound(null, owner.getX(), owner.getY() + 1, owner.getZ(),
                    SoundEvents.TRIDENT_RETURN, SoundSource.PLAYERS, 0.6f, 1.4f);
            PerkEffects.onKnifeReturned(owner);
            it.remove();
        }
    }

    /**
     * Drops all of a player's pending recalls in one call.
     */
    static void removePlayer(UUID uuid) {
        KNIVES.removeIf(k -> k.owner.equals(uuid));
    }

    private PerkGear() {}
    static final Map<UUID, Long> UNUSED = new HashMap<>();

}
