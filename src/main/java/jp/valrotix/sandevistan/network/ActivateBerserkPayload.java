/*
 * Payload with no fields, identified as sandevistan:activate_berserk; the unit codec puts nothing
 * on the wire and always yields the same instance, so receiving it is the only signal.
 */
package jp.valrotix.sandevistan.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ActivateBerserkPayload() implements CustomPacketPayload {
    public static final Type<ActivateBerserkPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("sandevistan", "activate_berserk"));
    public static final StreamCodec<ByteBuf, ActivateBerserkPayload> STREAM_CODEC = StreamCodec.unit(new ActivateBerserkPayload());
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
