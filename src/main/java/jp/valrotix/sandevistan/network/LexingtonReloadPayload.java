/*
 * Sends one reloading flag to the server. LexingtonPayloads picks the Aias or Lexington reload
 * from the player's main-hand item.
 */
package jp.valrotix.sandevistan.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record LexingtonReloadPayload(boolean reloading) implements CustomPacketPayload {
    public static final Type<LexingtonReloadPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("sandevistan", "reload_lexington"));
    /**
     * Encodes the flag as a single byte, using the same hand-built pattern as
     * LexingtonFirePayload. On receipt a false flag is ignored.
     */
    public static final StreamCodec<ByteBuf, LexingtonReloadPayload> STREAM_CODEC = StreamCodec.of(
            (b, p) -> b.writeBoolean(p.reloading()), b -> new LexingtonReloadPayload(b.readBoolean()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
