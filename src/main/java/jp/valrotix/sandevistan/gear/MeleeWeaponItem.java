/*
 * Builds melee weapon items from GunCatalog.Melee entries. Each item gets main-hand attack damage
 * and speed modifiers derived from its entry, and its tooltip shows category and stats. A
 * HIGH-priority incoming-damage listener reworks hits dealt directly by a player holding one. It
 * scales the amount for head hits, random crits and ability-gated bonuses, writes it back, and
 * then rolls on-hit effects such as shock, poison, bleeding, slowness and knockback. The flags
 * checked with has() on the entry decide which of these steps apply.
 */
package jp.valrotix.sandevistan.gear;

import java.util.List;
import java.util.Optional;

import jp.valrotix.nf.bus.api.EventPriority;
import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.entity.living.LivingIncomingDamageEvent;
import jp.valrotix.sandevistan.GunCatalog;
import jp.valrotix.sandevistan.KereznikovAbility;
import jp.valrotix.sandevistan.SandevistanMod;
import jp.valrotix.sandevistan.extra.ExtraEvents;
import jp.valrotix.sandevistan.progress.PerkGear;
import jp.valrotix.sandevistan.progress.ProgressXp;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.phys.Vec3;

/** Real melee weapon: physical damage class + attack speed (vanilla speed semantics). All
 *  melee = headshot +50%. Per-weapon specials via flags in GunCatalog.Melee. */
@EventBusSubscriber(modid = "sandevistan")
public class MeleeWeaponItem extends Item {
    public final GunCatalog.Melee data;

    public MeleeWeaponItem(Properties props, GunCatalog.Melee data) {
        super(props
            .attributes(attributes(data))); // vanilla formula: base 1 + data - default 4
        this.data = data;
    }

    /**
     * Player base attack damage is 1 and base attack speed is 4, so subtracting them makes the
     * in-hand totals equal the catalog values: damage 8 gives +7 (total 8), speed 1.6 gives -2.4
     * (total 1.6).
     */
    static ItemAttributeModifiers attributes(GunCatalog.Melee d) {
        return ItemAttributeModifiers.builder()
            .add(Attributes.ATTACK_DAMAGE,
                new AttributeModifier(BASE_ATTACK_DAMAGE_ID, d.damage() - 1.0,
                    AttributeModifier.Operation.ADD_VALUE),
                EquipmentSlotGroup.MAINHAND)
            .add(Attributes.ATTACK_SPEED,
                new AttributeModifier(BASE_ATTACK_SPEED_ID, d.speed() - 4.0,
                    AttributeModifier.Operation.ADD_VALUE),
                EquipmentSlotGroup.MAINHAND)
            .build();
    }

    /**
     * Counts as blunt for any category starting with "club" and for exactly "hammer"; every other
     * category, including "blade", is not.
     */
    public boolean blunt() { return data.cat().startsWith("club") || data.cat().equals("hammer"); }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tip, TooltipFlag f) {
        tip.add(Component.translatable("tooltip.sandevistan.melee.cat." + data.cat()).withStyle(ChatFormatting.AQUA));
        // Shown damage is catalog damage times the stack's tier multiplier, rounded with
        // Math.round: 10 × 1.25 = 12.5 shows as 13. Speed is printed to two decimals.
        tip.add(Component.translatable("tooltip.sandevistan.melee.stats",
            Math.round(data.damage() * ExtraEvents.tierMult(stack)),
            String.format("%.2f", data.speed())).withStyle(ChatFormatting.GRAY));
        if (data.iconic()) tip.add(Component.translatable("tooltip.sandevistan." + data.id() + ".special").withStyle(ChatFormatting.GOLD));
        if ("hammer".equals(data.cat())) tip.add(Component.translatable("tooltip.sandevistan.hammer.aoe").withStyle(ChatFormatting.YELLOW));
        tip.add(Component.translatable("tooltip.sandevistan.melee.headshot").withStyle(ChatFormatting.DARK_GRAY));
    }

    /** True when the player's look ray meets the target's upper quarter (the head). */
    static boolean headHit(ServerPlayer sp, LivingEntity t) {
        Vec3 eye = sp.getEyePosition();
        Vec3 look = sp.getLookAngle();
        // look ray of 6 blocks
        Vec3 reach = eye.add(look.scale(6.0));
        // The 0.1 inflation lets a ray that grazes the hitbox edge still count; clip returns the
        // point where the 6-block segment first enters the box.
        Optional<Vec3> hit = t.getBoundingBox().inflate(0.1).clip(eye, reach);
        // For a 1.8-tall target standing at y=64, only hit points at y ≥ 65.35 count as head hits.
        return hit.isPresent() && hit.get().y >= t.getY() + t.getBbHeight() * 0.75;
    }

    // HIGH so the adjusted amount is in place before handlers at NORMAL read it.
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void hit(LivingIncomingDamageEvent e) {
        LivingEntity target = e.getEntity();
        // Only server-side damage whose direct entity is a ServerPlayer passes, so arrows and
        // other projectiles fired by the player are ignored here.
        if (target.level().isClientSide() || !(e.getSource().getDirectEntity() instanceof ServerPlayer sp)) return;
        // Also requires that the player is the credited attacker, not just the direct entity.
        if (e.getSource().getEntity() != sp) return;
        // The weapon is read from the main hand when the damage arrives, not from whatever started
        // the swing.
        if (!(sp.getMainHandItem().getItem() instanceof MeleeWeaponItem mi)) return;
        GunCatalog.Melee d = mi.data;
        RandomSource r = sp.getRandom();
        float dmg = e.getAmount();
        // Multipliers compound: a head hit (1.5) plus a crit (2) gives 3×, so 8 damage becomes 24.
        if (headHit(sp, target)) dmg *= 1.5f;
        if (d.has("crit") && r.nextFloat() < 0.30f) dmg *= 2f;
        boolean sande = ProgressXp.sandevistanActive(sp);
        if (d.has("sandebleed") && sande) {
            // While Sandevistan is active: 50% chance of +50% damage, and always bleed.
            if (r.nextFloat() < 0.5f) dmg *= 1.5f;
            target.addEffect(new MobEffectInstance(SandevistanMod.BLEEDING, 100, 0));
        }
        // +50% damage while Kerenzikov is active.
        if (d.has("kerenzikov")) {
            // Any throwable raised by the Kerenzikov check is swallowed, so the +50% is simply
            // skipped on failure.
            try {
                if (KereznikovAbility.isActive(sp)) dmg *= 1.5f;
            } catch (Throwable ignored) {}
        }
        // Doubles damage against a target with at least twice the player's current health, e.g.
        // player at 10 HP against a 20 HP target.
        if (d.has("giant") && target.getHealth() >= sp.getHealth() * 2f) dmg *= 2f;
        // The amount is final here; the effect rolls below do not change it.
        e.setAmount(dmg);
        // Electric triggers on 35%. Because || short-circuits, the 15% shock roll runs only when
        // that fails or the weapon lacks "electric", and a single shock fires at most per hit.
        if ((d.has("electric") && r.nextFloat() < 0.35f) || (d.has("shock") && r.nextFloat() < 0.15f)) {
            PerkGear.electricShock(sp, target, 1f);
        }
        if (d.has("poison") && r.nextFloat() < 0.4f) target.addEffect(new MobEffectInstance(MobEffects.POISON, 80, 1));
        // Bleed chance is 25% for blades and 60% for other categories; it lasts 100 ticks.
        if (d.has("bleed") && r.nextFloat() < (d.cat().equals("blade") ? 0.25f : 0.6f)) target.addEffect(new MobEffectInstance(SandevistanMod.BLEEDING, 100, 0));
        // Stun is 30 ticks of slowness at amplifier 6, which nearly roots the target.
        if (d.has("stun") && r.nextFloat() < 0.12f) target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 30, 6));
        // Knockdown applies 40 ticks of slowness at amplifier 9 and pushes the target away from
        // the player with strength 1.2.
        if (d.has("knockdown") && r.nextFloat() < 0.18f) {
            target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 9));
            target.knockback(1.2, sp.getX() - target.getX(), sp.getZ() - target.getZ());
        }
    }
}
