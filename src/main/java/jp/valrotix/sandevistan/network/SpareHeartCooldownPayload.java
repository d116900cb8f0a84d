/*
 * Carries a single tick count for the spare heart cooldown under sandevistan:spare_heart_cooldown,
 * encoded as one VarInt.
 */
package jp.valrotix.sandevistan.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SpareHeartCooldownPayload(int ticks) implements CustomPacketPayload {
	public static final Type<SpareHeartCooldownPayload> TYPE = new Type<>(
			ResourceLocation.fromNamespaceAndPath("sandevistan", "spare_heart_cooldown"));

	/**
	 * A value from 0 to 127 takes one byte, and 600 takes two, because VarInt fits 128 to 16383 in
	 * two bytes.
	 */
	public static final StreamCodec<ByteBuf, SpareHeartCooldownPayload> STREAM_CODEC = StreamCodec.composite(
			ByteBufCodecs.VAR_INT,
			SpareHeartCooldownPayload::ticks,
			SpareHeartCooldownPayload::new);

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
