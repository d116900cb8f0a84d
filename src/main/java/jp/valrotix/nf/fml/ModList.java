package jp.valrotix.nf.fml;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/** NeoForge-style mod list backed by Forge's, with shim container lookup. */
public final class ModList {

    private static final ModList INSTANCE = new ModList();
    /**
     * The map is concurrent so that adds and lookups may come from different threads. A second add
     * for the same id replaces the first.
     */
    static final Map<String, ModContainer> CONTAINERS = new ConcurrentHashMap<>();

    public static ModList get() {
        return INSTANCE;
    }

    /** Registers a container under its mod id. */
    public static void add(ModContainer container) {
        CONTAINERS.put(container.getModId(), container);
    }

    public Optional<ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(CONTAINERS.get(modId));
    }

    /**
     * This asks Forge's list, so it can return true for a mod that has no container registered
     * here.
     */
    public boolean isLoaded(String modId) {
        return net.minecraftforge.fml.ModList.get().isLoaded(modId);
    }
}
