package jp.valrotix.sandevistan.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Payload for sandevistan:activate_projectile_launcher that carries a single charged flag.
 */
public record ActivateProjectileLauncherPayload(boolean charged) implements CustomPacketPayload {
    public static final Type<ActivateProjectileLauncherPayload> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("sandevistan", "activate_projectile_launcher"));
    /**
     * The flag is encoded as one boolean and read back the same way; the record has no other
     * fields, so nothing else is on the wire.
     */
    public static final StreamCodec<ByteBuf, ActivateProjectileLauncherPayload> STREAM_CODEC =
        StreamCodec.of(
            (buf, p) -> buf.writeBoolean(p.charged()),
            buf -> new ActivateProjectileLauncherPayload(buf.readBoolean()));

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
