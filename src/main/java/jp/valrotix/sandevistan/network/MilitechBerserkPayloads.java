/*
 * Listens on the mod event bus and registers a handler through which a client requests a Militech
 * Berserk activation.
 */
package jp.valrotix.sandevistan.network;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.network.event.RegisterPayloadHandlersEvent;
import jp.valrotix.sandevistan.BerserkAbility;

import net.minecraft.server.level.ServerPlayer;

/**
 * Registers the server-bound Militech Berserk activation payload.
 */
@EventBusSubscriber(modid = "sandevistan", bus = EventBusSubscriber.Bus.MOD)
public final class MilitechBerserkPayloads {
    private MilitechBerserkPayloads() {
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // No payload field is read here, so the packet's arrival alone triggers the attempt.
        // enqueueWork queues the work onto the main thread.
        event.registrar("militech_berserk_1")
                .playToServer(ActivateMilitechBerserkPayload.TYPE, ActivateMilitechBerserkPayload.STREAM_CODEC,
                        (payload, context) -> context.enqueueWork(() -> {
                            // The handler acts only when the sender is a ServerPlayer. The
                            // activation attempt itself is left to
                            // BerserkAbility.tryActivateMilitech.
                            if (context.player() instanceof ServerPlayer player) {
                                BerserkAbility.tryActivateMilitech(player);
                            }
                        }));
    }
}
