/*
 * Holds the current set of cyberdeck definitions loaded from data pack JSON in the cyberdecks
 * directory, and ships them to clients. On each resource reload, the Loader (registered through
 * the reload-listener event) parses every file with DeckDef.CODEC. It hands the results to
 * replace, which swaps in a new immutable map keyed by deck id. When the data pack sync event
 * fires, the whole current map is sent to the players the event names, so clients get the decks
 * the server last loaded.
 */
package jp.valrotix.sandevistan.cyberdeck;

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

/** データパック管理。リロードで同期。 */
public final class DeckRegistry {

    private static final Logger LOG = LoggerFactory.getLogger("sandevistan/decks");
    private static final Gson GSON = new Gson();

    /**
     * The map is replaced wholesale and never mutated. The volatile write lets readers on other
     * threads see either the old map or the new one, complete.
     */
    private static volatile Map<String, DeckDef> DECKS = Map.of();

    private DeckRegistry() {}

    public static Collection<DeckDef> all() {
        return DECKS.values();
    }

    public static DeckDef get(String id) {
        return id == null ? null : DECKS.get(id);
    }

    /**
     * When two decks share an id, the later one wins. Map.copyOf throws if any id or deck is null.
     */
    public static void replace(List<DeckDef> decks) {
        Map<String, DeckDef> map = new LinkedHashMap<>();
        for (DeckDef d : decks) map.put(d.id(), d);
        DECKS = Map.copyOf(map);
    }

    @EventBusSubscriber(modid = "sandevistan")
    public static final class Events {
        private Events() {}

        @SubscribeEvent
        public static void reloadListener(AddReloadListenerEvent event) {
            // A fresh Loader is added on every reload event, so each reload reparses all deck
            // files from scratch.
            event.addListener(new Loader());
        }

        @SubscribeEvent
        public static void sync(OnDatapackSyncEvent event) {
            DeckNetwork.DecksPayload payload = new DeckNetwork.DecksPayload(List.copyOf(DECKS.values()));
            event.getRelevantPlayers().forEach(p -> PacketDistributor.sendToPlayer(p, payload));
        }
    }

    static final class Loader extends SimpleJsonResourceReloadListener {
        Loader() {
            super(GSON, "cyberdecks");
        }

        @Override
        protected void apply(Map<ResourceLocation, JsonElement> json, ResourceManager rm, ProfilerFiller profiler) {
            List<DeckDef> decks = new ArrayList<>();
            // Sorting by resource location makes the order, and so which duplicate id wins, the
            // same on every reload.
            for (Map.Entry<ResourceLocation, JsonElement> e : new TreeMap<>(json).entrySet()) {
                // Entries that fail to decode are logged with their resource id. resultOrPartial
                // still passes on a partial result when the codec produces one.
                DeckDef.CODEC.parse(JsonOps.INSTANCE, e.getValue())
                        .resultOrPartial(err -> LOG.error("bad cyberdeck {}: {}", e.getKey(), err))
                        .ifPresent(decks::add);
            }
            replace(decks);
            LOG.info("loaded {} cyberdecks", decks.size());
        }
    }
}
