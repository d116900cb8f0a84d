/*
 * Wraps a Forge entity-leave event in the NeoForge-style type. It passes the Forge event and its
 * entity up to EntityEvent and reads the level from the wrapped event on demand.
 */
package jp.valrotix.nf.neoforge.event.entity;

import net.minecraft.world.level.Level;

/** NeoForge {@code EntityLeaveLevelEvent}, backed by the Forge original. */
public class EntityLeaveLevelEvent extends EntityEvent {
    private final net.minecraftforge.event.entity.EntityLeaveLevelEvent event;

    public EntityLeaveLevelEvent(net.minecraftforge.event.entity.EntityLeaveLevelEvent event) {
        super(event, event.getEntity());
        this.event = event;
    }

    public Level getLevel() {
        return event.getLevel();
    }
}
