package net.minecraft.world.entity.player;

/** Stand-in for Minecraft's {@code PlayerModelPart}. */
public enum PlayerModelPart { CAPE, JACKET, LEFT_SLEEVE, RIGHT_SLEEVE, LEFT_PANTS_LEG, RIGHT_PANTS_LEG, HAT }
