package net.minecraft.server.packs.resources;

import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;

/** Stand-in for Minecraft's {@code ResourceManager}: finds resource files by id. */
public interface ResourceManager {
    Optional<Resource> getResource(ResourceLocation id);

    /** Every file under {@code <root>/<namespace>/<directory>/} whose id passes the filter; ids keep the directory. */
    Map<ResourceLocation, Resource> listResources(String directory, Predicate<ResourceLocation> filter);
}
