/*
 * Defines the three Eddies network payloads and their wire codecs, and registers a handler for
 * each. The server sends Balance to sync a player's balance and OpenShop to show a shop's entries.
 * The client sends Buy with the shop entity id, entry index and count, which the server forwards
 * to Shop.buy. Every handler defers its work to the game thread through enqueueWork instead of
 * acting on the network thread.
 */
package jp.valrotix.sandevistan.eddies;

import java.util.List;

import jp.valrotix.nf.neoforge.network.PacketDistributor;
import jp.valrotix.nf.neoforge.network.registration.PayloadRegistrar;
import jp.valrotix.sandevistan.client.EddieClient;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** Eddies のネットワーク：残高同期(S2C)・ショップ開く(S2C)・購入(C2S)。 */
public final class EddieNet {

    private EddieNet() {}

    /**
     * Must run with the mod's payload registrar before any of these payloads is sent, because each
     * type needs its codec and handler registered.
     */
    public static void register(PayloadRegistrar r) {
        r.playToClient(Balance.TYPE, Balance.STREAM_CODEC, (p, ctx) ->
                ctx.enqueueWork(() -> EddieClient.balance(p.value())));
        r.playToClient(OpenShop.TYPE, OpenShop.STREAM_CODEC, (p, ctx) ->
                ctx.enqueueWork(() -> EddieClient.openShop(p)));
        r.playToServer(Buy.TYPE, Buy.STREAM_CODEC, (p, ctx) ->
                ctx.enqueueWork(() -> {
                    // A request whose sender is not a server player is silently dropped.
                    if (ctx.player() instanceof ServerPlayer sp) Shop.buy(sp, p.entityId(), p.index(), p.times());
                }));
    }

    public static void sendBalance(ServerPlayer sp) {
        // Skips players without a network connection yet, so Eddies.set can run before login
        // without sending anything. The login handler in Eddies resends the balance afterwards.
        if (sp.connection != null) PacketDistributor.sendToPlayer(sp, new Balance(Eddies.balance(sp)));
    }

    /**
     * One shop row: an item stack and its price in Eddies, written to the buffer in that order.
     */
    public record Entry(net.minecraft.world.item.ItemStack stack, long price) {
        public static final StreamCodec<RegistryFriendlyByteBuf, Entry> STREAM_CODEC = StreamCodec.composite(
                ItemStack.STREAM_CODEC, Entry::stack,
                ByteBufCodecs.VAR_LONG, Entry::price,
                Entry::new);
    }

    /** 残高同期 S→C。 */
    public record Balance(long value) implements CustomPacketPayload {
        public static final Type<Balance> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("sandevistan", "eddies_balance"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Balance> STREAM_CODEC =
                StreamCodec.composite(ByteBufCodecs.VAR_LONG, Balance::value, Balance::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** ショップ画面を開く S→C。 */
    public record OpenShop(int entityId, String title, List<Entry> entries) implements CustomPacketPayload {
        public static final Type<OpenShop> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("sandevistan", "eddies_shop"));
        /**
         * Field order here is the wire order and must match when decoding. The entry list is
         * written with its length first.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, OpenShop> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, OpenShop::entityId,
                ByteBufCodecs.STRING_UTF8, OpenShop::title,
                Entry.STREAM_CODEC.apply(ByteBufCodecs.list()), OpenShop::entries,
                OpenShop::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** 購入リクエスト C→S。 */
    public record Buy(int entityId, int index, int times) implements CustomPacketPayload {
        public static final Type<Buy> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("sandevistan", "eddies_buy"));
        /**
         * All three ints are variable-length, so values below 128 take one byte each.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Buy> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Buy::entityId,
                ByteBufCodecs.VAR_INT, Buy::index,
                ByteBufCodecs.VAR_INT, Buy::times,
                Buy::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
