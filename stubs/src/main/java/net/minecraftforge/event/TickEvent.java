package net.minecraftforge.event;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.Event;

/** Stand-in for Forge's {@code TickEvent}: player, server, level and client ticks, each Pre and Post. */
public abstract class TickEvent extends Event {

    public abstract static class PlayerTickEvent extends TickEvent {
        public final Player player;

        protected PlayerTickEvent(Player player) { this.player = player; }

        public static class Pre extends PlayerTickEvent {
            public Pre(Player player) { super(player); }
        }

        public static class Post extends PlayerTickEvent {
            public Post(Player player) { super(player); }
        }
    }

    public abstract static class ServerTickEvent extends TickEvent {
        private final MinecraftServer server;

        protected ServerTickEvent(MinecraftServer server) { this.server = server; }

        public MinecraftServer getServer() { return server; }

        public static class Pre extends ServerTickEvent {
            public Pre(MinecraftServer server) { super(server); }
        }

        public static class Post extends ServerTickEvent {
            public Post(MinecraftServer server) { super(server); }
        }
    }

    public abstract static class LevelTickEvent extends TickEvent {
        public final Level level;

        protected LevelTickEvent(Level level) { this.level = level; }

        public static class Pre extends LevelTickEvent {
            public Pre(Level level) { super(level); }
        }

        public static class Post extends LevelTickEvent {
            public Post(Level level) { super(level); }
        }
    }

    public abstract static class ClientTickEvent extends TickEvent {
        public static class Pre extends ClientTickEvent {
        }

        public static class Post extends ClientTickEvent {
        }
    }
}
