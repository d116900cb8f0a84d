/*
 * A static-only facade. Each sender forwards the payload unchanged to the matching ShimNetwork
 * method: to the server, to one player, or to every player tracking an entity plus the entity
 * itself.
 */
package jp.valrotix.nf.neoforge.network;

import jp.valrotix.nf.shim.ShimNetwork;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** NeoForge-style static senders, routed through {@link ShimNetwork}. */
public final class PacketDistributor {
    private PacketDistributor() {}

    public static void sendToServer(CustomPacketPayload payload) {
        ShimNetwork.toServer(payload);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        ShimNetwork.toPlayer(player, payload);
    }

    public static void sendToPlayersTrackingEntityAndSelf(Entity entity, CustomPacketPayload payload) {
        ShimNetwork.toTrackingAndSelf(entity, payload);
    }
}
