package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/** Stand-in for Minecraft's {@code AgeableMob}: always grown up here (no breeding). */
public abstract class AgeableMob extends PathfinderMob {
    protected AgeableMob(EntityType<? extends AgeableMob> type, Level level) { super(type, level); }

    public AgeableMob getBreedOffspring(ServerLevel level, AgeableMob partner) { return null; }

    public boolean isBaby() { return false; }

    public boolean canBreed() { return false; }
}
