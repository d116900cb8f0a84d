/*
 * Payload with no fields whose id is simply sandevistan:activate; the unit codec writes no bytes
 * and always decodes to one shared instance, so only the packet's arrival carries meaning.
 */
package jp.valrotix.sandevistan.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ActivateSandevistanPayload() implements CustomPacketPayload {
    public static final Type<ActivateSandevistanPayload> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("sandevistan", "activate"));
    public static final StreamCodec<ByteBuf, ActivateSandevistanPayload> STREAM_CODEC =
        StreamCodec.unit(new ActivateSandevistanPayload());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
