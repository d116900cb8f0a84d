/*
 * Carries no fields, so encoding writes nothing and every decoded packet is the one instance made
 * for STREAM_CODEC. The handler therefore reacts to the packet's arrival alone.
 */
package jp.valrotix.sandevistan.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Client→Server: R key press for Moore Tech Berserk.
 */
public record ToggleMooreTechBerserkV2Payload() implements CustomPacketPayload {
	/**
	 * MooreTechBerserkV2Payloads registers this id, and its handler calls
	 * BerserkAbility.tryActivateFromRKey.
	 */
	public static final Type<ToggleMooreTechBerserkV2Payload> TYPE = new Type<>(
			ResourceLocation.fromNamespaceAndPath("sandevistan", "toggle_moore_tech_berserk_v2"));

	public static final StreamCodec<ByteBuf, ToggleMooreTechBerserkV2Payload> STREAM_CODEC =
			StreamCodec.unit(new ToggleMooreTechBerserkV2Payload());

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
