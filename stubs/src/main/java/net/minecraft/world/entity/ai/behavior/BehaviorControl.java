package net.minecraft.world.entity.ai.behavior;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/** Stand-in for Minecraft's {@code BehaviorControl}: a brain behaviour (never run by the stand-in's brain). */
public interface BehaviorControl<E extends LivingEntity> {
    default void doStop(ServerLevel level, E entity, long gameTime) {}
}
