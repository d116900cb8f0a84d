package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;

/** Stand-in for Minecraft's {@code ExplosionDamageCalculator}: decides what an explosion may break (nothing is broken here). */
public class ExplosionDamageCalculator {
    public boolean shouldDamageEntity(Explosion explosion, Entity entity) { return true; }
    public float getKnockbackMultiplier(Entity entity) { return 1.0F; }
}
