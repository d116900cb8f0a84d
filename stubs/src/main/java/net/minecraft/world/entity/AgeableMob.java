package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/** Stand-in for Minecraft's {@code AgeableMob}: an age that is held (no growing up). */
public abstract class AgeableMob extends PathfinderMob {
    private int age;

    protected AgeableMob(EntityType<? extends AgeableMob> type, Level level) { super(type, level); }

    public AgeableMob getBreedOffspring(ServerLevel level, AgeableMob partner) { return null; }

    public boolean isBaby() { return age < 0; }

    public boolean canBreed() { return false; }
}
