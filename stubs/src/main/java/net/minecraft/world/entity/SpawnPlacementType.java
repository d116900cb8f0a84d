package net.minecraft.world.entity;

/** Stand-in for Minecraft's {@code SpawnPlacementType}: a marker (no placement checks here). */
public interface SpawnPlacementType {}
