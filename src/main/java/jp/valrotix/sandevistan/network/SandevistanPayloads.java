/*
 * Registers the mod's network payloads and binds each one to a handler when the mod event bus
 * fires the payload-registration event. Four server-to-client payloads push the cyberpsychosis
 * level, the spare-heart cooldown and revival stage, and the Kereznikov cooldown into client-side
 * HUD and state holders. The other ten are client-to-server payloads that trigger abilities or
 * commands for the player who sent them. Every handler wraps its work in enqueueWork, so the state
 * change runs on the main game thread instead of the network thread.
 */
package jp.valrotix.sandevistan.network;

import jp.valrotix.sandevistan.AdamSmasherEntity;
import jp.valrotix.sandevistan.BerserkAbility;
import jp.valrotix.sandevistan.BloodPumpAbility;
import jp.valrotix.sandevistan.CyberSkeletonEntity;
import jp.valrotix.sandevistan.GorillaArmsAbility;
import jp.valrotix.sandevistan.KereznikovAbility;
import jp.valrotix.sandevistan.KiroshiAbility;
import jp.valrotix.sandevistan.ReinforcedTendonAbility;
import jp.valrotix.sandevistan.SandevistanAbility;
import jp.valrotix.sandevistan.client.CyberpsychosisClientState;
import jp.valrotix.sandevistan.client.SandevistanHud;
import jp.valrotix.sandevistan.client.SpareHeartClientState;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.network.event.RegisterPayloadHandlersEvent;
import jp.valrotix.nf.neoforge.network.registration.PayloadRegistrar;

/**
 * Subscribing on the MOD bus is what delivers RegisterPayloadHandlersEvent to the static register
 * method; without this annotation no payload here would have a codec or a handler.
 */
@EventBusSubscriber(modid = "sandevistan", bus = EventBusSubscriber.Bus.MOD)
public final class SandevistanPayloads {
    /**
     * The private constructor means the class only ever serves as a holder for the static
     * registration callback.
     */
    private SandevistanPayloads() {
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // Every payload below is registered under version "1", so changing this string changes the
        // protocol version that both sides register against.
        PayloadRegistrar registrar = event.registrar("1");
        // The client-bound handlers forward decoded fields straight into static client state.
        // Examples are hundredths and eventCode for cyberpsychosis, or ticks for a cooldown. None
        // of them checks or clamps the values.
        registrar.playToClient(
                CyberpsychosisSyncPayload.TYPE,
                CyberpsychosisSyncPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() ->
                        CyberpsychosisClientState.update(payload.hundredths(), payload.eventCode()))
        );
        registrar.playToClient(
                SpareHeartCooldownPayload.TYPE,
                SpareHeartCooldownPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() ->
                        SandevistanHud.setSpareHeartCooldown(payload.ticks()))
        );
        // The revival stage is handed over as received, and SpareHeartClientState decides what
        // each stage means.
        registrar.playToClient(
                SpareHeartRevivalPayload.TYPE,
                SpareHeartRevivalPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() ->
                        SpareHeartClientState.setStage(payload.stage()))
        );
        registrar.playToClient(
                KereznikovCooldownPayload.TYPE,
                KereznikovCooldownPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() ->
                        SandevistanHud.setKereznikovCooldown(payload.ticks()))
        );
        // Each server-bound handler reads the sender from the context and acts only when it is a
        // ServerPlayer. Any other context player makes the handler a no-op.
        registrar.playToServer(
                ActivateKereznikovPayload.TYPE,
                ActivateKereznikovPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    if (context.player() instanceof ServerPlayer player) {
                        KereznikovAbility.tryActivate(player);
                    }
                })
        );
        registrar.playToServer(
                ActivateBerserkPayload.TYPE,
                ActivateBerserkPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    if (context.player() instanceof ServerPlayer player) {
                        BerserkAbility.tryActivate(player);
                    }
                })
        );
        registrar.playToServer(
                ActivateBloodPumpPayload.TYPE,
                ActivateBloodPumpPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    if (context.player() instanceof ServerPlayer player) {
                        // Unlike the neighbouring handlers, this calls activate rather than
                        // tryActivate. The name alone does not show whether any gating happens
                        // here.
                        BloodPumpAbility.activate(player);
                    }
                })
        );
        registrar.playToServer(
                ActivateSandevistanPayload.TYPE,
                ActivateSandevistanPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    if (context.player() instanceof ServerPlayer player) {
                        SandevistanAbility.tryActivate(player);
                    }
                })
        );
        registrar.playToServer(
                ActivateOpticalCamoPayload.TYPE,
                ActivateOpticalCamoPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    if (context.player() instanceof ServerPlayer player) {
                        SandevistanAbility.tryActivateOpticalCamo(player);
                    }
                })
        );
        registrar.playToServer(
                DoubleJumpPayload.TYPE,
                DoubleJumpPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    if (context.player() instanceof ServerPlayer player) {
                        ReinforcedTendonAbility.tryDoubleJump(player);
                    }
                })
        );
        registrar.playToServer(
                ToggleKiroshiPayload.TYPE,
                ToggleKiroshiPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    if (context.player() instanceof ServerPlayer player) {
                        KiroshiAbility.toggle(player);
                    }
                })
        );
        // The target is sent as a raw entity id. Resolving that id, and choosing which Adam
        // entities obey, is left to commandOwnedAdams.
        registrar.playToServer(
                CommandAdamTargetPayload.TYPE,
                CommandAdamTargetPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    if (context.player() instanceof ServerPlayer player) {
                        AdamSmasherEntity.commandOwnedAdams(player, payload.targetEntityId());
                    }
                })
        );
        registrar.playToServer(
                CyberSkeletonActionPayload.TYPE,
                CyberSkeletonActionPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    // Both checks must pass. A rider action from a player who is not mounted on a
                    // CyberSkeletonEntity is silently dropped.
                    if (context.player() instanceof ServerPlayer player
                            && player.getVehicle() instanceof CyberSkeletonEntity skeleton) {
                        // Action and value are passed through uninterpreted, so the skeleton's
                        // handleRiderAction defines what each action code does.
                        skeleton.handleRiderAction(player, payload.action(), payload.value());
                    }
                })
        );
        registrar.playToServer(
                UseGorillaArmsPayload.TYPE,
                UseGorillaArmsPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    if (context.player() instanceof ServerPlayer player) {
                        // The client-supplied id is resolved in the player's current level. An id
                        // with no matching entity there yields null.
                        Entity target = player.level().getEntity(payload.targetId());
                        // The pattern match maps both a missing entity and a non-Mob entity to
                        // null. For example, an id that points to a dropped item reaches
                        // handleRightClick as a null target.
                        GorillaArmsAbility.handleRightClick(player, target instanceof Mob mob ? mob : null);
                    }
                })
        );
    }
}
