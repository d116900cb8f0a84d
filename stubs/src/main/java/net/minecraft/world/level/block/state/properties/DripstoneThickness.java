package net.minecraft.world.level.block.state.properties;

/** Stand-in for Minecraft's {@code DripstoneThickness} block-state values. */
public enum DripstoneThickness { TIP_MERGE, TIP, FRUSTUM, MIDDLE, BASE }
