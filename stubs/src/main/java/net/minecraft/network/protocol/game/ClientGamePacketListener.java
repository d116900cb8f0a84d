package net.minecraft.network.protocol.game;

/** Stand-in for Minecraft's {@code ClientGamePacketListener}: only names the packets' side. */
public interface ClientGamePacketListener {
}
