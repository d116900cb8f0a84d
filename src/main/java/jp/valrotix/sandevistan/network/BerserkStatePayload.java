/*
 * Carries whether berserk is active and how many ticks remain, as one boolean byte followed by a
 * VarInt.
 */
package jp.valrotix.sandevistan.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record BerserkStatePayload(boolean active, int remainingTicks) implements CustomPacketPayload {
    /**
     * Both sides use the id sandevistan:berserk_state to match this payload to its codec and
     * handler.
     */
    public static final Type<BerserkStatePayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("sandevistan", "berserk_state"));
    /**
     * Fields are written and read in this order, so swapping them would misread the stream.
     * remainingTicks of 100 fits in one byte.
     */
    public static final StreamCodec<ByteBuf, BerserkStatePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, BerserkStatePayload::active,
            ByteBufCodecs.VAR_INT, BerserkStatePayload::remainingTicks,
            BerserkStatePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
