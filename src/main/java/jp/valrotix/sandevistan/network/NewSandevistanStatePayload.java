/*
 * Holds sandevistan state for the client: an active flag, a duration in milliseconds and a
 * recovered-cooldown value in milliseconds. On the wire it is one boolean followed by two VarInts.
 */
package jp.valrotix.sandevistan.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record NewSandevistanStatePayload(
		boolean active,
		int durationMillis,
		int cooldownRecoveredMillis) implements CustomPacketPayload {
	public static final Type<NewSandevistanStatePayload> TYPE = new Type<>(
			ResourceLocation.fromNamespaceAndPath("sandevistan", "new_sandevistan_state"));

	/**
	 * Both sides must use the same field order. For example, active true with 3000 and 500 encodes
	 * as one boolean byte, two bytes for 3000 and two bytes for 500, five bytes in total.
	 */
	public static final StreamCodec<ByteBuf, NewSandevistanStatePayload> STREAM_CODEC = StreamCodec.composite(
			ByteBufCodecs.BOOL,
			NewSandevistanStatePayload::active,
			ByteBufCodecs.VAR_INT,
			NewSandevistanStatePayload::durationMillis,
			ByteBufCodecs.VAR_INT,
			NewSandevistanStatePayload::cooldownRecoveredMillis,
			NewSandevistanStatePayload::new);

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
