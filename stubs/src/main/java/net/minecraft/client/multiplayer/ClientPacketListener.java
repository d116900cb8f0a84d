package net.minecraft.client.multiplayer;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.Connection;

/** Stand-in for Minecraft's {@code ClientPacketListener}: the client's connection and its player list. */
public class ClientPacketListener {
    private final Connection connection;
    /** Stand-in plumbing: the host adds the players the client knows of. */
    public final Map<UUID, PlayerInfo> players = new HashMap<>();

    public ClientPacketListener(Connection connection) {
        this.connection = connection;
    }

    public Connection getConnection() {
        return connection;
    }

    public PlayerInfo getPlayerInfo(UUID id) {
        return players.get(id);
    }
}
