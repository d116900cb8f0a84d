package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/** Stand-in for Minecraft's {@code PathfinderMob}. */
public abstract class PathfinderMob extends Mob {
    /**
     * Adds nothing to Mob, unlike Minecraft's version, which adds walk-target scoring.
     */
    protected PathfinderMob(EntityType<? extends PathfinderMob> type, Level level) { super(type, level); }
}
