package net.minecraft.world.level.block.state.properties;

/** Stand-in for Minecraft's {@code Half} block-state values. */
public enum Half { TOP, BOTTOM }
