package net.minecraft.world.entity.ai.behavior;

import net.minecraft.world.entity.PathfinderMob;

/** Stand-in for Minecraft's {@code RandomStroll} behaviour. */
public final class RandomStroll {
    private RandomStroll() {}

    /**
     * Never strolls, unlike Minecraft's behaviour.
     */
    public static BehaviorControl<PathfinderMob> stroll(float speed) { return new BehaviorControl<>() {}; }
}
