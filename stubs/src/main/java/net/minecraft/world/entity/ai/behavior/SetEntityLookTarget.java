package net.minecraft.world.entity.ai.behavior;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

/** Stand-in for Minecraft's {@code SetEntityLookTarget} behaviour. */
public final class SetEntityLookTarget {
    private SetEntityLookTarget() {}

    /**
     * Ignores its arguments and sets no look target.
     */
    public static BehaviorControl<LivingEntity> create(EntityType<?> type, float maxDistance) {
        return new BehaviorControl<>() {};
    }
}
