/*
 * Player tick events that pass a Forge event and the player up to PlayerEvent. Pre and Post add
 * nothing but their type, so the phase is told apart by class alone.
 */
package jp.valrotix.nf.neoforge.event.tick;

import jp.valrotix.nf.neoforge.event.entity.player.PlayerEvent;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.Event;

/** NeoForge-style player tick, wrapping Forge's {@code TickEvent.PlayerTickEvent}. */
public abstract class PlayerTickEvent extends PlayerEvent {
    /**
     * Takes Forge's base Event type, so the wrapped event can be any Forge event, not only a tick
     * event.
     */
    protected PlayerTickEvent(Event forge, Player player) {
        super(forge, player);
    }

    public static class Pre extends PlayerTickEvent {
        public Pre(Event forge, Player player) {
            super(forge, player);
        }
    }

    public static class Post extends PlayerTickEvent {
        public Post(Event forge, Player player) {
            super(forge, player);
        }
    }
}
