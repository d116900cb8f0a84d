package net.minecraft.world.damagesource;

/** Stand-in for Minecraft's {@code DamageType}: the message id and food exhaustion of a kind of damage. */
public record DamageType(String msgId, float exhaustion) {}
