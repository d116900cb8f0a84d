package net.minecraft.world.entity;

/** Stand-in for Minecraft's {@code SpawnGroupData}: a marker for data shared by a spawn group. */
public interface SpawnGroupData {}
