/*
 * Registers four payload channels, each under its own version string. Three are server-to-client
 * syncs that pass sandevistan, medical and berserk state to SandevistanHud setters. The fourth is
 * a client-to-server input that triggers SandevistanAbility.tryActivate. Every handler defers its
 * work through enqueueWork, so the HUD setters and the ability call run on the game thread.
 */
package jp.valrotix.sandevistan.network;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.network.event.RegisterPayloadHandlersEvent;
import jp.valrotix.sandevistan.SandevistanAbility;
import jp.valrotix.sandevistan.client.SandevistanHud;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;

@EventBusSubscriber(modid = "sandevistan", bus = EventBusSubscriber.Bus.MOD)
public final class NewSandevistanPayloads {
	private NewSandevistanPayloads() {
	}

	@SubscribeEvent
	public static void register(RegisterPayloadHandlersEvent event) {
		var sync = event.registrar("new_sandevistan_1");
		sync.playToClient(
				NewSandevistanStatePayload.TYPE,
				NewSandevistanStatePayload.STREAM_CODEC,
				(payload, context) -> context.enqueueWork(() -> SandevistanHud.setServerSandevistan(
						Minecraft.getInstance().player,
						payload.active(),
						payload.durationMillis(),
						payload.cooldownRecoveredMillis())));

		var medicalSync = event.registrar("medical_state_1");
		medicalSync.playToClient(
				MedicalStatePayload.TYPE,
				MedicalStatePayload.STREAM_CODEC,
				(payload, context) -> context.enqueueWork(() -> SandevistanHud.setServerMedicalState(
						payload.charges(),
						payload.cooldownMillis())));

		var berserkSync = event.registrar("berserk_state_1");
		berserkSync.playToClient(
				BerserkStatePayload.TYPE,
				BerserkStatePayload.STREAM_CODEC,
				(payload, context) -> context.enqueueWork(() -> SandevistanHud.setServerBerserk(
						payload.active(),
						payload.remainingTicks())));

		// This input channel routes ActivateAnyBerserkPayload to SandevistanAbility.tryActivate,
		// and only a ServerPlayer sender gets through.
		var input = event.registrar("operating_system_rkey_1");
		input.playToServer(
				ActivateAnyBerserkPayload.TYPE,
				ActivateAnyBerserkPayload.STREAM_CODEC,
				(payload, context) -> context.enqueueWork(() -> {
					var player = context.player();
					if (player instanceof ServerPlayer serverPlayer) {
						SandevistanAbility.tryActivate(serverPlayer);
					}
				}));
	}
}
