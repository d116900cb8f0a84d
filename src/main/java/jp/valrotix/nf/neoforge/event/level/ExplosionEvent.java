/*
 * Adapters over Forge explosion events. The base forwards the level to the wrapped event, and
 * Detonate keeps the Forge Detonate type so it can hand out that event's affected-block list.
 */
package jp.valrotix.nf.neoforge.event.level;

import java.util.List;

import jp.valrotix.nf.shim.ForgeBacked;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/** NeoForge-style explosion events over Forge's. */
public abstract class ExplosionEvent extends ForgeBacked {
    private final net.minecraftforge.event.level.ExplosionEvent forge;

    protected ExplosionEvent(net.minecraftforge.event.level.ExplosionEvent forge) {
        super(forge);
        this.forge = forge;
    }

    public Level getLevel() { return forge.getLevel(); }

    public static class Detonate extends ExplosionEvent {
        /**
         * Needed because the base's field is private and typed as the general ExplosionEvent,
         * which has no getAffectedBlocks.
         */
        private final net.minecraftforge.event.level.ExplosionEvent.Detonate forge;

        public Detonate(net.minecraftforge.event.level.ExplosionEvent.Detonate forge) {
            super(forge);
            this.forge = forge;
        }

        /** Forge's live list: removing a position spares that block. */
        public List<BlockPos> getAffectedBlocks() { return forge.getAffectedBlocks(); }
    }
}
