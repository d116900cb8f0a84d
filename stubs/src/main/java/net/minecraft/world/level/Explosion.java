package net.minecraft.world.level;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Stand-in for Minecraft's {@code Explosion}: where and how big ({@code Level.explode} breaks the blocks; it hurts nobody here). */
public class Explosion {
    private final Level level;
    private final Entity source;
    private final DamageSource damageSource;
    private final Vec3 center;
    private final float radius;
    private final boolean fire;

    /**
     * Minecraft's constructors also take a block interaction, among other arguments; this one
     * keeps only source, position, radius and fire.
     */
    public Explosion(Level level, Entity source, DamageSource damageSource, double x, double y, double z, float radius, boolean fire) {
        this.level = level; this.source = source; this.damageSource = damageSource;
        this.center = new Vec3(x, y, z); this.radius = radius; this.fire = fire;
    }

    public Level level() { return level; }
    public DamageSource getDamageSource() { return damageSource; }
    public Vec3 center() { return center; }
    public float radius() { return radius; }
    public boolean fire() { return fire; }
}
