/*
 * Registers two client-to-server payloads and their handlers on the given registrar, so register
 * must be called during payload registration. Charge carries the held tick count as a var-int and
 * hands it to KatanaItem.chargedSlash; Phone carries one int and triggers Story.lostPhone. Both
 * handlers run their body through enqueueWork and act only when the sender is a ServerPlayer.
 */
package jp.valrotix.sandevistan.extra;

import jp.valrotix.nf.neoforge.network.registration.PayloadRegistrar;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/** 刀の蓄力斬と電話のクライアント→サーバ通信。構え解放時はサーバへ蓄力tickを送る。 */
public final class KatanaNet {
    private KatanaNet() {}

    /**
     * The ticks value is not checked here; chargedSlash rejects short or negative charges and caps
     * the ratio at full charge.
     */
    public record Charge(int ticks) implements CustomPacketPayload {
        public static final Type<Charge> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("sandevistan", "katana_charge"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Charge> STREAM_CODEC =
                StreamCodec.composite(ByteBufCodecs.VAR_INT, Charge::ticks, Charge::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Only the packet's arrival matters; the handler never reads the int.
     */
    public record Phone(int unused) implements CustomPacketPayload {
        public static final Type<Phone> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("sandevistan", "fixer_phone"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Phone> STREAM_CODEC =
                StreamCodec.composite(ByteBufCodecs.VAR_INT, Phone::unused, Phone::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public static void register(PayloadRegistrar r) {
        r.playToServer(Charge.TYPE, Charge.STREAM_CODEC, (p, c) -> c.enqueueWork(() -> {
            if (c.player() instanceof ServerPlayer sp) {
                KatanaItem.chargedSlash(sp, p.ticks());
            }
        }));
        // 電話：サーバ側で処理
        r.playToServer(Phone.TYPE, Phone.STREAM_CODEC, (p, c) -> c.enqueueWork(() -> {
            if (c.player() instanceof ServerPlayer sp) Story.lostPhone(sp);
        }));
    }
}
