package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Stand-in for Minecraft's {@code ServerGamePacketListenerImpl}: a player's connection; sent packets are kept in {@link #sent}. */
public class ServerGamePacketListenerImpl {
    public final MinecraftServer server;
    public final ServerPlayer player;
    /** Every packet sent to this player, in order (stand-in plumbing the host prints). */
    public final List<Packet<?>> sent = new ArrayList<>();

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
    }

    public void send(Packet<?> packet) {
        sent.add(packet);
    }
}
