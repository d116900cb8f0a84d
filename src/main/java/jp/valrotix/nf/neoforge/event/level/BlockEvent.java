/*
 * Adapters over Forge block events. The base keeps the Forge event and forwards level, position
 * and state to it on each call. BreakEvent also keeps the narrower Forge type so it can add the
 * breaking player.
 */
package jp.valrotix.nf.neoforge.event.level;

import jp.valrotix.nf.shim.ForgeBacked;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

/** NeoForge-style block events over Forge's; the cancel state is Forge's own. */
public abstract class BlockEvent extends ForgeBacked {
    /**
     * Typed as the general Forge BlockEvent, so only what every block event has can be read
     * through it.
     */
    private final net.minecraftforge.event.level.BlockEvent forge;

    protected BlockEvent(net.minecraftforge.event.level.BlockEvent forge) {
        super(forge);
        this.forge = forge;
    }

    public LevelAccessor getLevel() { return forge.getLevel(); }
    public BlockPos getPos() { return forge.getPos(); }
    public BlockState getState() { return forge.getState(); }

    public static class BreakEvent extends BlockEvent {
        /**
         * A separate field from the base's one, because the base's is private and typed as the
         * plain BlockEvent, which has no getPlayer.
         */
        private final net.minecraftforge.event.level.BlockEvent.BreakEvent forge;

        public BreakEvent(net.minecraftforge.event.level.BlockEvent.BreakEvent forge) {
            super(forge);
            this.forge = forge;
        }

        public Player getPlayer() { return forge.getPlayer(); }
    }
}
