package net.minecraft.core.component;

import java.util.Map;
import java.util.Optional;

/**
 * Stand-in for Minecraft's {@code DataComponentPatch}: how a stack's components differ from its
 * item's defaults (a value set, or {@code Optional.empty()} for one removed).
 */
public final class DataComponentPatch {
    public static final DataComponentPatch EMPTY = new DataComponentPatch(Map.of());
    private final Map<DataComponentType<?>, Optional<?>> changes;

    public DataComponentPatch(Map<DataComponentType<?>, Optional<?>> changes) { this.changes = Map.copyOf(changes); }

    public boolean isEmpty() { return changes.isEmpty(); }
    public int size() { return changes.size(); }
    public Map<DataComponentType<?>, Optional<?>> changes() { return changes; }

    @Override public boolean equals(Object o) { return o instanceof DataComponentPatch p && p.changes.equals(changes); }
    @Override public int hashCode() { return changes.hashCode(); }
}
