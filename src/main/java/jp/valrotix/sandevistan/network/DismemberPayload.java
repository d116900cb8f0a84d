/*
 * Names one entity and the set of its severed limbs, both as VarInts.
 */
package jp.valrotix.sandevistan.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * A dismemberment of one entity. {@code limbs} is a mask of the severed limbs.
 */
public record DismemberPayload(int entityId, int limbs) implements CustomPacketPayload {

    public static final Type<DismemberPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("sandevistan", "dismember"));
    /**
     * entityId precedes limbs on the wire. Because limbs is a bit mask, several limbs travel in
     * one int: with bits 0 and 2 set it is 5, and a mask of 0 names no limb.
     */
    public static final StreamCodec<ByteBuf, DismemberPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, DismemberPayload::entityId,
            ByteBufCodecs.VAR_INT, DismemberPayload::limbs,
            DismemberPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
