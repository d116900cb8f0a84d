package jp.valrotix.nf.neoforge.event.entity;

import jp.valrotix.nf.shim.ForgeBacked;

import net.minecraft.world.entity.Entity;
import net.minecraftforge.eventbus.api.Event;

/**
 * Base for entity events; the entity is captured at construction.
 */
public abstract class EntityEvent extends ForgeBacked {
    private final Entity entity;

    protected EntityEvent(Event event, Entity entity) {
        super(event);
        // Stored once. The Forge event is not consulted again for the entity.
        this.entity = entity;
    }

    public Entity getEntity() {
        return entity;
    }
}
