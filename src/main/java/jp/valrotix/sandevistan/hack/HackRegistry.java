/*
 * Holds the quick hack definitions in one shared map keyed by hack id. On the server a reload
 * listener parses every JSON file under the quickhacks data folder with HackDef.CODEC and swaps in
 * the result. On datapack sync the table is sent to clients, whose payload handler calls replace
 * with the same list, and all and get read whichever table was published last.
 */
package jp.valrotix.sandevistan.hack;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.mojang.serialization.JsonOps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.AddReloadListenerEvent;
import jp.valrotix.nf.neoforge.event.OnDatapackSyncEvent;
import jp.valrotix.nf.neoforge.network.PacketDistributor;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Data-driven quick hack registry. Loads every {@code data/<ns>/quickhacks/*.json} into the live
 * hack table through a reload listener and syncs the table to clients on datapack sync.
 */
public final class HackRegistry {
    private static final Logger LOG = LoggerFactory.getLogger("sandevistan/quickhacks");
    private static final Gson GSON = new Gson();

    /**
     * volatile so a reader on another thread sees each new map once replace assigns it; the map is
     * never changed in place.
     */
    private static volatile Map<String, HackDef> HACKS = Map.of();

    private HackRegistry() {}

    public static Collection<HackDef> all() {
        return HACKS.values();
    }

    public static HackDef get(String id) {
        // The immutable map throws on a null key, so a null id is answered with null here instead.
        return id == null ? null : HACKS.get(id);
    }

    /** Replace the live table wholesale, keyed by hack id. */
    public static void replace(List<HackDef> hacks) {
        Map<String, HackDef> map = new LinkedHashMap<>();
        for (HackDef h : hacks) {
            // A later definition with the same id replaces an earlier one; Map.copyOf below then
            // throws on a null id or definition.
            map.put(h.id(), h);
        }
        HACKS = Map.copyOf(map);
    }

    @EventBusSubscriber(modid = "sandevistan")
    public static final class Events {
        private Events() {}

        @SubscribeEvent
        public static void reloadListener(AddReloadListenerEvent event) {
            event.addListener(new Loader());
        }

        @SubscribeEvent
        public static void sync(OnDatapackSyncEvent event) {
            HackNetwork.HacksPayload payload = new HackNetwork.HacksPayload(List.copyOf(HACKS.values()));
            event.getRelevantPlayers().forEach(p -> PacketDistributor.sendToPlayer(p, payload));
        }
    }

    static final class Loader extends SimpleJsonResourceReloadListener {
        Loader() {
            super(GSON, "quickhacks");
        }

        @Override
        protected void apply(Map<ResourceLocation, JsonElement> resources, ResourceManager manager, ProfilerFiller profiler) {
            List<HackDef> loaded = new ArrayList<>();
            // Sorting files by ResourceLocation keeps the parse order, and so which file wins a
            // duplicate id, the same on every reload.
            for (var entry : new TreeMap<>(resources).entrySet()) { // deterministic order
                HackDef.CODEC.parse(JsonOps.INSTANCE, entry.getValue())
                        .resultOrPartial(err -> LOG.error("bad quickhack {}: {}", entry.getKey(), err))
                        .ifPresent(loaded::add);
            }
            replace(loaded);
            LOG.info("loaded {} quickhacks", loaded.size());
        }
    }
}
