/*
 * Identifies a monowire cut by a combo number and a target entity id, both as VarInts.
 */
package jp.valrotix.sandevistan.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * One monowire cut: {@link #combo} selects the cut and {@link #targetId} is the
 * targeted entity.
 */
public record MonowirePayload(int combo, int targetId) implements CustomPacketPayload {

    public static final Type<MonowirePayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("sandevistan", "monowire"));
    /**
     * combo is written before targetId. The target travels as an int id, not an entity reference.
     * A combo of 2 with target 150 costs three bytes in total.
     */
    public static final StreamCodec<ByteBuf, MonowirePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, MonowirePayload::combo,
            ByteBufCodecs.VAR_INT, MonowirePayload::targetId,
            MonowirePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
