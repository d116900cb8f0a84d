package net.minecraftforge.event.entity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.SpawnPlacementType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.eventbus.api.Event;

/** Stand-in for Forge's {@code SpawnPlacementRegisterEvent}: spawn rules, kept in order. */
public class SpawnPlacementRegisterEvent extends Event {
    public enum Operation { REPLACE, OR, AND }

    /** One registered rule. */
    public record Entry(EntityType<?> type, SpawnPlacementType placement, Heightmap.Types heightmap,
                        SpawnPlacements.SpawnPredicate<?> predicate, Operation operation) {}

    private final List<Entry> entries = new ArrayList<>();

    public <T extends Entity> void register(EntityType<T> type, SpawnPlacementType placement, Heightmap.Types heightmap,
                                            SpawnPlacements.SpawnPredicate<T> predicate, Operation operation) {
        // Only appends each call, in order; Forge instead merges rules per entity type, combining
        // predicates by the operation.
        entries.add(new Entry(type, placement, heightmap, predicate, operation));
    }

    public List<Entry> getEntries() { return entries; }
}
