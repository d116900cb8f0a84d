/*
 * Syncs a fixed-point gauge and an event code as two VarInts, so the gauge stays an integer and no
 * float crosses the wire.
 */
package jp.valrotix.sandevistan.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Cyberpsychosis gauge in hundredths, plus an event code. */
public record CyberpsychosisSyncPayload(int hundredths, int eventCode) implements CustomPacketPayload {

    public static final Type<CyberpsychosisSyncPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("sandevistan", "cyberpsychosis_sync"));

    /**
     * hundredths goes first. A gauge of 12.34 travels as 1234, which takes two VarInt bytes, and
     * dividing by 100 recovers 12.34.
     */
    public static final StreamCodec<ByteBuf, CyberpsychosisSyncPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, CyberpsychosisSyncPayload::hundredths,
            ByteBufCodecs.VAR_INT, CyberpsychosisSyncPayload::eventCode,
            CyberpsychosisSyncPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
