/*
 * Payload with no fields for sandevistan:activate_moore_tech_berserk; the unit codec encodes
 * nothing and always decodes to the same instance, so only the packet's arrival carries meaning.
 */
package jp.valrotix.sandevistan.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ActivateMooreTechBerserkPayload() implements CustomPacketPayload {
    public static final Type<ActivateMooreTechBerserkPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("sandevistan", "activate_moore_tech_berserk"));
    public static final StreamCodec<ByteBuf, ActivateMooreTechBerserkPayload> STREAM_CODEC = StreamCodec.unit(new ActivateMooreTechBerserkPayload());
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
