/*
 * Loads perk definitions from data packs on each resource reload and sends the whole catalogue to
 * clients. On the server, the listener added on reload reads every JSON file under the perks
 * folder in key order, decodes each entry with the perk codec, and hands the collected list to
 * PerkTrees.reload. On datapack sync, the current PerkTrees.all() catalogue is wrapped in one
 * payload and sent to each relevant player. The client handler registered on the mod bus replaces
 * its own PerkTrees catalogue with the received list on the game thread, so both sides decode
 * perks through the same codec.
 */
package jp.valrotix.sandevistan.progress;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.mojang.serialization.JsonOps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.AddReloadListenerEvent;
import jp.valrotix.nf.neoforge.event.OnDatapackSyncEvent;
import jp.valrotix.nf.neoforge.network.PacketDistributor;
import jp.valrotix.nf.neoforge.network.event.RegisterPayloadHandlersEvent;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Data-driven perk definitions: loaded from the {@code perks} folder of data
 * packs on reload and synced to clients on datapack sync.
 */
@EventBusSubscriber(modid = "sandevistan")
public final class PerkData {
    private static final Logger LOG = LoggerFactory.getLogger("sandevistan/perks");
    private static final Gson GSON = new Gson();

    private PerkData() {
    }

    @SubscribeEvent
    public static void reloadListener(AddReloadListenerEvent event) {
        // A new Loader is added on every reload event, so each reload rescans the perks files.
        event.addListener(new Loader());
    }

    @SubscribeEvent
    public static void sync(OnDatapackSyncEvent event) {
        // One payload is built from whatever PerkTrees holds at sync time and shared by all
        // recipients.
        PerksPayload payload = new PerksPayload(PerkTrees.all());
        event.getRelevantPlayers().forEach(player -> PacketDistributor.sendToPlayer(player, payload));
    }

    /**
     * {@code data/<ns>/perks/**} files, each a JSON array of perk objects or an
     * object with a {@code perks} array.
     */
    static final class Loader extends SimpleJsonResourceReloadListener {
        Loader() {
            // Gson parses each file found under data/<namespace>/perks/ before apply receives the
            // map.
            super(GSON, "perks");
        }

        @Override
        protected void apply(Map<ResourceLocation, JsonElement> files, ResourceManager resources, ProfilerFiller profiler) {
            List<PerkTrees.Perk> found = new ArrayList<>();
            // Sorted by id so the load order is stable.
            for (Map.Entry<ResourceLocation, JsonElement> file : files.entrySet().stream()
                    .sorted(Map.Entry.comparingByKey()).toList()) {
                // Two file shapes are accepted: a top-level array, or an object whose perks key
                // holds an array; for example, {"perks": {}} yields null here.
                JsonArray array = file.getValue().isJsonArray()
                        ? file.getValue().getAsJsonArray()
                        : file.getValue().isJsonObject() && file.getValue().getAsJsonObject().has("perks") && file.getValue().getAsJsonObject().get("perks").isJsonArray()
                        ? file.getValue().getAsJsonObject().getAsJsonArray("perks") : null;
                // Unreadable shapes are skipped after a warning, so one bad file does not stop the
                // other files.
                if (array == null) {
                    LOG.warn("{}: expected a JSON array of perks", file.getKey());
                    continue;
                }
                for (JsonElement element : array) {
                    // resultOrPartial logs each error and still adds a partial result if the codec
                    // yields one; an entry that fails outright is dropped without stopping the
                    // rest of the array.
                    PerkTrees.Perk.CODEC.parse(JsonOps.INSTANCE, element)
                            .resultOrPartial(error -> LOG.warn("{}: bad perk: {}", file.getKey(), error))
                            .ifPresent(found::add);
                }
            }
            LOG.info("Loaded {} perks from {} files", found.size(), files.size());
            // The list is passed even when empty, such as when no perks files exist.
            PerkTrees.reload(found);
        }
    }

    /** The full catalogue, server to client. */
    public record PerksPayload(List<PerkTrees.Perk> perks) implements CustomPacketPayload {
        public static final Type<PerksPayload> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("sandevistan", "perk_defs"));
        /**
         * The JSON codec's list form is turned into a registry-aware stream codec, and map wraps
         * and unwraps the record's list.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, PerksPayload> STREAM_CODEC =
                ByteBufCodecs.fromCodecWithRegistries(PerkTrees.Perk.CODEC.listOf())
                        .map(PerksPayload::new, PerksPayload::perks);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    @EventBusSubscriber(modid = "sandevistan", bus = EventBusSubscriber.Bus.MOD)
    public static final class Net {
        private Net() {
        }

        @SubscribeEvent
        public static void register(RegisterPayloadHandlersEvent event) {
            // Protocol version "1", marked optional so the channel need not be present on the
            // other side.
            event.registrar("1").optional().playToClient(
                    PerksPayload.TYPE, PerksPayload.STREAM_CODEC,
                    (payload, context) -> context.enqueueWork(() -> PerkTrees.reload(payload.perks())));
        }
    }
}
