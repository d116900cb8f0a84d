package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ServerLevelAccessor;

/** Stand-in for Minecraft's {@code SpawnPlacements}: only the predicate type. */
public final class SpawnPlacements {
    private SpawnPlacements() {}

    /** Stand-in for Minecraft's {@code SpawnPlacements.SpawnPredicate}. */
    @FunctionalInterface
    public interface SpawnPredicate<T extends Entity> {
        boolean test(EntityType<T> type, ServerLevelAccessor level, MobSpawnType spawnType, BlockPos pos, RandomSource random);
    }
}
