/*
 * Sends a single entity id. It is coded by hand as one VarInt instead of through the composite
 * helper the sibling payloads use.
 */
package jp.valrotix.sandevistan.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** The id of the entity chosen as target. */
public record CommandAdamTargetPayload(int targetEntityId) implements CustomPacketPayload {

    public static final Type<CommandAdamTargetPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("sandevistan", "command_adam_target"));

    /**
     * decode and encode must stay symmetric, since each side touches exactly one VarInt. Adding a
     * field means changing both methods in the same order.
     */
    public static final StreamCodec<ByteBuf, CommandAdamTargetPayload> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public CommandAdamTargetPayload decode(ByteBuf buf) {
            // An id of 5 reads back from one byte. A negative id takes five bytes, because VarInt
            // encodes the sign bit in the top group.
            return new CommandAdamTargetPayload(ByteBufCodecs.VAR_INT.decode(buf));
        }

        @Override
        public void encode(ByteBuf buf, CommandAdamTargetPayload value) {
            ByteBufCodecs.VAR_INT.encode(buf, value.targetEntityId());
        }
    };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
