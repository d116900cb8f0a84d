/*
 * Carries an action code and an integer value for Nekomata under sandevistan:nekomata. Both are
 * VarInts, and the action is written first.
 */
package jp.valrotix.sandevistan.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record NekomataPayload(int action, int value) implements CustomPacketPayload {
    /**
     * These are the codes for the action field. The codec does not check the range, so any int
     * decodes.
     */
    public static final int FIRE = 0;
    public static final int RELOAD = 1;
    public static final int SCOPE = 2;
    public static final Type<NekomataPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("sandevistan", "nekomata"));
    /**
     * FIRE with value 5 encodes to two bytes, one per VarInt, while a negative value takes five
     * bytes.
     */
    public static final StreamCodec<ByteBuf, NekomataPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, NekomataPayload::action,
            ByteBufCodecs.VAR_INT, NekomataPayload::value,
            NekomataPayload::new
    );
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
