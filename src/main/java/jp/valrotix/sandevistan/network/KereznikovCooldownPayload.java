/*
 * Sends a single cooldown length in game ticks as one VarInt.
 */
package jp.valrotix.sandevistan.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** The Kereznikov cooldown in ticks. */
public record KereznikovCooldownPayload(int ticks) implements CustomPacketPayload {
    public static final Type<KereznikovCooldownPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("sandevistan", "kereznikov_cooldown"));
    /**
     * At the usual 20 ticks per second, a 100-tick cooldown means five seconds and encodes in one
     * byte. A 200-tick cooldown needs two bytes, since one byte holds only up to 127.
     */
    public static final StreamCodec<ByteBuf, KereznikovCooldownPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, KereznikovCooldownPayload::ticks,
            KereznikovCooldownPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
