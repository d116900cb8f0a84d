package net.minecraft.server.packs.resources;

/** Stand-in for Minecraft's {@code PreparableReloadListener}: told to (re)load from a resource manager. */
public interface PreparableReloadListener {
    void reload(ResourceManager manager);
}
