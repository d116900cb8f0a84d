package jp.valrotix.nf.neoforge.network;

import jp.valrotix.nf.shim.ShimNetwork;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** NeoForge-style static senders, routed through {@link ShimNetwork}. */
public final class PacketDistributor {
    private PacketDistributor() {}

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... others) {
        ShimNetwork.toServer(payload);
        for (CustomPacketPayload p : others) {
            ShimNetwork.toServer(p);
        }
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... others) {
        ShimNetwork.toPlayer(player, payload);
        for (CustomPacketPayload p : others) {
            ShimNetwork.toPlayer(player, p);
        }
    }

    public static void sendToPlayersTrackingEntityAndSelf(Entity entity, CustomPacketPayload payload,
            CustomPacketPayload... others) {
        ShimNetwork.toTrackingAndSelf(entity, payload);
        for (CustomPacketPayload p : others) {
            ShimNetwork.toTrackingAndSelf(entity, p);
        }
    }
}
