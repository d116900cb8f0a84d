/*
 * Base for player-interaction events: one protected reference to Forge's interact event backs the
 * hand, item, position, face, level and cancellation-result accessors for every subclass.
 * RightClickItem and LeftClickEmpty add nothing. EntityInteract copies its target at construction,
 * and LeftClickBlock converts Forge's action into its own Action enum once.
 */
package jp.valrotix.nf.neoforge.event.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Merged view of NeoForge's {@code PlayerInteractEvent} hierarchy. Each subclass passes Forge's
 * matching event up to this class, which forwards the shared accessors to it.
 */
public abstract class PlayerInteractEvent extends PlayerEvent {
    /**
     * Protected so that subclasses can reach it. It is typed as the common Forge parent, so a
     * subclass's Forge-specific methods need a cast or a separately kept reference.
     */
    protected final net.minecraftforge.event.entity.player.PlayerInteractEvent forge;

    protected PlayerInteractEvent(net.minecraftforge.event.entity.player.PlayerInteractEvent forge) {
        super(forge, forge.getEntity());
        this.forge = forge;
    }

    public InteractionHand getHand() { return forge.getHand(); }
    public ItemStack getItemStack() { return forge.getItemStack(); }
    public BlockPos getPos() { return forge.getPos(); }
    public Direction getFace() { return forge.getFace(); }
    public Level getLevel() { return forge.getLevel(); }
    /**
     * The cancellation result is read from and written to the Forge event, so a value set here is
     * the one the Forge event holds.
     */
    public InteractionResult getCancellationResult() { return forge.getCancellationResult(); }
    public void setCancellationResult(InteractionResult result) { forge.setCancellationResult(result); }

    public static class RightClickItem extends PlayerInteractEvent {
        public RightClickItem(net.minecraftforge.event.entity.player.PlayerInteractEvent.RightClickItem item) {
            super(item);
        }
    }

    public static class EntityInteract extends PlayerInteractEvent {
        private final Entity target;

        public EntityInteract(net.minecraftforge.event.entity.player.PlayerInteractEvent.EntityInteract interact) {
            super(interact);
            this.target = interact.getTarget();
        }

        public Entity getTarget() { return target; }
    }

    public static class LeftClickEmpty extends PlayerInteractEvent {
        public LeftClickEmpty(net.minecraftforge.event.entity.player.PlayerInteractEvent.LeftClickEmpty empty) {
            super(empty);
        }
    }

    public static class LeftClickBlock extends PlayerInteractEvent {
        private final Action action;

        public LeftClickBlock(net.minecraftforge.event.entity.player.PlayerInteractEvent.LeftClickBlock block) {
            super(block);
            // Converted once. START, STOP and ABORT map by name, and any other Forge action falls
            // to CLIENT_HOLD. A null action throws NullPointerException from the switch.
            this.action = switch (block.getAction()) {
                case START -> Action.START;
                case STOP -> Action.STOP;
                case ABORT -> Action.ABORT;
                default -> Action.CLIENT_HOLD;
            };
        }

        public Action getAction() { return action; }

        /**
         * CLIENT_HOLD also serves as the fallback for any Forge action the switch above does not
         * match.
         */
        public enum Action { START, STOP, ABORT, CLIENT_HOLD }
    }
}
