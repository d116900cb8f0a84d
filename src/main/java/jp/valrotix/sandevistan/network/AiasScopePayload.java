/*
 * Payload for sandevistan:aias_scope that carries one boolean for the scope's on or off state.
 */
package jp.valrotix.sandevistan.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** スコープON/OFFの同期。 */
public record AiasScopePayload(boolean scoped) implements CustomPacketPayload {
    public static final Type<AiasScopePayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("sandevistan", "aias_scope"));
    /**
     * One boolean is written and the same boolean is read back, so the payload is a single flag
     * and holds no other state.
     */
    public static final StreamCodec<ByteBuf, AiasScopePayload> STREAM_CODEC = StreamCodec.of(
        (buf, p) -> buf.writeBoolean(p.scoped()), buf -> new AiasScopePayload(buf.readBoolean()));

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
