package net.minecraft.world.level.block.state.properties;

/** Stand-in for Minecraft's {@code ChestType} block-state values. */
public enum ChestType { SINGLE, LEFT, RIGHT }
