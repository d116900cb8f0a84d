/*
 * Packet sent from server to client holding one entity id, which TowerNetwork hands to
 * ClientHooks.openDialogue. DialogueFinishedPayload uses the same one-VarInt layout in the
 * client-to-server direction.
 */
package jp.valrotix.arasakatower.net;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record OpenDialoguePayload(int entityId) implements CustomPacketPayload {
    public static final Type<OpenDialoguePayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("arasakatower", "open_dialogue"));
    public static final StreamCodec<ByteBuf, OpenDialoguePayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, OpenDialoguePayload::entityId, OpenDialoguePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
