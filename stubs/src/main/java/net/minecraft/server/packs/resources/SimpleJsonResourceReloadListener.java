package net.minecraft.server.packs.resources;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.profiling.ProfilerFiller;

/**
 * Stand-in for Minecraft's {@code SimpleJsonResourceReloadListener}: reads every
 * {@code <root>/<ns>/<directory>/**.json} into a map keyed by {@code ns:path-inside-directory}
 * (without ".json"), then hands it to {@link #apply}. A file that fails to parse is skipped.
 */
public abstract class SimpleJsonResourceReloadListener extends SimplePreparableReloadListener<Map<ResourceLocation, JsonElement>> {
    private final Gson gson;
    private final String directory;

    protected SimpleJsonResourceReloadListener(Gson gson, String directory) {
        this.gson = gson;
        this.directory = directory;
    }

    @Override
    protected Map<ResourceLocation, JsonElement> prepare(ResourceManager manager, ProfilerFiller profiler) {
        Map<ResourceLocation, JsonElement> out = new HashMap<>();
        int cut = directory.length() + 1;
        manager.listResources(directory, id -> id.getPath().endsWith(".json")).forEach((file, resource) -> {
            String path = file.getPath();
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(file.getNamespace(),
                    path.substring(cut, path.length() - ".json".length()));
            try (Reader reader = resource.openAsReader()) {
                JsonElement json = gson.fromJson(reader, JsonElement.class);
                if (json != null) out.put(id, json);
            } catch (IOException | RuntimeException e) {
                // Prints to standard error, where the game writes the error to its log.
                System.err.println("Couldn't parse data file " + id + " from " + file + ": " + e);
            }
        });
        return out;
    }
}
