/*
 * Describes a monowire swing by naming the swinging entity and a combo variant, as two VarInts.
 */
package jp.valrotix.sandevistan.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * A monowire swing by the entity {@link #entityId}; {@link #combo} selects the
 * variant.
 */
public record MonowireSwingPayload(int entityId, int combo) implements CustomPacketPayload {

    public static final Type<MonowireSwingPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("sandevistan", "monowire_swing"));
    /**
     * The field order is the reverse of MonowirePayload: entityId first, then combo. The two
     * codecs are not interchangeable, even though both carry two ints.
     */
    public static final StreamCodec<ByteBuf, MonowireSwingPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, MonowireSwingPayload::entityId,
            ByteBufCodecs.VAR_INT, MonowireSwingPayload::combo,
            MonowireSwingPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
