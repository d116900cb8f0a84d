package net.minecraft.world.entity.ai.behavior;

import net.minecraft.world.entity.LivingEntity;

/** Stand-in for Minecraft's {@code InteractWithDoor} behaviour. */
public final class InteractWithDoor {
    private InteractWithDoor() {}

    /**
     * Empty behaviour; Minecraft's opens doors.
     */
    public static BehaviorControl<LivingEntity> create() { return new BehaviorControl<>() {}; }
}
