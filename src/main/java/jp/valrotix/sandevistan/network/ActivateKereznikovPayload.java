/*
 * Payload with no fields under sandevistan:activate_kereznikov; the unit codec writes nothing and
 * returns the same instance on decode, so only the packet's arrival carries meaning.
 */
package jp.valrotix.sandevistan.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ActivateKereznikovPayload() implements CustomPacketPayload {
    public static final Type<ActivateKereznikovPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("sandevistan", "activate_kereznikov"));
    public static final StreamCodec<ByteBuf, ActivateKereznikovPayload> STREAM_CODEC = StreamCodec.unit(new ActivateKereznikovPayload());
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
