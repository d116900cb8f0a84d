/*
 * Sends cyberdeck data from the server to one client over two registered payloads. The deck-table
 * payload wholesale replaces the client's DeckRegistry, and the state payload, built by sync from
 * the player's DeckState plus a live maxRam, is handed to DeckHud. Both handlers defer their work
 * through enqueueWork, so the registry and HUD change on the client's main thread instead of the
 * network thread.
 */
package jp.valrotix.sandevistan.cyberdeck;

import java.util.List;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.network.PacketDistributor;
import jp.valrotix.nf.neoforge.network.event.RegisterPayloadHandlersEvent;
import jp.valrotix.nf.neoforge.network.registration.PayloadRegistrar;
import jp.valrotix.sandevistan.client.DeckHud;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * Two payloads:
 * <ul>
 *   <li>{@link DecksPayload} S→C — the deck registry table.</li>
 *   <li>{@link StateSync} S→C — a player's current deck + RAM + maxRam, sent by {@link #sync}.</li>
 * </ul>
 */
public final class DeckNetwork {

    private DeckNetwork() {}

    /** Push current deck/RAM state to {@code player}'s client. */
    public static void sync(ServerPlayer player) {
        // maxRam is recomputed here, not read from DeckState, so the gauge cap follows current
        // progression and cyberware; e.g. progression 2, deck RAM 6 and no cyberware send a cap of
        // 8.
        DeckState s = DeckState.get(player);
        PacketDistributor.sendToPlayer(player,
                new StateSync(s.deckId(), s.ram(), CyberdeckLogic.maxRam(player)));
    }

    @EventBusSubscriber(modid = "sandevistan", bus = EventBusSubscriber.Bus.MOD)
    public static final class Registration {

        private Registration() {}

        @SubscribeEvent
        public static void register(RegisterPayloadHandlersEvent event) {
            // Version "1" must match on both sides; optional() lets a connection go ahead when the
            // other side lacks these payloads.
            PayloadRegistrar reg = event.registrar("1").optional();

            reg.playToClient(DecksPayload.TYPE, DecksPayload.STREAM_CODEC,
                    (payload, ctx) -> ctx.enqueueWork(() -> DeckRegistry.replace(payload.decks())));
            reg.playToClient(StateSync.TYPE, StateSync.STREAM_CODEC,
                    (payload, ctx) -> ctx.enqueueWork(() -> DeckHud.apply(payload)));
        }
    }

    /** S→C: the full deck table the client fills its {@code DeckRegistry} from. */
    public record DecksPayload(List<DeckDef> decks) implements CustomPacketPayload {
        public static final Type<DecksPayload> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("sandevistan", "cyberdeck_table"));
        /**
         * The list is encoded through DeckDef.CODEC, so a field added to the codec travels without
         * changing this payload.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, DecksPayload> STREAM_CODEC =
                ByteBufCodecs.fromCodecWithRegistries(DeckDef.CODEC.listOf())
                        .map(DecksPayload::new, DecksPayload::decks);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** S→C: a player's current deck, RAM gauge value, and its cap. */
    public record StateSync(String deckId, float ram, int maxRam) implements CustomPacketPayload {
        public static final Type<StateSync> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("sandevistan", "cyberdeck_state"));
        /**
         * Field order here is the wire layout; ram stays a float so fractional regen shows, while
         * maxRam is whole and at least 1.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, StateSync> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, StateSync::deckId,
                ByteBufCodecs.FLOAT, StateSync::ram,
                ByteBufCodecs.VAR_INT, StateSync::maxRam,
                StateSync::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
