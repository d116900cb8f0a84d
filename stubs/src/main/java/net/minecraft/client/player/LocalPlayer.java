package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;

/** Stand-in for Minecraft's {@code LocalPlayer}: the client's own player and its connection. */
public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener connection;

    /** Plain constructor for the host. */
    public LocalPlayer(ClientLevel level, GameProfile profile, ClientPacketListener connection) {
        super(level, profile);
        this.connection = connection;
    }
}
