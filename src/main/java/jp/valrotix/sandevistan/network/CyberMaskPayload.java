package jp.valrotix.sandevistan.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * The cybernetic state of one entity. {@code bits} is a mask of the flags below.
 * <ul>
 *   <li>{@link #MONOWIRE} - monowire.</li>
 *   <li>{@link #MANTIS} - mantis blades.</li>
 * </ul>
 */
public record CyberMaskPayload(int entityId, int bits) implements CustomPacketPayload {

    /**
     * Each flag must be its own power of two so that flags combine with OR. With both set, bits is
     * 3.
     */
    public static final int MONOWIRE = 1;
    public static final int MANTIS = 1 << 1;

    public static final Type<CyberMaskPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("sandevistan", "cyber_mask"));
    /**
     * Ids and masks are VarInts: values under 128 take one byte, and negative values take five.
     */
    public static final StreamCodec<ByteBuf, CyberMaskPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, CyberMaskPayload::entityId,
            ByteBufCodecs.VAR_INT, CyberMaskPayload::bits,
            CyberMaskPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
