/*
 * Payload with no fields registered as sandevistan:activate_militech_berserk; its unit codec
 * writes no bytes and decodes to one shared instance, so the packet arriving is the whole message.
 */
package jp.valrotix.sandevistan.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ActivateMilitechBerserkPayload() implements CustomPacketPayload {
    public static final Type<ActivateMilitechBerserkPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("sandevistan", "activate_militech_berserk"));
    public static final StreamCodec<ByteBuf, ActivateMilitechBerserkPayload> STREAM_CODEC = StreamCodec.unit(new ActivateMilitechBerserkPayload());
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
