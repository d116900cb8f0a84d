/*
 * Payload for sandevistan:fire_aias that carries one boolean saying whether firing is on or off.
 */
package jp.valrotix.sandevistan.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** 射撃状態（押している間だけ撃つ）の同期。 */
public record AiasFirePayload(boolean firing) implements CustomPacketPayload {
    public static final Type<AiasFirePayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("sandevistan", "fire_aias"));
    /**
     * The writer and reader handle exactly one boolean, in the same order, so the encoded payload
     * is that single flag.
     */
    public static final StreamCodec<ByteBuf, AiasFirePayload> STREAM_CODEC = StreamCodec.of(
        (buf, p) -> buf.writeBoolean(p.firing()), buf -> new AiasFirePayload(buf.readBoolean()));

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
