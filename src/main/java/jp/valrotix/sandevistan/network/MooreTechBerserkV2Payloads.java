/*
 * Connects the R-key payload to the server, so that BerserkAbility.tryActivateFromRKey runs for
 * the sender when it arrives. The payload carries no data, so its arrival is the only signal.
 */
package jp.valrotix.sandevistan.network;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.network.event.RegisterPayloadHandlersEvent;
import jp.valrotix.sandevistan.BerserkAbility;

import net.minecraft.server.level.ServerPlayer;

/**
 * Client→Server registration for sandevistan:toggle_moore_tech_berserk_v2.
 */
@EventBusSubscriber(modid = "sandevistan", bus = EventBusSubscriber.Bus.MOD)
public final class MooreTechBerserkV2Payloads {
	private MooreTechBerserkV2Payloads() {
	}

	@SubscribeEvent
	public static void register(RegisterPayloadHandlersEvent event) {
		var registrar = event.registrar("1");
		registrar.playToServer(
				ToggleMooreTechBerserkV2Payload.TYPE,
				ToggleMooreTechBerserkV2Payload.STREAM_CODEC,
				(payload, context) -> context.enqueueWork(() -> {
					var player = context.player();
					// A sender that is not a ServerPlayer is dropped without a reply.
					if (player instanceof ServerPlayer serverPlayer) {
						BerserkAbility.tryActivateFromRKey(serverPlayer);
					}
				}));
	}
}
