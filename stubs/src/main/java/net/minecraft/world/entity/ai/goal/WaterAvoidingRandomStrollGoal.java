package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.world.entity.PathfinderMob;

/** Stand-in for Minecraft's {@code WaterAvoidingRandomStrollGoal}: wandering, never chosen here. */
public class WaterAvoidingRandomStrollGoal extends Goal {
    public WaterAvoidingRandomStrollGoal(PathfinderMob mob, double speed) { setFlags(EnumSet.of(Flag.MOVE)); }

    @Override
    public boolean canUse() { return false; }
}
