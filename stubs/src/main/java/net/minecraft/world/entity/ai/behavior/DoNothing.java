package net.minecraft.world.entity.ai.behavior;

import net.minecraft.world.entity.LivingEntity;

/** Stand-in for Minecraft's {@code DoNothing} behaviour. */
public class DoNothing implements BehaviorControl<LivingEntity> {
    public DoNothing(int minDuration, int maxDuration) {}
}
