/*
 * Carries one integer capacity bonus from server to client. ImmunoblockerPayloads registers it as
 * client-bound and stores it through setClientBonus.
 */
package jp.valrotix.sandevistan.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ImmunoblockerStatePayload(int capacityBonus) implements CustomPacketPayload {
    public static final Type<ImmunoblockerStatePayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("sandevistan", "immunoblocker_state"));
    /**
     * Single-field composite codec that writes one VarInt. A bonus of 3 costs one byte, while a
     * negative bonus costs five.
     */
    public static final StreamCodec<ByteBuf, ImmunoblockerStatePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, ImmunoblockerStatePayload::capacityBonus,
            ImmunoblockerStatePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
