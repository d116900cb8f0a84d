package net.minecraft.world.level.block.state.properties;

/** Stand-in for Minecraft's {@code SlabType} block-state values. */
public enum SlabType { TOP, BOTTOM, DOUBLE }
