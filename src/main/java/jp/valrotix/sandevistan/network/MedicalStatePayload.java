/*
 * Reports a charge count and a cooldown as two VarInts. The cooldown is measured in milliseconds,
 * not ticks.
 */
package jp.valrotix.sandevistan.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * The medical charge count and the cooldown in milliseconds.
 */
public record MedicalStatePayload(int charges, int cooldownMillis) implements CustomPacketPayload {

    public static final Type<MedicalStatePayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("sandevistan", "medical_state"));
    /**
     * charges comes first. A 5000 ms cooldown encodes in two bytes, since 5000 is above 127 but
     * below 16384. Values above 16383 grow to three bytes.
     */
    public static final StreamCodec<ByteBuf, MedicalStatePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, MedicalStatePayload::charges,
            ByteBufCodecs.VAR_INT, MedicalStatePayload::cooldownMillis,
            MedicalStatePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
