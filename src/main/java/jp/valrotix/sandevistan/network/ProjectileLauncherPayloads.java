/*
 * Registers the client-to-server ActivateProjectileLauncherPayload and routes it by its charged
 * flag. A charged request fires the launcher, and an uncharged one raises the player's right arm.
 * The handler runs on the game thread through enqueueWork and acts only for ServerPlayer senders.
 */
package jp.valrotix.sandevistan.network;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.network.event.RegisterPayloadHandlersEvent;
import jp.valrotix.sandevistan.ProjectileLauncherAbility;

import net.minecraft.server.level.ServerPlayer;

@EventBusSubscriber(modid = "sandevistan", bus = EventBusSubscriber.Bus.MOD)
public final class ProjectileLauncherPayloads {
    private ProjectileLauncherPayloads() {
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        var registrar = event.registrar("1");
        registrar.playToServer(
                ActivateProjectileLauncherPayload.TYPE,
                ActivateProjectileLauncherPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    var player = context.player();
                    if (player instanceof ServerPlayer serverPlayer) {
                        // One packet type covers both steps, so this flag alone chooses between
                        // fire and raiseRightArm.
                        if (payload.charged()) {
                            ProjectileLauncherAbility.fire(serverPlayer);
                        } else {
                            ProjectileLauncherAbility.raiseRightArm(serverPlayer);
                        }
                    }
                }));
    }
}
