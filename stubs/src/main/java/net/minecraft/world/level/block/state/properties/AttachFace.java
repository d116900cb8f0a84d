package net.minecraft.world.level.block.state.properties;

/** Stand-in for Minecraft's {@code AttachFace} block-state values. */
public enum AttachFace { FLOOR, WALL, CEILING }
