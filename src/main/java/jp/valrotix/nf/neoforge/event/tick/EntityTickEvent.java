package jp.valrotix.nf.neoforge.event.tick;

import jp.valrotix.nf.neoforge.event.entity.EntityEvent;

import net.minecraft.world.entity.Entity;

/**
 * Posted around each entity tick by {@code Bridge.tickEntity}. It wraps no Forge event; a
 * canceled {@link Pre} skips the tick.
 */
public abstract class EntityTickEvent extends EntityEvent {
    protected EntityTickEvent(Entity entity) {
        super(null, entity);
    }

    public static class Pre extends EntityTickEvent {
        public Pre(Entity entity) {
            super(entity);
        }
    }

    public static class Post extends EntityTickEvent {
        public Post(Entity entity) {
            super(entity);
        }
    }
}
