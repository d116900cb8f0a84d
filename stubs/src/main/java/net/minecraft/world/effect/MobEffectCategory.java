package net.minecraft.world.effect;

/** Stand-in for Minecraft's {@code MobEffectCategory}. */
public enum MobEffectCategory { BENEFICIAL, HARMFUL, NEUTRAL }
