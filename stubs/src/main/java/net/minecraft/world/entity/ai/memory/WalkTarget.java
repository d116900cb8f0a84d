package net.minecraft.world.entity.ai.memory;

import net.minecraft.world.phys.Vec3;

/** Stand-in for Minecraft's {@code WalkTarget}: where a brain wants to walk. */
public record WalkTarget(Vec3 target, float speedModifier, int closeEnoughDist) {
}
