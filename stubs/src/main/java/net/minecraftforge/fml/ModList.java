package net.minecraftforge.fml;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for Forge's {@code ModList}: the mods the host has loaded (by their loading context). */
public final class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Map<String, ModContainer> mods = new ConcurrentHashMap<>();

    private ModList() {}

    public static ModList get() { return INSTANCE; }

    /** Called when a mod's loading context is made. */
    public void add(ModContainer container) { mods.put(container.getModId(), container); }

    public boolean isLoaded(String modId) { return mods.containsKey(modId); }
}
