/*
 * Pairs an action code with an integer value, both sent as VarInts. No names for the action codes
 * are defined here.
 */
package jp.valrotix.sandevistan.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** One cyber skeleton action with its value. */
public record CyberSkeletonActionPayload(int action, int value) implements CustomPacketPayload {

    public static final Type<CyberSkeletonActionPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("sandevistan", "cyber_skeleton_action"));

    /**
     * action is written before value and read back in the same order. Small non-negative codes
     * from 0 to 127 cost one byte each.
     */
    public static final StreamCodec<ByteBuf, CyberSkeletonActionPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, CyberSkeletonActionPayload::action,
            ByteBufCodecs.VAR_INT, CyberSkeletonActionPayload::value,
            CyberSkeletonActionPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
