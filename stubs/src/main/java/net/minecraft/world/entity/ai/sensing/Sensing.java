package net.minecraft.world.entity.ai.sensing;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

/** Stand-in for Minecraft's {@code Sensing}: line of sight asked of the mob (no ray casts here). */
public class Sensing {
    private final Mob mob;

    public Sensing(Mob mob) { this.mob = mob; }

    public boolean hasLineOfSight(Entity entity) { return mob.hasLineOfSight(entity); }

    public void tick() {}
}
