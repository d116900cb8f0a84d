/*
 * Carries a screen shake from server to client as a custom payload under the
 * sandevistan:screen_shake type. Its stream codec writes the strength as a float, then the tick
 * count as a var-int, and reads them back in the same order to build the record.
 */
package jp.valrotix.sandevistan.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** A screen shake for the client: its strength and how many ticks it lasts. */
public record ScreenShakePayload(float strength, int ticks) implements CustomPacketPayload {
    public static final Type<ScreenShakePayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("sandevistan", "screen_shake"));
    /**
     * The order of the pairs fixes the wire layout, so both sides must use this same codec;
     * reordering them would misread packets written the old way.
     */
    public static final StreamCodec<ByteBuf, ScreenShakePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.FLOAT, ScreenShakePayload::strength,
            ByteBufCodecs.VAR_INT, ScreenShakePayload::ticks,
            ScreenShakePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
