/*
 * Registers the progression packets and provides the server-to-client sync of a player's progress
 * data. Three client-to-server requests (allocate an attribute point, buy a perk, refund a perk)
 * each run on the main thread and change the sender's data through ProgressAttachments.update. The
 * sync packet carries a whole ProgressData encoded with its Codec, and the client hands it to
 * ProgressClient.apply.
 */
package jp.valrotix.sandevistan.progress;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.network.PacketDistributor;
import jp.valrotix.nf.neoforge.network.event.RegisterPayloadHandlersEvent;
import jp.valrotix.nf.neoforge.network.registration.PayloadRegistrar;
import jp.valrotix.sandevistan.client.ProgressClient;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

@EventBusSubscriber(modid = "sandevistan", bus = EventBusSubscriber.Bus.MOD)
public final class ProgressNetwork {
    private ProgressNetwork() {}

    /** パーク関連の通信 ＋ 成長データ同期・能力値の割り振り・パークの購入と返却 */
    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // Version "1" is the channel version; optional() lets a client or server without these
        // payloads still connect.
        PayloadRegistrar r = event.registrar("1").optional();
        // PerkNet registers its perk packets on the same registrar, so they share this version and
        // the optional setting.
        PerkNet.register(r);
        r.playToClient(SyncPayload.TYPE, SyncPayload.STREAM_CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> ProgressClient.apply(p.data())));
        r.playToServer(AllocatePayload.TYPE, AllocatePayload.STREAM_CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> {
                    // The request only acts when the context player is a ServerPlayer; otherwise
                    // it is dropped silently.
                    if (ctx.player() instanceof ServerPlayer sp) {
                        // The integer from the packet is passed as is to spendAttributePoint.
                        ProgressAttachments.update(sp, d -> d.spendAttributePoint(p.attribute()));
                    }
                }));
        r.playToServer(BuyPerkPayload.TYPE, BuyPerkPayload.STREAM_CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> {
                    if (ctx.player() instanceof ServerPlayer sp) {
                        ProgressAttachments.update(sp,
                                d -> PerkTrees.checkBuy(d, p.id()) == null ? PerkTrees.buy(d, p.id()) : d);
                    }
                }));
        r.playToServer(RefundPerkPayload.TYPE, RefundPerkPayload.STREAM_CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> {
                    if (ctx.player() instanceof ServerPlayer sp) {
                        ProgressAttachments.update(sp,
                                d -> PerkTrees.checkRefund(d, p.id()) == null ? PerkTrees.refund(d, p.id()) : d);
                    }
                }));
    }

    /** 能力値に1ポイント割り振る要求 */
    public record AllocatePayload(int attribute) implements CustomPacketPayload {
        public static final Type<AllocatePayload> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("sandevistan", "progress_allocate"));
        public static final StreamCodec<RegistryFriendlyByteBuf, AllocatePayload> STREAM_CODEC =
                StreamCodec.composite(ByteBufCodecs.VAR_INT, AllocatePayload::attribute, AllocatePayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** パーク購入要求 */
    public record BuyPerkPayload(String id) implements CustomPacketPayload {
        public static final Type<BuyPerkPayload> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("sandevistan", "progress_buy_perk"));
        public static final StreamCodec<RegistryFriendlyByteBuf, BuyPerkPayload> STREAM_CODEC =
                StreamCodec.composite(ByteBufCodecs.STRING_UTF8, BuyPerkPayload::id, BuyPerkPayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record RefundPerkPayload(String id) implements CustomPacketPayload {
        public static final Type<RefundPerkPayload> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("sandevistan", "progress_refund_perk"));
        public static final StreamCodec<RegistryFriendlyByteBuf, RefundPerkPayload> STREAM_CODEC =
                StreamCodec.composite(ByteBufCodecs.STRING_UTF8, RefundPerkPayload::id, RefundPerkPayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record SyncPayload(ProgressData data) implements CustomPacketPayload {
        public static final Type<SyncPayload> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("sandevistan", "progress_sync"));
        public static final StreamCodec<RegistryFriendlyByteBuf, SyncPayload> STREAM_CODEC =
                ByteBufCodecs.fromCodecWithRegistries(ProgressData.CODEC)
                        .map(SyncPayload::new, SyncPayload::data);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** 成長データを本人のクライアントへ同期する */
    public static void sync(ServerPlayer player) {
        // Sends a full snapshot of the current data to that one player only.
        PacketDistributor.sendToPlayer(player, new SyncPayload(ProgressAttachments.get(player)));
    }
}
