package net.minecraft.client.multiplayer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/** Stand-in for Minecraft's {@code ClientLevel}: a client-side level holding the entities the client sees. */
public class ClientLevel extends Level {
    /** Plain constructor for the host. */
    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true);
    }

    public Iterable<Entity> entitiesForRendering() {
        return liveEntities();
    }

    public void addEntity(Entity entity) {
        addFreshEntity(entity);
    }
}
