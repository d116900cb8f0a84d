package net.minecraft.world.entity.ai.behavior;

import net.minecraft.world.entity.Mob;

/** Stand-in for Minecraft's {@code MoveToTargetSink} behaviour. */
public class MoveToTargetSink extends Behavior<Mob> {
    public MoveToTargetSink() {}
}
