/*
 * Payload with no fields for sandevistan:activate_blood_pump; its unit codec encodes zero bytes
 * and decodes to one shared instance, so only the packet's arrival carries meaning.
 */
package jp.valrotix.sandevistan.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ActivateBloodPumpPayload() implements CustomPacketPayload {
    public static final Type<ActivateBloodPumpPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("sandevistan", "activate_blood_pump"));
    public static final StreamCodec<ByteBuf, ActivateBloodPumpPayload> STREAM_CODEC = StreamCodec.unit(new ActivateBloodPumpPayload());
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
