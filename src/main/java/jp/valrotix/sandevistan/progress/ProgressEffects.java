/*
 * Turns a player's progression snapshot into gameplay effects. apply reads the server attachment
 * and sets four permanent attribute modifiers under fixed ids. It runs on login (followed by a
 * client sync), respawn and dimension change. The damage, visibility and heal handlers recompute
 * situational bonuses on each event from attributes, skill ranks and PerkEffects. The static bonus
 * helpers are shared by apply, the handlers and callers such as the capacity lookup, and data
 * chooses between the client mirror and the server attachment depending on the side.
 */
package jp.valrotix.sandevistan.progress;

import jp.valrotix.nf.bus.api.EventPriority;
import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.entity.living.LivingEvent;
import jp.valrotix.nf.neoforge.event.entity.living.LivingHealEvent;
import jp.valrotix.nf.neoforge.event.entity.living.LivingIncomingDamageEvent;
import jp.valrotix.nf.neoforge.event.entity.player.PlayerEvent;
import jp.valrotix.sandevistan.client.ProgressClient;
import jp.valrotix.sandevistan.config.SandeConfig;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

/**
 * Progression gameplay effects. Permanent bonuses are AttributeModifier-backed on the real
 * attribute; situational ones (crits, mitigation, stealth, healing) are applied in the
 * event handlers.
 */
@EventBusSubscriber(modid = "sandevistan")
public final class ProgressEffects {
    private ProgressEffects() {
    }

    /**
     * Fixed modifier ids let set find and replace this class's own modifier on each call.
     */
    private static final ResourceLocation HEALTH_ID = id("progress_health");
    private static final ResourceLocation SPEED_ID = id("progress_speed");
    private static final ResourceLocation ARMOR_ID = id("progress_armor");
    private static final ResourceLocation SNEAK_ID = id("progress_sneak");

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("sandevistan", path);
    }

    /**
     * Points above the starting value, so an attribute of 7 gives 4 and a value at or below 3
     * gives 0.
     */
    static int above(ProgressData data, int attribute) {
        return Math.max(0, data.attribute(attribute) - ProgressData.ATTRIBUTE_START);
    }

    /** The authoritative snapshot: server attachment, or the client's synced mirror. */
    public static ProgressData data(Player player) {
        return player.level().isClientSide
                ? ProgressClient.current()
                : ProgressAttachments.get(player);
    }

    public static double maxHealthBonus(ProgressData data) {
        // Index 0 feeds health, 1 speed and crit chance, 2 armor and capacity, 3 crit damage and
        // stealth, and 4 program slots.
        double v = SandeConfig.d(SandeConfig.BODY_HEALTH) * above(data, 0);
        if (SkillDefs.has(data, SkillDefs.SOLO, 10)) v += 2.0;
        if (SkillDefs.has(data, SkillDefs.SOLO, 30)) v += 3.0;
        return v + PerkEffects.maxHealth(data);
    }

    public static double speedBonus(ProgressData data) {
        double v = SandeConfig.d(SandeConfig.REFLEX_SPEED) * above(data, 1);
        if (SkillDefs.has(data, SkillDefs.SHINOBI, 5)) {
            v += 0.05;
        }
        return v + PerkEffects.speed(data);
    }

    public static double armorBonus(ProgressData data) {
        double v = SandeConfig.d(SandeConfig.TECH_ARMOR) * above(data, 2);
        if (SkillDefs.has(data, SkillDefs.ENGINEER, 5)) v += 1.0;
        if (SkillDefs.has(data, SkillDefs.ENGINEER, 25)) v += 2.5;
        return v + PerkEffects.armor(data);
    }

    public static double sneakBonus(ProgressData data) {
        double v = SkillDefs.has(data, SkillDefs.HEADHUNTER, 50) ? 0.3 : 0.0;
        return v + PerkEffects.sneakSpeed(data);
    }

    public static double critChance(ProgressData data) {
        return SandeConfig.d(SandeConfig.REFLEX_CRIT_CHANCE) * above(data, 1)
                + PerkEffects.critChance(data);
    }

    public static double critDamage(ProgressData data) {
        // 1.5 is the baseline crit multiplier, before the configured per-point Cool bonus and
        // perks are added.
        return 1.5 + SandeConfig.d(SandeConfig.COOL_CRIT_DAMAGE) * above(data, 3)
                + PerkEffects.critDamage(data);
    }

    public static double stealth(ProgressData data) {
        double v = SandeConfig.d(SandeConfig.COOL_STEALTH) * above(data, 3);
        if (SkillDefs.has(data, SkillDefs.HEADHUNTER, 5)) v += 0.1;
        if (SkillDefs.has(data, SkillDefs.HEADHUNTER, 25)) v += 0.10;
        // Attribute and skill stealth is capped at 0.7. Perk stealth is added on top later, in
        // visibility.
        return Math.min(0.7, v);
    }

    public static int capacityBonus(ProgressData data) {
        int v = SandeConfig.i(SandeConfig.TECH_CAPACITY) * above(data, 2);
        if (SkillDefs.has(data, SkillDefs.ENGINEER, 10)) v += 5;
        if (SkillDefs.has(data, SkillDefs.ENGINEER, 30)) v += 10;
        return v + PerkEffects.capacity(data);
    }

    /** Shield-cap attribute bonus, safe on a half-initialized client (0 if data unavailable). */
    public static int capacityBonus(Player player) {
        // Any RuntimeException from reading the data, such as an unavailable client mirror, gives
        // a bonus of 0.
        try {
            return capacityBonus(data(player));
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /**
     * Max program slots: a 4-slot baseline, plus INT above the start, two Interface skill
     * ranks and the queue perks.
     */
    public static int maxRam(ProgressData data) {
        // The attribute share is rounded. With INT_RAM 0.5 and INT 8, 5 × 0.5 = 2.5 rounds to 3,
        // for 7 slots before skills and perks.
        int v = 4 + (int) Math.round(SandeConfig.d(SandeConfig.INT_RAM) * above(data, 4));
        if (SkillDefs.has(data, SkillDefs.NETRUNNER, 10)) v++;
        if (SkillDefs.has(data, SkillDefs.NETRUNNER, 30)) v++;
        if (data.perkLevel("hack_queue") >= 1) v++;
        if (data.perkLevel("queue_acceleration") >= 1) v++;
        return v;
    }

    public static void apply(ServerPlayer player) {
        ProgressData data = ProgressAttachments.get(player);
        set(player, Attributes.MAX_HEALTH, HEALTH_ID, maxHealthBonus(data), AttributeModifier.Operation.ADD_VALUE);
        set(player, Attributes.MOVEMENT_SPEED, SPEED_ID, speedBonus(data), AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        set(player, Attributes.ARMOR, ARMOR_ID, armorBonus(data), AttributeModifier.Operation.ADD_VALUE);
        set(player, Attributes.SNEAKING_SPEED, SNEAK_ID, sneakBonus(data), AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        // A lowered max health would otherwise leave current health above it.
        if (player.getHealth() > player.getMaxHealth()) {
            player.setHealth(player.getMaxHealth());
        }
    }

    /**
     * Does nothing if the player lacks the attribute.
     */
    private static void set(ServerPlayer player, Holder<Attribute> attribute,
                            ResourceLocation id, double amount, AttributeModifier.Operation op) {
        AttributeInstance instance = player.getAttribute(attribute);
        if (instance == null) return;
        AttributeModifier existing = instance.getModifier(id);
        // Only touch the instance when the bonus actually changes.
        if (existing != null && existing.amount() == amount && existing.operation() == op) return;
        // The old modifier is removed first so the new amount replaces it. A zero bonus leaves no
        // modifier at all.
        instance.removeModifier(id);
        if (amount != 0.0) {
            instance.addPermanentModifier(new AttributeModifier(id, amount, op));
        }
    }

    @SubscribeEvent
    public static void loggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            apply(player);
            // Sends the snapshot so the client mirror used by data matches the server.
            ProgressNetwork.sync(player);
        }
    }

    @SubscribeEvent
    public static void respawned(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            apply(player);
            // A respawn starts at full health under the newly applied max health.
            player.setHealth(player.getMaxHealth());
        }
    }

    @SubscribeEvent
    public static void changedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) apply(player);
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void outgoing(LivingIncomingDamageEvent event) {
        if (!(event.getSource().getEntity() instanceof ServerPlayer player) || event.getEntity() == player) {
            return;
        }
        LivingEntity target = event.getEntity();
        ProgressData data = ProgressAttachments.get(player);
        WeaponCategory category = WeaponCategory.of(player, event.getSource());
        // Counts as melee only when the player struck directly, not through a projectile, and the
        // weapon category is melee.
        boolean melee = event.getSource().getDirectEntity() == player && category.melee();
        float base = event.getAmount();
        double mult = 1.0;
        // Weapon-category damage skills add to the multiplier.
        if (SkillDefs.has(data, SkillDefs.SOLO, 20)
                && (category == WeaponCategory.UNARMED || category == WeaponCategory.GORILLA)) mult += 0.2;
        if (SkillDefs.has(data, SkillDefs.SOLO, 45) && melee) mult += 0.25;
        if (SkillDefs.has(data, SkillDefs.ENGINEER, 20) && category == WeaponCategory.EXPLOSIVE) mult += 0.1;
        boolean headshot = ProgressXp.recentHeadshot(player, target);
        // Headshot damage bonuses from skill ranks.
        if (headshot) {
            if (SkillDefs.has(data, SkillDefs.HEADHUNTER, 10)) mult += 0.1;
            if (SkillDefs.has(data, SkillDefs.HEADHUNTER, 30)) mult += 0.15;
        }
        mult += PerkEffects.damageBonus(player, data, category, target, event.getSource(), headshot);
        // Bonuses stack additively into one multiplier. The flat +2.5 comes after it, so it is not
        // multiplied but is scaled by a crit. Example: 10 × 1.45 = 14.5, plus 2.5 = 17, and a 1.5
        // crit gives 25.5.
        float out = base * (float) mult;
        if (SkillDefs.has(data, SkillDefs.SHINOBI, 45) && melee) {
            out += 2.5f;
        }
        double crit = critChance(data)
                + PerkEffects.situationalCrit(player, data, category, target, headshot);
        // A squared distance under 25 means the target is within 5 blocks.
        if (SkillDefs.has(data, SkillDefs.SOLO, 40) && player.distanceToSqr(target) < 25.0) {
            crit += 0.10;
        }
        // Extra crit chance while Sandevistan is active.
        if (SkillDefs.has(data, SkillDefs.SHINOBI, 60)
                && ProgressXp.sandevistanActive(player)) crit += 0.40;
        // A total crit chance of 1.0 or more always crits. The crit particles and sound play only
        // on a server level.
        if (crit > 0.0 && player.getRandom().nextDouble() < crit) {
            out *= (float) (critDamage(data)
                    + PerkEffects.critDamageBonus(player));
            if (player.level() instanceof ServerLevel level) {
                level.sendParticles(ParticleTypes.CRIT, target.getX(), target.getY() + target.getBbHeight() * 0.7,
                        target.getZ(), 10, 0.3, 0.3, 0.3, 0.2);
                level.playSound(null, target.getX(), target.getY(), target.getZ(),
                        SoundEvents.PLAYER_ATTACK_CRIT, SoundSource.PLAYERS, 0.7f, 1.2f);
            }
        }
        event.setAmount(out);
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void incoming(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        ProgressData data = ProgressAttachments.get(player);
        // Only damaged players are handled, and the same event can also pass through outgoing when
        // a player hits a player.
        double chance = PerkEffects.mitigationChance(player, data);
        // Fast movement adds mitigation chance (capped).
        if (SkillDefs.has(data, SkillDefs.SHINOBI, 40)) {
            // Horizontal speed × 0.6, capped at 0.2, so a speed of 0.25 adds 0.15.
            chance += Math.min(0.2, player.getDeltaMovement().horizontalDistance() * 0.6);
        }
        // Perk damage reduction applies on every hit, before the mitigation roll.
        float amount = PerkEffects.incomingDamage(
                player, data, event.getSource(), event.getAmount());
        // The roll succeeds at most 95% of the time, and reduction strength is capped at 90%.
        // Example: a strength of 0.5 halves the damage.
        if (chance > 0.0 && player.getRandom().nextDouble() < Math.min(0.95, chance)) {
            amount *= (float) (1.0 - Math.min(0.9,
                    SandeConfig.d(SandeConfig.MITIGATION_STRENGTH)
                            + PerkEffects.mitigationStrength(player, data)));
            if (player.level() instanceof ServerLevel level) {
                level.sendParticles(ParticleTypes.ENCHANTED_HIT, player.getX(), player.getY() + 1.0, player.getZ(), 6, 0.3, 0.4, 0.3, 0.05);
            }
        }
        event.setAmount(amount);
    }

    @SubscribeEvent
    public static void visibility(LivingEvent.LivingVisibilityEvent event) {
        // Only visibility checks with a known observer are changed.
        if (!(event.getEntity() instanceof ServerPlayer player) || event.getLookingEntity() == null) return;
        double s = stealth(ProgressAttachments.get(player))
                + PerkEffects.stealth(player, ProgressAttachments.get(player));
        if (s > 0.0) {
            // The visibility multiplier never drops below 0.3, even when perk stealth pushes the
            // total past the attribute cap. Example: s = 0.5 gives 0.5 visibility.
            event.modifyVisibility(Math.max(0.3, 1.0 - s));
        }
    }

    @SubscribeEvent
    public static void heal(LivingHealEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        ProgressData data = ProgressAttachments.get(player);
        // Healing bonuses add together. The amount is only rewritten when some bonus applies.
        double mult = 1.0 + PerkEffects.healingBonus(player, data);
        if (SkillDefs.has(data, SkillDefs.ENGINEER, 45)) mult += 0.15;
        if (mult != 1.0) {
            event.setAmount((float) (event.getAmount() * mult));
        }
    }
}
