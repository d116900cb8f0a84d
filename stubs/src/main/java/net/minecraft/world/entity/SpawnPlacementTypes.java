package net.minecraft.world.entity;

/** Stand-in for Minecraft's {@code SpawnPlacementTypes}. */
public interface SpawnPlacementTypes {
    /**
     * These are bare markers compared by identity, where Minecraft's check the blocks at a spawn
     * position.
     */
    SpawnPlacementType ON_GROUND = new SpawnPlacementType() {};
    SpawnPlacementType IN_WATER = new SpawnPlacementType() {};
    SpawnPlacementType NO_RESTRICTIONS = new SpawnPlacementType() {};
}
