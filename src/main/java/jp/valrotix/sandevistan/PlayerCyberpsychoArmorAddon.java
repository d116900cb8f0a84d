/*
 * Sets fixed combat stats for AdamSmasherEntity, MaxTacEntity and non-player CyberpsychoEntity
 * instances as they join a server level. On each server player tick it keeps the player's armor,
 * attack damage and max health modifiers in line with installed cyberware. Adam's last-combat game
 * time is stamped on join and whenever he deals or takes damage, and the heal handler reads it to
 * block healing for a while. Incoming damage passes two handlers on the same event: markAdamCombat
 * at highest priority triples hits from Adam, then applyOvercapDefense at lowest priority rescales
 * them by cyberware and armor.
 */
package jp.valrotix.sandevistan;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import jp.valrotix.nf.bus.api.EventPriority;
import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.entity.EntityJoinLevelEvent;
import jp.valrotix.nf.neoforge.event.entity.EntityLeaveLevelEvent;
import jp.valrotix.nf.neoforge.event.entity.living.LivingDamageEvent;
import jp.valrotix.nf.neoforge.event.entity.living.LivingHealEvent;
import jp.valrotix.nf.neoforge.event.tick.PlayerTickEvent;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.Projectile;

/**
 * Subscribes on the mod's event bus. Both maps are keyed by entity UUID, and an entry is dropped
 * when its entity is removed for good.
 */
@EventBusSubscriber(modid = "sandevistan")
public final class PlayerCyberpsychoArmorAddon {
    /**
     * Game time of each Adam's latest combat; an Adam without an entry counts as last fighting at
     * tick 0.
     */
    private static final Map<UUID, Long> ADAM_LAST_COMBAT_TICK = new HashMap<>();
    /**
     * 200 ticks is ten seconds at the normal 20 ticks per second.
     */
    private static final long ADAM_REGEN_DELAY_TICKS = 200L;
    /**
     * Fixed modifier ids let the tick handler find, compare and replace its own modifier, so a
     * player carries at most one gorilla bonus and one epimorphic bonus.
     */
    private static final ResourceLocation GORILLA_ATTACK_ID = ResourceLocation.fromNamespaceAndPath("sandevistan", "gorilla_arms_attack");
    private static final ResourceLocation EPIMORPHIC_MAX_HEALTH_ID = ResourceLocation.fromNamespaceAndPath("sandevistan", "epimorphic_skeleton_max_health");
    /**
     * The rolled armor of each non-player cyberpsycho, kept so that an entity which joins again
     * gets the same value instead of a new roll.
     */
    private static final Map<UUID, Double> RANDOM_CYBERPSYCHO_ARMOR = new HashMap<>();

    private PlayerCyberpsychoArmorAddon() {
    }

    /**
     * Lowest priority lets these base values be written after join handlers of higher priority
     * have run.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void configureEliteStats(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide()) return;
        if (event.getEntity() instanceof AdamSmasherEntity adam) {
            // Joining counts as combat, so Adam cannot heal during his first 200 ticks in the
            // level.
            ADAM_LAST_COMBAT_TICK.put(adam.getUUID(), adam.level().getGameTime());
            AttributeInstance health = adam.getAttribute(Attributes.MAX_HEALTH);
            if (health != null) health.setBaseValue(100.0D);
            AttributeInstance armor = adam.getAttribute(Attributes.ARMOR);
            if (armor != null) armor.setBaseValue(300.0D);
            AttributeInstance damage = adam.getAttribute(Attributes.ATTACK_DAMAGE);
            if (damage != null) damage.setBaseValue(24.0D);
            // Setting max health to 100 does not lower current health, so a higher value such as
            // 150 is clamped down to 100 here.
            if (adam.getHealth() > adam.getMaxHealth()) adam.setHealth(adam.getMaxHealth());
        } else if (event.getEntity() instanceof MaxTacEntity maxTac) {
            AttributeInstance armor = maxTac.getAttribute(Attributes.ARMOR);
            if (armor != null) armor.setBaseValue(100.0D);
        } else if (event.getEntity() instanceof CyberpsychoEntity psycho && !psycho.isPlayerCyberpsycho()) {
            AttributeInstance armor = psycho.getAttribute(Attributes.ARMOR);
            if (armor != null) {
                // Each non-player cyberpsycho keeps one random armor value between 10 and 100.
                double value = RANDOM_CYBERPSYCHO_ARMOR.computeIfAbsent(psycho.getUUID(), ignored -> 10.0D + psycho.getRandom().nextInt(91));
                armor.setBaseValue(value);
            }
        }
    }

    @SubscribeEvent
    public static void forgetRemovedEntity(EntityLeaveLevelEvent event) {
        if (event.getLevel().isClientSide()) return;
        Entity.RemovalReason reason = event.getEntity().getRemovalReason();
        // Unloading to a chunk or changing dimension is not a destroy, so those entities keep
        // their combat tick and rolled armor for when they return.
        if (reason != null && reason.shouldDestroy()) {
            ADAM_LAST_COMBAT_TICK.remove(event.getEntity().getUUID());
            RANDOM_CYBERPSYCHO_ARMOR.remove(event.getEntity().getUUID());
        }
    }

    @SubscribeEvent
    public static void configurePlayerStats(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        AttributeInstance armor = player.getAttribute(Attributes.ARMOR);
        if (armor != null) {
            // For each cyberware type the armor modifier is added when installed and missing,
            // replaced when its amount differs from type.armor by more than 1e-9, removed when not
            // installed, and otherwise left alone, so an unchanged loadout causes no attribute
            // writes per tick.
            for (CyberwareData.Type type : CyberwareData.TYPES) {
                AttributeModifier modifier = armor.getModifier(type.modifierId());
                double desired = CyberwareData.installed(player, type) ? type.armor : 0.0D;
                if (CyberwareData.installed(player, type) && (modifier == null || Math.abs(modifier.amount() - desired) > 1.0E-9D)) {
                    if (modifier != null) armor.removeModifier(type.modifierId());
                    // Transient modifiers are not saved with the player, so after a relog this
                    // loop adds them again on the first tick.
                    armor.addTransientModifier(new AttributeModifier(type.modifierId(), desired, AttributeModifier.Operation.ADD_VALUE));
                } else if (!CyberwareData.installed(player, type) && modifier != null) {
                    armor.removeModifier(type.modifierId());
                }
            }
        }
        AttributeInstance attack = player.getAttribute(Attributes.ATTACK_DAMAGE);
        // A player with no attack damage attribute returns here, which also skips the max health
        // step below.
        if (attack == null) return;
        AttributeModifier gorilla = attack.getModifier(GORILLA_ATTACK_ID);
        // Gorilla arms add a flat 99 to attack damage, so a player's base of 1 becomes 100.
        double gorillaDamage = 99.0D;
        if (CyberwareData.installed(player, CyberwareData.Type.GORILLA_ARMS)) {
            if (gorilla == null || Math.abs(gorilla.amount() - gorillaDamage) > 1.0E-9D) {
                if (gorilla != null) attack.removeModifier(GORILLA_ATTACK_ID);
                attack.addTransientModifier(new AttributeModifier(GORILLA_ATTACK_ID, gorillaDamage, AttributeModifier.Operation.ADD_VALUE));
            }
        } else if (gorilla != null) {
            attack.removeModifier(GORILLA_ATTACK_ID);
        }
        AttributeInstance maxHealth = player.getAttribute(Attributes.MAX_HEALTH);
        if (maxHealth == null) return;
        AttributeModifier epimorphic = maxHealth.getModifier(EPIMORPHIC_MAX_HEALTH_ID);
        if (CyberwareData.installed(player, epimorphicType())) {
            double magnitude = 0.13D;
            if (epimorphic == null || Math.abs(epimorphic.amount() - magnitude) > 1.0E-9D) {
                if (epimorphic != null) maxHealth.removeModifier(EPIMORPHIC_MAX_HEALTH_ID);
                // ADD_MULTIPLIED_TOTAL multiplies the final max health by 1.13, so 20 becomes
                // 22.6.
                maxHealth.addTransientModifier(new AttributeModifier(EPIMORPHIC_MAX_HEALTH_ID, magnitude, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            }
        } else if (epimorphic != null) {
            maxHealth.removeModifier(EPIMORPHIC_MAX_HEALTH_ID);
            // Removing the bonus lowers max health but not current health, so 22.6 is clamped back
            // to 20.
            if (player.getHealth() > player.getMaxHealth()) player.setHealth(player.getMaxHealth());
        }
    }

    private static CyberwareData.Type epimorphicType() {
        // Looked up by name at run time; Enum.valueOf throws IllegalArgumentException if the type
        // has no constant of that name.
        return Enum.valueOf(CyberwareData.Type.class, "EPIMORPHIC_SKELETON");
    }

    /**
     * Highest priority puts the tripling before applyOvercapDefense, which runs at lowest priority
     * on the same event and reduces the tripled amount.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void markAdamCombat(LivingDamageEvent.Pre event) {
        // Taking damage refreshes Adam's combat time, as dealing it does below.
        if (event.getEntity() instanceof AdamSmasherEntity adam) ADAM_LAST_COMBAT_TICK.put(adam.getUUID(), adam.level().getGameTime());
        AdamSmasherEntity source = adamDamageSource(event);
        if (source != null) {
            ADAM_LAST_COMBAT_TICK.put(source.getUUID(), source.level().getGameTime());
            // An 8-point hit from Adam or his projectile becomes 24 before armor is applied.
            event.setNewDamage(event.getNewDamage() * 3.0F);
        }
    }

    private static AdamSmasherEntity adamDamageSource(LivingDamageEvent.Pre event) {
        // The causing entity is checked first, as for melee; otherwise a projectile that dealt the
        // hit counts when its owner is an Adam.
        if (event.getSource().getEntity() instanceof AdamSmasherEntity adam) {
            return adam;
        }
        if (event.getSource().getDirectEntity() instanceof Projectile projectile && projectile.getOwner() instanceof AdamSmasherEntity adam) {
            return adam;
        }
        return null;
    }

    @SubscribeEvent
    public static void preventAdamHealing(LivingHealEvent event) {
        // A heal to Adam is cancelled, whatever its source, until the regen delay has passed since
        // his last combat.
        if (event.getEntity() instanceof AdamSmasherEntity adam
                && adam.level().getGameTime() - ADAM_LAST_COMBAT_TICK.getOrDefault(adam.getUUID(), 0L) < ADAM_REGEN_DELAY_TICKS) {
            event.setCanceled(true);
        }
    }

    /**
     * Ordinary cyberpsychos report 0; a player-derived one with all five listed types reports 40 +
     * 12 + 55 + 148 + 46 = 301.
     */
    public static double totalArmor(CyberpsychoEntity entity) {
        if (!entity.isPlayerCyberpsycho()) return 0.0D;
        double total = 0.0D;
        if (entity.hasSourceCyberware(CyberwareData.Type.OPTICAL_CAMO)) total += 40.0D;
        if (entity.hasSourceCyberware(CyberwareData.Type.REINFORCED_TENDON)) total += 12.0D;
        if (entity.hasSourceCyberware(CyberwareData.Type.SUBDERMAL_ARMOR)) total += 55.0D;
        if (entity.hasSourceCyberware(CyberwareData.Type.PAIN_EDITOR)) total += 148.0D;
        if (entity.hasSourceCyberware(CyberwareData.Type.TITANIUM_BONE)) total += 46.0D;
        return total;
    }

    /**
     * Uses the same five values, taken from the player's installed cyberware, so the result also
     * lies between 0 and 301.
     */
    public static double totalArmor(ServerPlayer player) {
        double total = 0.0D;
        if (jp.valrotix.sandevistan.CyberwareData.installed(player, jp.valrotix.sandevistan.CyberwareData.Type.OPTICAL_CAMO)) {
            total += 40.0D;
        }
        if (jp.valrotix.sandevistan.CyberwareData.installed(player, jp.valrotix.sandevistan.CyberwareData.Type.REINFORCED_TENDON)) {
            total += 12.0D;
        }
        if (jp.valrotix.sandevistan.CyberwareData.installed(player, jp.valrotix.sandevistan.CyberwareData.Type.SUBDERMAL_ARMOR)) {
            total += 55.0D;
        }
        if (jp.valrotix.sandevistan.CyberwareData.installed(player, jp.valrotix.sandevistan.CyberwareData.Type.PAIN_EDITOR)) {
            total += 148.0D;
        }
        if (jp.valrotix.sandevistan.CyberwareData.installed(player, jp.valrotix.sandevistan.CyberwareData.Type.TITANIUM_BONE)) {
            total += 46.0D;
        }
        return total;
    }

    /**
     * Lowest priority makes this a late step on the event, after Adam's tripling and any handler
     * of higher priority.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void applyOvercapDefense(LivingDamageEvent.Pre event) {
        double armor;
        boolean painEditor = false;
        if (event.getEntity() instanceof CyberpsychoEntity cyber && cyber.isPlayerCyberpsycho()) {
            armor = Math.max(0.0D, cyber.getAttributeValue(Attributes.ARMOR));
            // A player-derived cyberpsycho gets no upscaling step here, only the 0.9 factor
            // further down.
            painEditor = cyber.hasSourceCyberware(jp.valrotix.sandevistan.CyberwareData.Type.PAIN_EDITOR);
        } else if (event.getEntity() instanceof ServerPlayer player) {
            // Players first get their damage scaled up by the armor of their installed cyberware.
            double sourceArmor = 0.0D;
            if (jp.valrotix.sandevistan.CyberwareData.installed(player, jp.valrotix.sandevistan.CyberwareData.Type.OPTICAL_CAMO)) sourceArmor += 40.0D;
            if (jp.valrotix.sandevistan.CyberwareData.installed(player, jp.valrotix.sandevistan.CyberwareData.Type.REINFORCED_TENDON)) sourceArmor += 12.0D;
            if (jp.valrotix.sandevistan.CyberwareData.installed(player, jp.valrotix.sandevistan.CyberwareData.Type.SUBDERMAL_ARMOR)) sourceArmor += 55.0D;
            if (jp.valrotix.sandevistan.CyberwareData.installed(player, jp.valrotix.sandevistan.CyberwareData.Type.PAIN_EDITOR)) sourceArmor += 148.0D;
            if (jp.valrotix.sandevistan.CyberwareData.installed(player, jp.valrotix.sandevistan.CyberwareData.Type.TITANIUM_BONE)) {
                // Titanium bone adds its 46 inside the factor: with subdermal armor too, (100 + 55
                // + 46) / 100 = 2.01, so a 10-point hit becomes 20.1.
                event.setNewDamage(event.getNewDamage() * (float) ((100.0D + sourceArmor + 46.0D) / 100.0D));
            } else if (sourceArmor > 0.0D) {
                event.setNewDamage(event.getNewDamage() * (float) ((100.0D + sourceArmor) / 100.0D));
            }
            painEditor = jp.valrotix.sandevistan.CyberwareData.installed(player, jp.valrotix.sandevistan.CyberwareData.Type.PAIN_EDITOR);
            // This divide by 0.9 and the multiply by 0.9 further down cancel for players up to
            // float rounding; cyberpsychos meet only the multiply.
            if (painEditor) event.setNewDamage(event.getNewDamage() / 0.9F);
            // Read after the scaling above; it includes the per-type modifiers kept by
            // configurePlayerStats.
            armor = Math.max(0.0D, player.getAttributeValue(Attributes.ARMOR));
        } else if (event.getEntity() instanceof AdamSmasherEntity || event.getEntity() instanceof MaxTacEntity) {
            armor = Math.max(0.0D, event.getEntity().getAttributeValue(Attributes.ARMOR));
        } else if (event.getEntity() instanceof CyberpsychoEntity) {
            armor = Math.max(0.0D, event.getEntity().getAttributeValue(Attributes.ARMOR));
        } else {
            // Any other entity keeps its damage unchanged.
            return;
        }
        float damage = event.getNewDamage();
        // A zero or negative amount skips the two factors below.
        if (damage <= 0.0F) return;
        if (painEditor) damage *= 0.9F;
        // Armor above 30 reduces damage in proportion to 30 / armor.
        if (armor > 30.0D) damage *= (float) (30.0D / armor);
        // With 300 armor, as Adam gets on joining, a 20-point hit becomes 20 x 30 / 300 = 2, while
        // armor of 30 or less leaves the amount as it is.
        event.setNewDamage(damage);
    }
}
