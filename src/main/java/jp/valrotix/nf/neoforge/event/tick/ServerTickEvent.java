/*
 * Server tick events that hold the server given at construction. Pre and Post add no state, so
 * listeners choose a phase by subscribing to one class.
 */
package jp.valrotix.nf.neoforge.event.tick;

import jp.valrotix.nf.bus.api.Event;

import net.minecraft.server.MinecraftServer;

/** NeoForge-style server tick; carries the server only. */
public abstract class ServerTickEvent extends Event {
    private final MinecraftServer server;

    protected ServerTickEvent(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    /**
     * Phases are separate subclasses rather than a flag, as in LevelTickEvent.
     */
    public static class Pre extends ServerTickEvent {
        public Pre(MinecraftServer server) {
            super(server);
        }
    }

    public static class Post extends ServerTickEvent {
        public Post(MinecraftServer server) {
            super(server);
        }
    }
}
