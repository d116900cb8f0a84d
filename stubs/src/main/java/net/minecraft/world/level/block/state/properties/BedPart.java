package net.minecraft.world.level.block.state.properties;

/** Stand-in for Minecraft's {@code BedPart} block-state values. */
public enum BedPart { HEAD, FOOT }
