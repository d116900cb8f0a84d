package net.minecraft.world.level.pathfinder;

/** Stand-in for Minecraft's {@code PathType}: what a mob finds at a block when walking. */
public enum PathType { BLOCKED, OPEN, WALKABLE, LAVA, DAMAGE_FIRE, DANGER_FIRE }
