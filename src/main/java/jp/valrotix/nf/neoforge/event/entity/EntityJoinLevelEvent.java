/*
 * Wraps a Forge EntityJoinLevelEvent, adding the level and the loaded-from-disk flag to the entity
 * kept by EntityEvent.
 */
package jp.valrotix.nf.neoforge.event.entity;

import net.minecraft.world.level.Level;

/** NeoForge {@code EntityJoinLevelEvent}, backed by the Forge original. */
public class EntityJoinLevelEvent extends EntityEvent {
    private final net.minecraftforge.event.entity.EntityJoinLevelEvent event;

    public EntityJoinLevelEvent(net.minecraftforge.event.entity.EntityJoinLevelEvent event) {
        // The entity is read from the Forge event once, here, and held by the base class.
        super(event, event.getEntity());
        this.event = event;
    }

    public Level getLevel() {
        return event.getLevel();
    }

    public boolean loadedFromDisk() {
        return event.loadedFromDisk();
    }
}
