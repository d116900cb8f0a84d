/*
 * Client-only helpers that read the local Minecraft instance: the current player, which is null
 * outside a world, and sending a message to the server over a channel.
 */
package jp.valrotix.nf.shim;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.network.SimpleChannel;

public final class ClientAccess {
    private ClientAccess() {}

    public static Player player() {
        return Minecraft.getInstance().player;
    }

    public static void sendToServer(
            SimpleChannel ch, Object msg) {
        ClientPacketListener conn = Minecraft.getInstance()
                .getConnection();
        // When there is no server connection, the message is not sent and no error is raised.
        if (conn != null) {
            ch.send(msg, conn.getConnection());
        }
    }
}
