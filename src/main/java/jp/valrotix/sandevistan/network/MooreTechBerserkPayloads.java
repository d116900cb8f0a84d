/*
 * Registers the client-to-server ActivateMooreTechBerserkPayload. When one arrives, the server
 * tries to activate the Moore Tech berserk ability for the player who sent it.
 */
package jp.valrotix.sandevistan.network;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.network.event.RegisterPayloadHandlersEvent;
import jp.valrotix.sandevistan.BerserkAbility;

import net.minecraft.server.level.ServerPlayer;

@EventBusSubscriber(modid = "sandevistan", bus = EventBusSubscriber.Bus.MOD)
public final class MooreTechBerserkPayloads {
	private MooreTechBerserkPayloads() {
	}

	@SubscribeEvent
	public static void register(RegisterPayloadHandlersEvent event) {
		var registrar = event.registrar("1");
		registrar.playToServer(
				ActivateMooreTechBerserkPayload.TYPE,
				ActivateMooreTechBerserkPayload.STREAM_CODEC,
				(payload, context) -> context.enqueueWork(() -> {
					var player = context.player();
					// A sender that is not a ServerPlayer is ignored without a reply.
					if (player instanceof ServerPlayer serverPlayer) {
						BerserkAbility.tryActivateMooreTech(serverPlayer);
					}
				}));
	}
}
