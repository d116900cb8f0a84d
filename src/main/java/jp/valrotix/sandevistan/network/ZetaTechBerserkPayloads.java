/*
 * Registers the client-to-server ActivateZetaTechBerserkPayload under version zeta_tech_berserk_1.
 * When one arrives, the server calls BerserkAbility.tryActivateZetaTech for the sending player.
 */
package jp.valrotix.sandevistan.network;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.network.event.RegisterPayloadHandlersEvent;
import jp.valrotix.sandevistan.BerserkAbility;

import net.minecraft.server.level.ServerPlayer;

@EventBusSubscriber(modid = "sandevistan", bus = EventBusSubscriber.Bus.MOD)
public final class ZetaTechBerserkPayloads {
	private ZetaTechBerserkPayloads() {
	}

	@SubscribeEvent
	public static void register(RegisterPayloadHandlersEvent event) {
		var registrar = event.registrar("zeta_tech_berserk_1");
		registrar.playToServer(
				ActivateZetaTechBerserkPayload.TYPE,
				ActivateZetaTechBerserkPayload.STREAM_CODEC,
				(payload, context) -> context.enqueueWork(() -> {
					var player = context.player();
					if (player instanceof ServerPlayer serverPlayer) {
						BerserkAbility.tryActivateZetaTech(serverPlayer);
					}
				}));
	}
}
