package net.minecraft.world;

/** Stand-in for Minecraft's {@code InteractionHand}. */
public enum InteractionHand { MAIN_HAND, OFF_HAND }
