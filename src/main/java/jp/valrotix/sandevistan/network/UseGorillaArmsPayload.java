/*
 * Carries a single targetId integer under sandevistan:use_gorilla_arms, encoded as one VarInt by a
 * hand-written codec.
 */
package jp.valrotix.sandevistan.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record UseGorillaArmsPayload(int targetId) implements CustomPacketPayload {
	public static final Type<UseGorillaArmsPayload> TYPE = new Type<>(
			ResourceLocation.fromNamespaceAndPath("sandevistan", "use_gorilla_arms"));

	/**
	 * decode must read exactly what encode writes, in the same order, so adding a field means
	 * changing both methods together.
	 */
	public static final StreamCodec<ByteBuf, UseGorillaArmsPayload> STREAM_CODEC =
	        new StreamCodec<>() {
	            public UseGorillaArmsPayload decode(ByteBuf b) {
	                return new UseGorillaArmsPayload(ByteBufCodecs.VAR_INT.decode(b));
	            }
	            public void encode(ByteBuf b, UseGorillaArmsPayload p) {
	                // A targetId of 300 becomes two bytes, while -1 takes five.
	                ByteBufCodecs.VAR_INT.encode(b, p.targetId);
	            }
	        };

	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
