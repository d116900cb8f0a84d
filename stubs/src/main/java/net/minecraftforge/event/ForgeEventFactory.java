package net.minecraftforge.event;

import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.level.ServerLevelAccessor;

/** Stand-in for Forge's {@code ForgeEventFactory}: the hooks the project calls, plain. */
public final class ForgeEventFactory {
    private ForgeEventFactory() {}

    /** Fires nothing; returns the spawn data as given. */
    public static SpawnGroupData onFinalizeSpawn(Mob mob, ServerLevelAccessor level, DifficultyInstance difficulty,
                                                 MobSpawnType spawnType, SpawnGroupData spawnData) {
        return spawnData;
    }
}
