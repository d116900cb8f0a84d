/*
 * Empty message for the quick immunoblocker action. Nothing is written to the buffer, and every
 * decode yields the shared INSTANCE.
 */
package jp.valrotix.sandevistan.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record QuickImmunoblockerPayload() implements CustomPacketPayload {
	public static final QuickImmunoblockerPayload INSTANCE = new QuickImmunoblockerPayload();
	public static final Type<QuickImmunoblockerPayload> TYPE = new Type<>(
			ResourceLocation.fromNamespaceAndPath("sandevistan", "quick_immunoblocker"));

	/**
	 * This is a record with no fields, so all its instances are equal, and decoding to the single
	 * INSTANCE loses nothing.
	 */
	public static final StreamCodec<ByteBuf, QuickImmunoblockerPayload> STREAM_CODEC = StreamCodec.unit(INSTANCE);

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
