/*
 * Payload with no fields, registered as sandevistan:activate_any_berserk; its unit codec writes no
 * bytes and always decodes to one shared instance, so the packet arriving is the whole message.
 */
package jp.valrotix.sandevistan.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ActivateAnyBerserkPayload() implements CustomPacketPayload {
    public static final Type<ActivateAnyBerserkPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("sandevistan", "activate_any_berserk"));
    public static final StreamCodec<ByteBuf, ActivateAnyBerserkPayload> STREAM_CODEC = StreamCodec.unit(new ActivateAnyBerserkPayload());
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
