/*
 * Wraps a Forge OnDatapackSyncEvent, exposing its player list and optional single player, and
 * deriving the set of players the sync concerns.
 */
package jp.valrotix.nf.neoforge.event;

import java.util.stream.Stream;

import jp.valrotix.nf.bus.api.Event;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

/** NeoForge {@code OnDatapackSyncEvent}, backed by the Forge original. */
public class OnDatapackSyncEvent extends Event {
    private final net.minecraftforge.event.OnDatapackSyncEvent event;

    public OnDatapackSyncEvent(net.minecraftforge.event.OnDatapackSyncEvent event) {
        this.event = event;
    }

    public PlayerList getPlayerList() {
        return event.getPlayerList();
    }

    public ServerPlayer getPlayer() {
        return event.getPlayer();
    }

    /**
     * With no player on the Forge event, the stream covers every player in the list; otherwise it
     * holds just that one player.
     */
    public Stream<ServerPlayer> getRelevantPlayers() {
        return event.getPlayer() == null
                ? event.getPlayerList().getPlayers().stream()
                : Stream.of(event.getPlayer());
    }
}
