/*
 * Subscribes on the mod event bus, so registration runs during the payload registration event,
 * before any connection uses the payload.
 */
package jp.valrotix.sandevistan.network;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.network.event.RegisterPayloadHandlersEvent;
import jp.valrotix.sandevistan.ImmunoblockerSystem;

/**
 * Registers the client-bound immunoblocker state payload; the client stores the
 * transmitted capacity bonus.
 */
@EventBusSubscriber(modid = "sandevistan", bus = EventBusSubscriber.Bus.MOD)
public final class ImmunoblockerPayloads {
    private ImmunoblockerPayloads() {
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // The handler passes its work to enqueueWork, which runs setClientBonus on the main thread
        // instead of the network thread the packet arrives on. "immunoblocker_state_1" is the
        // version string for this registrar.
        event.registrar("immunoblocker_state_1")
                .playToClient(ImmunoblockerStatePayload.TYPE,
                        ImmunoblockerStatePayload.STREAM_CODEC,
                        (payload, context) -> context.enqueueWork(() ->
                                ImmunoblockerSystem.setClientBonus(payload.capacityBonus())));
    }
}
