package net.minecraft.world.entity.ai.behavior;

import net.minecraft.world.entity.Mob;

/** Stand-in for Minecraft's {@code LookAtTargetSink} behaviour. */
public class LookAtTargetSink extends Behavior<Mob> {
    public LookAtTargetSink(int minDuration, int maxDuration) {}
}
