/*
 * Defines an empty custom network payload whose arrival alone is the signal, identified by a fixed
 * resource location and serialized with a codec that writes no bytes.
 */
package jp.valrotix.sandevistan.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Carries no data. */
public record DoubleJumpPayload() implements CustomPacketPayload {
    public static final Type<DoubleJumpPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("sandevistan", "reinforced_tendon_double_jump"));
    /**
     * A unit codec encodes nothing and decodes to this one shared instance, which works because
     * the record has no fields.
     */
    public static final StreamCodec<ByteBuf, DoubleJumpPayload> STREAM_CODEC = StreamCodec.unit(new DoubleJumpPayload());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        // Returns the shared constant so that every instance reports the same identifier.
        return TYPE;
    }
}
