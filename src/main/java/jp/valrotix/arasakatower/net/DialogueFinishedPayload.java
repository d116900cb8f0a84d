/*
 * Packet sent from client to server that names one entity by its integer id. The codec writes that
 * id as a single VarInt, and type() returns the fixed arasakatower:dialogue_finished key.
 */
package jp.valrotix.arasakatower.net;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record DialogueFinishedPayload(int entityId) implements CustomPacketPayload {
    public static final Type<DialogueFinishedPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("arasakatower", "dialogue_finished"));
    /**
     * A VarInt takes one byte for ids 0 to 127, but five bytes for any negative id.
     */
    public static final StreamCodec<ByteBuf, DialogueFinishedPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, DialogueFinishedPayload::entityId, DialogueFinishedPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
