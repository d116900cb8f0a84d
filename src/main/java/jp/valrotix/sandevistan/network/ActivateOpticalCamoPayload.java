/*
 * Payload with no fields identified as sandevistan:activate_optical_camo; its unit codec writes
 * zero bytes and decodes to one shared instance, so receiving it is the only signal.
 */
package jp.valrotix.sandevistan.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ActivateOpticalCamoPayload() implements CustomPacketPayload {
    public static final Type<ActivateOpticalCamoPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("sandevistan", "activate_optical_camo"));
    public static final StreamCodec<ByteBuf, ActivateOpticalCamoPayload> STREAM_CODEC = StreamCodec.unit(new ActivateOpticalCamoPayload());
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
