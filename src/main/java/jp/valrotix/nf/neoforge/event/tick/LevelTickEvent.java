/*
 * Standalone level tick events that hold the level given at construction. Pre and Post add no
 * state and differ only by type, so a listener picks the phase by the class it subscribes to.
 */
package jp.valrotix.nf.neoforge.event.tick;

import jp.valrotix.nf.bus.api.Event;

import net.minecraft.world.level.Level;

/** NeoForge-style level tick; carries the level only. */
public abstract class LevelTickEvent extends Event {
    private final Level level;

    protected LevelTickEvent(Level level) {
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }

    public static class Pre extends LevelTickEvent {
        public Pre(Level level) {
            super(level);
        }
    }

    public static class Post extends LevelTickEvent {
        public Post(Level level) {
            super(level);
        }
    }
}
