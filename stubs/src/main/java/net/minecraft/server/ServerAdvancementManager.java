package net.minecraft.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementRequirements;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

/**
 * Stand-in for Minecraft's {@code ServerAdvancementManager}: the advancements read from
 * {@code data/<ns>/advancement/*.json} (parent, criteria names, requirements) by id.
 */
public class ServerAdvancementManager extends SimpleJsonResourceReloadListener {
    private Map<ResourceLocation, AdvancementHolder> advancements = Map.of();

    public ServerAdvancementManager() {
        super(new Gson(), "advancement");
    }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> files, ResourceManager manager, ProfilerFiller profiler) {
        Map<ResourceLocation, AdvancementHolder> loaded = new HashMap<>();
        // Only parent, criterion names and requirements are read in this stub. The game decodes
        // the whole advancement, including display, rewards and criterion triggers, and builds a
        // tree of parents.
        files.forEach((id, json) -> {
            if (!json.isJsonObject()) return;
            JsonObject o = json.getAsJsonObject();
            Optional<ResourceLocation> parent = o.has("parent")
                    ? Optional.ofNullable(ResourceLocation.tryParse(o.get("parent").getAsString())) : Optional.empty();
            List<String> criteria = o.has("criteria") ? List.copyOf(o.getAsJsonObject("criteria").keySet()) : List.of();
            AdvancementRequirements requirements = AdvancementRequirements.allOf(criteria);
            if (o.has("requirements")) {
                List<List<String>> groups = new ArrayList<>();
                for (JsonElement group : o.getAsJsonArray("requirements")) {
                    List<String> names = new ArrayList<>();
                    for (JsonElement name : (JsonArray) group) names.add(name.getAsString());
                    groups.add(names);
                }
                requirements = new AdvancementRequirements(groups);
            }
            loaded.put(id, new AdvancementHolder(id, new Advancement(parent, requirements)));
        });
        advancements = loaded;
    }

    public AdvancementHolder get(ResourceLocation id) { return advancements.get(id); }
}
