/*
 * Payload with no fields under sandevistan:activate_zeta_tech_berserk; its unit codec encodes
 * nothing and returns the same instance on decode, so receiving it is the only signal.
 */
package jp.valrotix.sandevistan.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ActivateZetaTechBerserkPayload() implements CustomPacketPayload {
    public static final Type<ActivateZetaTechBerserkPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("sandevistan", "activate_zeta_tech_berserk"));
    public static final StreamCodec<ByteBuf, ActivateZetaTechBerserkPayload> STREAM_CODEC = StreamCodec.unit(new ActivateZetaTechBerserkPayload());
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
