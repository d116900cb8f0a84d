package net.minecraft.server.packs.resources;

import net.minecraft.util.profiling.ProfilerFiller;

/** Stand-in for Minecraft's {@code SimplePreparableReloadListener}: prepares a value, then applies it (at once, on the caller's thread). */
public abstract class SimplePreparableReloadListener<T> implements PreparableReloadListener {
    protected abstract T prepare(ResourceManager manager, ProfilerFiller profiler);

    protected abstract void apply(T prepared, ResourceManager manager, ProfilerFiller profiler);

    @Override
    public void reload(ResourceManager manager) {
        apply(prepare(manager, ProfilerFiller.EMPTY), manager, ProfilerFiller.EMPTY);
    }
}
