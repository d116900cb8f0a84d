package jp.valrotix.sandevistan.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * One mantis input event, keyed by {@link #action}:
 * <ul>
 *   <li>{@link #SLASH} - a slash.</li>
 *   <li>{@link #LEAP} - a leap.</li>
 * </ul>
 * {@code arg} and {@code targetId} carry the event's argument and target entity.
 */
public record MantisPayload(int action, int arg, int targetId) implements CustomPacketPayload {

    public static final int SLASH = 0;
    public static final int LEAP = 1;

    public static final Type<MantisPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("sandevistan", "mantis"));
    /**
     * Three VarInts are written in the order action, arg, targetId. An action value other than
     * SLASH or LEAP still decodes without error.
     */
    public static final StreamCodec<ByteBuf, MantisPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, MantisPayload::action,
            ByteBufCodecs.VAR_INT, MantisPayload::arg,
            ByteBufCodecs.VAR_INT, MantisPayload::targetId,
            MantisPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
