/*
 * Pairs an entity id with a tick duration, both as VarInts.
 */
package jp.valrotix.sandevistan.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * A mech crush on the entity {@code entityId}, with a duration of {@code ticks}.
 */
public record MechCrushPayload(int entityId, int ticks) implements CustomPacketPayload {

    public static final Type<MechCrushPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("sandevistan", "mech_crush"));
    /**
     * entityId is read before ticks. A 40-tick crush, two seconds at 20 ticks per second, fits in
     * one byte, while 300 ticks takes two.
     */
    public static final StreamCodec<ByteBuf, MechCrushPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, MechCrushPayload::entityId,
            ByteBufCodecs.VAR_INT, MechCrushPayload::ticks,
            MechCrushPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
