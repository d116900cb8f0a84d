package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** Stand-in for Minecraft's {@code ClientboundSetTitlesAnimationPacket}: title fade and stay times in ticks. */
public record ClientboundSetTitlesAnimationPacket(int fadeIn, int stay, int fadeOut)
        implements Packet<ClientGamePacketListener> {
}
