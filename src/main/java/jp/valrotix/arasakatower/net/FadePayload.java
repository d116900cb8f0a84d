/*
 * Packet sent from server to client that carries three fade durations. TowerNetwork passes them to
 * ClientHooks.fade in record order: fade out, hold, then fade in.
 */
package jp.valrotix.arasakatower.net;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record FadePayload(int fadeOut, int hold, int fadeIn) implements CustomPacketPayload {
    public static final Type<FadePayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("arasakatower", "fade"));
    /**
     * Fields are written and read in declaration order, so reordering them changes the wire layout
     * both sides must share.
     */
    public static final StreamCodec<ByteBuf, FadePayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, FadePayload::fadeOut,
            ByteBufCodecs.VAR_INT, FadePayload::hold,
            ByteBufCodecs.VAR_INT, FadePayload::fadeIn,
            FadePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
