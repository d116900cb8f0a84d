package net.minecraft.world.entity.ai.behavior;

import net.minecraft.world.entity.LivingEntity;

/** Stand-in for Minecraft's {@code Behavior}: the base of the behaviours built with {@code new}. */
public abstract class Behavior<E extends LivingEntity> implements BehaviorControl<E> {}
