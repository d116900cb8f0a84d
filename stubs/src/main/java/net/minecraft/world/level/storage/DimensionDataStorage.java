package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.level.saveddata.SavedData;

/** Stand-in for Minecraft's {@code DimensionDataStorage}: a level's saved data by name (kept in memory, not written to disk). */
public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();

    /** The data under the name, made by the factory's constructor the first time. */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        return (T) cache.computeIfAbsent(name, n -> factory.constructor().get());
    }
}
