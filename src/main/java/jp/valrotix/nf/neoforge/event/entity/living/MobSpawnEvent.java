/*
 * Holds the Forge-backed spawn-placement check that lets handlers inspect a prospective spawn and
 * decide its outcome. The outer class only passes its Forge event to ForgeBacked.
 * SpawnPlacementCheck reads its getters from the held Forge event and turns its own three-valued
 * Result into Forge's event result when one is set.
 */
package jp.valrotix.nf.neoforge.event.entity.living;

import jp.valrotix.nf.shim.ForgeBacked;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraftforge.eventbus.api.Event;

/**
 * NeoForge {@code MobSpawnEvent} → Forge {@code MobSpawnEvent}, with a nested
 * {@code SpawnPlacementCheck} carrying its own {@code Result} enum.
 */
public abstract class MobSpawnEvent extends ForgeBacked {
    protected MobSpawnEvent(Event forge) {
        super(forge);
    }

    /** Mirrors NeoForge {@code MobSpawnEvent.SpawnPlacementCheck}; wraps Forge's event of the same name. */
    public static class SpawnPlacementCheck extends ForgeBacked {
        private final net.minecraftforge.event.entity.living.MobSpawnEvent.SpawnPlacementCheck forge;

        public SpawnPlacementCheck(net.minecraftforge.event.entity.living.MobSpawnEvent.SpawnPlacementCheck forge) {
            super(forge);
            this.forge = forge;
        }

        public EntityType<?> getEntityType() { return forge.getEntityType(); }
        public MobSpawnType getSpawnType() { return forge.getSpawnType(); }
        public ServerLevelAccessor getLevel() { return forge.getLevel(); }
        public BlockPos getPos() { return forge.getPos(); }
        public boolean getDefaultResult() { return forge.getDefaultResult(); }

        /**
         * SUCCEED becomes ALLOW and FAIL becomes DENY, while DEFAULT goes through the default
         * branch to Event.Result.DEFAULT. A null result throws NullPointerException from the
         * switch.
         */
        public void setResult(Result result) {
            forge.setResult(switch (result) {
                case SUCCEED -> Event.Result.ALLOW;
                case FAIL -> Event.Result.DENY;
                default -> Event.Result.DEFAULT;
            });
        }

        /**
         * setResult matches these constants by name, so reordering them doesn't change the
         * mapping.
         */
        public enum Result { SUCCEED, DEFAULT, FAIL }
    }
}
