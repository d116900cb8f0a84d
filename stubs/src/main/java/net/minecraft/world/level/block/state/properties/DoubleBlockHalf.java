package net.minecraft.world.level.block.state.properties;

/** Stand-in for Minecraft's {@code DoubleBlockHalf} block-state values. */
public enum DoubleBlockHalf { UPPER, LOWER }
