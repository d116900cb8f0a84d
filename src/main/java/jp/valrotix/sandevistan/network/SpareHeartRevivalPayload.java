/*
 * Carries one stage number for the spare heart revival under sandevistan:spare_heart_revival,
 * written as a single VarInt.
 */
package jp.valrotix.sandevistan.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SpareHeartRevivalPayload(int stage) implements CustomPacketPayload {
	public static final Type<SpareHeartRevivalPayload> TYPE = new Type<>(
			ResourceLocation.fromNamespaceAndPath("sandevistan", "spare_heart_revival"));

	/**
	 * The codec accepts any int stage. Small stages such as 0 to 127 take a single byte on the
	 * wire.
	 */
	public static final StreamCodec<ByteBuf, SpareHeartRevivalPayload> STREAM_CODEC = StreamCodec.composite(
			ByteBufCodecs.VAR_INT,
			SpareHeartRevivalPayload::stage,
			SpareHeartRevivalPayload::new);

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
