/*
 * Sends one player's wanted-star count, blink flag and MAXTAC flag from the server to that
 * player's client. sync reads the player's WantedData through WantedAttachments and sends it as a
 * WantedPayload. register runs on the mod event bus and declares the payload as play-to-client
 * under protocol version "1". Its handler passes the three values on to WantedClient.apply through
 * the context's work queue.
 */
package jp.valrotix.sandevistan.wanted;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.network.PacketDistributor;
import jp.valrotix.nf.neoforge.network.event.RegisterPayloadHandlersEvent;
import jp.valrotix.sandevistan.client.WantedClient;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/** S→C で手配星・点滅・MAXTAC 状態を同期する。 */
@EventBusSubscriber(modid = "sandevistan", bus = EventBusSubscriber.Bus.MOD)
public final class WantedNetwork {

    private WantedNetwork() {}

    public record WantedPayload(int stars, boolean blinking, boolean maxtac) implements CustomPacketPayload {
        public static final Type<WantedPayload> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("sandevistan", "wanted_sync"));
        /**
         * The field order in composite must match the record constructor: stars as a var-int, then
         * blinking, then maxtac.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, WantedPayload> STREAM_CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.VAR_INT, WantedPayload::stars,
                        ByteBufCodecs.BOOL, WantedPayload::blinking,
                        ByteBufCodecs.BOOL, WantedPayload::maxtac,
                        WantedPayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public static void sync(ServerPlayer player) {
        WantedData d = WantedAttachments.get(player);
        // The client sees only what is sent here, so this must be called again after each change
        // to the player's WantedData.
        PacketDistributor.sendToPlayer(player, new WantedPayload(d.stars(), d.blinking(), d.maxtac()));
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // optional() marks the channel as not required, so a peer without it can still connect.
        event.registrar("1").optional().playToClient(
                WantedPayload.TYPE, WantedPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() ->
                        WantedClient.apply(payload.stars(), payload.blinking(), payload.maxtac())));
    }
}
