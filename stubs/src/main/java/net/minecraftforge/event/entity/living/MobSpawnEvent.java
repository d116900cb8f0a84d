package net.minecraftforge.event.entity.living;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraftforge.eventbus.api.Event;

/** Stand-in for Forge's {@code MobSpawnEvent}: only its spawn placement check. */
public final class MobSpawnEvent {
    private MobSpawnEvent() {}

    /** Whether a mob may be placed; a listener's ALLOW or DENY result overrides the default. */
    public static class SpawnPlacementCheck extends Event {
        private final EntityType<?> entityType;
        private final ServerLevelAccessor level;
        private final MobSpawnType spawnType;
        private final BlockPos pos;
        private final boolean defaultResult;

        /**
         * Forge's constructor also takes a RandomSource, exposed by getRandom; this stub has none.
         */
        public SpawnPlacementCheck(EntityType<?> entityType, ServerLevelAccessor level, MobSpawnType spawnType,
                                   BlockPos pos, boolean defaultResult) {
            this.entityType = entityType;
            this.level = level;
            this.spawnType = spawnType;
            this.pos = pos;
            this.defaultResult = defaultResult;
        }

        public EntityType<?> getEntityType() { return entityType; }
        public ServerLevelAccessor getLevel() { return level; }
        public MobSpawnType getSpawnType() { return spawnType; }
        public BlockPos getPos() { return pos; }
        public boolean getDefaultResult() { return defaultResult; }
    }
}
