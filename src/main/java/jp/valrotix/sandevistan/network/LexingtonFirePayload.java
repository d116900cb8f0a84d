/*
 * Sends one firing flag from client to server. LexingtonPayloads fires the Lexington only when the
 * flag is true.
 */
package jp.valrotix.sandevistan.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record LexingtonFirePayload(boolean firing) implements CustomPacketPayload {
    public static final Type<LexingtonFirePayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("sandevistan", "fire_lexington"));
    /**
     * Hand-built codec that writes the flag as one byte. The decoder reads that byte back, so any
     * nonzero byte decodes as true.
     */
    public static final StreamCodec<ByteBuf, LexingtonFirePayload> STREAM_CODEC = StreamCodec.of(
            (b, p) -> b.writeBoolean(p.firing()), b -> new LexingtonFirePayload(b.readBoolean()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
