/*
 * Carries a flags integer and a damage integer under sandevistan:nekomata_shot. Both are VarInts,
 * written flags first and then damage, and read back into the constructor in that order.
 */
package jp.valrotix.sandevistan.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record NekomataShotPayload(int flags, int damage) implements CustomPacketPayload {
    public static final Type<NekomataShotPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("sandevistan", "nekomata_shot"));
    /**
     * A negative damage value still round-trips, but it costs five bytes on the wire instead of
     * one or two.
     */
    public static final StreamCodec<ByteBuf, NekomataShotPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, NekomataShotPayload::flags,
            ByteBufCodecs.VAR_INT, NekomataShotPayload::damage,
            NekomataShotPayload::new
    );
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
