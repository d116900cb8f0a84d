package net.minecraft.world.entity.ai.behavior;

import net.minecraft.world.entity.Mob;

/** Stand-in for Minecraft's {@code Swim} behaviour. */
public class Swim<T extends Mob> extends Behavior<T> {
    public Swim(float chance) {}
}
