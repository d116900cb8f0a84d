/*
 * Encodes a firearm action code and an accompanying value as two VarInts. The three action
 * constants share this one record rather than each having its own payload type.
 */
package jp.valrotix.sandevistan.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * A firearm action, keyed by {@code action}: {@link #FIRE}, {@link #RELOAD} or {@link #AIM}.
 */
public record GunPayload(int action, int value) implements CustomPacketPayload {
    /**
     * The codes are 0, 1 and 2, so the action always fits in one VarInt byte. The value is passed
     * through the codec without any check.
     */
    public static final int FIRE = 0;
    public static final int RELOAD = 1;
    public static final int AIM = 2;

    public static final Type<GunPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("sandevistan", "gun"));
    public static final StreamCodec<ByteBuf, GunPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, GunPayload::action,
            ByteBufCodecs.VAR_INT, GunPayload::value,
            GunPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
