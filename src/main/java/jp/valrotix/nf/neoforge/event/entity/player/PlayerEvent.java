/*
 * Base for events about a player: it narrows the entity to Player and passes the Forge event and
 * the player up through LivingEvent. Each nested class wraps one Forge player event. Several of
 * them hold that event and forward their getters and setters to it. StartTracking and
 * PlayerRespawnEvent instead copy a single value at construction and keep no field for the Forge
 * event, and the login and logout classes add nothing.
 */
package jp.valrotix.nf.neoforge.event.entity.player;

import java.util.Optional;

import jp.valrotix.nf.neoforge.event.entity.living.LivingEvent;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.eventbus.api.Event;

/**
 * Merged view of NeoForge's {@code PlayerEvent} hierarchy. Subclasses are nested static classes,
 * each forwarding to the matching Forge event.
 */
public abstract class PlayerEvent extends LivingEvent {
    /**
     * Kept alongside the LivingEvent field so that getEntity can return Player without a cast.
     */
    private final Player player;

    protected PlayerEvent(Event forge, Player player) {
        super(forge, player);
        this.player = player;
    }

    /**
     * Overrides the LivingEvent version with a narrower return type; both return the same object
     * passed to the constructor.
     */
    @Override public Player getEntity() { return player; }

    /**
     * getOriginalSpeed and getNewSpeed both read the Forge event, and setNewSpeed writes to it, so
     * the speed a handler sets is the one the Forge event holds.
     */
    public static class BreakSpeed extends PlayerEvent {
        private final net.minecraftforge.event.entity.player.PlayerEvent.BreakSpeed forge;

        public BreakSpeed(net.minecraftforge.event.entity.player.PlayerEvent.BreakSpeed forge) {
            super(forge, forge.getEntity());
            this.forge = forge;
        }

        public BlockState getState() { return forge.getState(); }
        public float getOriginalSpeed() { return forge.getOriginalSpeed(); }
        public float getNewSpeed() { return forge.getNewSpeed(); }
        public void setNewSpeed(float speed) { forge.setNewSpeed(speed); }
        /**
         * An empty Optional means the Forge event carries no block position for this check.
         */
        public Optional<BlockPos> getPosition() { return forge.getPosition(); }
    }

    /**
     * Lets handlers override whether the player can harvest the target block. setCanHarvest writes
     * to the Forge event, so canHarvest then reports the new value.
     */
    public static class HarvestCheck extends PlayerEvent {
        private final net.minecraftforge.event.entity.player.PlayerEvent.HarvestCheck forge;

        public HarvestCheck(net.minecraftforge.event.entity.player.PlayerEvent.HarvestCheck forge) {
            super(forge, forge.getEntity());
            this.forge = forge;
        }

        public BlockState getTargetBlock() { return forge.getTargetBlock(); }
        public boolean canHarvest() { return forge.canHarvest(); }
        public void setCanHarvest(boolean canHarvest) { forge.setCanHarvest(canHarvest); }
    }

    public static class ItemCraftedEvent extends PlayerEvent {
        private final net.minecraftforge.event.entity.player.PlayerEvent.ItemCraftedEvent forge;

        public ItemCraftedEvent(net.minecraftforge.event.entity.player.PlayerEvent.ItemCraftedEvent forge) {
            super(forge, forge.getEntity());
            this.forge = forge;
        }

        public ItemStack getCrafting() { return forge.getCrafting(); }
    }

    /**
     * The target is read once in the constructor, so a later change on the Forge event would not
     * be seen by getTarget.
     */
    public static class StartTracking extends PlayerEvent {
        private final Entity target;

        public StartTracking(net.minecraftforge.event.entity.player.PlayerEvent.StartTracking tracking) {
            super(tracking, tracking.getEntity());
            this.target = tracking.getTarget();
        }

        public Entity getTarget() { return target; }
    }

    /**
     * Only the end-conquered flag is stored; this class keeps no field for Forge's event.
     */
    public static class PlayerRespawnEvent extends PlayerEvent {
        private final boolean endConquered;

        public PlayerRespawnEvent(net.minecraftforge.event.entity.player.PlayerEvent.PlayerRespawnEvent event) {
            super(event, event.getEntity());
            this.endConquered = event.isEndConquered();
        }

        public boolean isEndConquered() { return endConquered; }
    }

    /**
     * getOriginal reads Forge's original player, which is a separate object from the player
     * returned by getEntity.
     */
    public static class Clone extends PlayerEvent {
        private final net.minecraftforge.event.entity.player.PlayerEvent.Clone forge;

        public Clone(net.minecraftforge.event.entity.player.PlayerEvent.Clone forge) {
            super(forge, forge.getEntity());
            this.forge = forge;
        }

        public Player getOriginal() { return forge.getOriginal(); }
        public boolean isWasDeath() { return forge.isWasDeath(); }
    }

    /**
     * The login wrapper, like the logout one below, carries nothing beyond the player passed to
     * the base.
     */
    public static class PlayerLoggedInEvent extends PlayerEvent {
        public PlayerLoggedInEvent(net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent event) {
            super(event, event.getEntity());
        }
    }

    public static class PlayerLoggedOutEvent extends PlayerEvent {
        public PlayerLoggedOutEvent(net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent event) {
            super(event, event.getEntity());
        }
    }

    /**
     * getFrom and getTo read the dimension keys from the Forge event on each call.
     */
    public static class PlayerChangedDimensionEvent extends PlayerEvent {
        private final net.minecraftforge.event.entity.player.PlayerEvent.PlayerChangedDimensionEvent forge;

        public PlayerChangedDimensionEvent(net.minecraftforge.event.entity.player.PlayerEvent.PlayerChangedDimensionEvent forge) {
            super(forge, forge.getEntity());
            this.forge = forge;
        }

        public ResourceKey<Level> getFrom() { return forge.getFrom(); }
        public ResourceKey<Level> getTo() { return forge.getTo(); }
    }
}
