package net.minecraft.world.damagesource;

import net.minecraft.world.entity.LivingEntity;

/** Stand-in for Minecraft's {@code CombatRules}: how much damage armour lets through. */
public final class CombatRules {
    private CombatRules() {}

    /** Each armour point stops 4% of the hit, lowered by heavy hits and raised back by toughness; at most 80%. */
    public static float getDamageAfterAbsorb(LivingEntity entity, float damage, DamageSource source, float armor, float toughness) {
        float resistance = 2.0F + toughness / 4.0F;
        // Not Math.clamp: past 100 armour the floor (a fifth of it) is above the cap of 20.
        float effective = Math.min(Math.max(armor - damage / resistance, armor * 0.2F), 20.0F);
        return damage * (1.0F - effective / 25.0F);
    }
}
