/*
 * Wraps a Forge SpawnPlacementRegisterEvent so spawn placements for an entity type can be
 * registered. Callers pass this class's own Operation, and register translates it to the Forge
 * operation of the same name before registering on the wrapped event. The type, placement type,
 * heightmap and predicate go through unchanged.
 */
package jp.valrotix.nf.neoforge.event.entity;

import jp.valrotix.nf.bus.api.Event;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.SpawnPlacementType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.entity.SpawnPlacementRegisterEvent;

/** NeoForge {@code RegisterSpawnPlacementsEvent}, backed by the Forge original. */
public class RegisterSpawnPlacementsEvent extends Event {
    private final SpawnPlacementRegisterEvent event;

    public RegisterSpawnPlacementsEvent(SpawnPlacementRegisterEvent event) {
        this.event = event;
    }

    public <T extends Entity> void register(EntityType<T> type, SpawnPlacementType placementType,
            Heightmap.Types heightmap, SpawnPlacements.SpawnPredicate<T> predicate, Operation operation) {
        // REPLACE, OR and AND each map to the Forge constant of the same name.
        SpawnPlacementRegisterEvent.Operation forgeOperation;
        // A null operation makes this switch throw a NullPointerException before anything is
        // registered.
        switch (operation) {
            case REPLACE -> forgeOperation = SpawnPlacementRegisterEvent.Operation.REPLACE;
            case OR -> forgeOperation = SpawnPlacementRegisterEvent.Operation.OR;
            case AND -> forgeOperation = SpawnPlacementRegisterEvent.Operation.AND;
            default -> throw new MatchException(null, null);
        }
        event.register(type, placementType, heightmap, predicate, forgeOperation);
    }

    /**
     * Operation names match the Forge operations that register translates them to.
     */
    public enum Operation {
        REPLACE,
        OR,
        AND
    }
}
