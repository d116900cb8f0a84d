/*
 * Registers four client-to-server handlers under one registrar: Lexington fire, Aias fire, Aias
 * scope and a shared reload. Each handler defers its work to the main thread with enqueueWork.
 * Each acts only when the sender resolves to a ServerPlayer. The fire and reload payloads act only
 * on a true flag, while the scope payload forwards its flag whether true or false.
 */
package jp.valrotix.sandevistan.network;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.network.event.RegisterPayloadHandlersEvent;
import jp.valrotix.nf.neoforge.network.registration.PayloadRegistrar;
import jp.valrotix.sandevistan.AiasAbility;
import jp.valrotix.sandevistan.AiasScopeAbility;
import jp.valrotix.sandevistan.LexingtonAbility;
import jp.valrotix.sandevistan.SandevistanMod;

import net.minecraft.server.level.ServerPlayer;

@EventBusSubscriber(modid = "sandevistan", bus = EventBusSubscriber.Bus.MOD)
public final class LexingtonPayloads {
    private LexingtonPayloads() {
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // "1" is the version string shared by all four payloads registered below.
        PayloadRegistrar registrar = event.registrar("1");
        registrar.playToServer(LexingtonFirePayload.TYPE, LexingtonFirePayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    // A false firing flag is ignored; it is not treated as a request to stop.
                    if (payload.firing() && context.player() instanceof ServerPlayer player) {
                        LexingtonAbility.fire(player);
                    }
                }));
        registrar.playToServer(AiasFirePayload.TYPE, AiasFirePayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    if (payload.firing() && context.player() instanceof ServerPlayer player) {
                        AiasAbility.fire(player);
                    }
                }));
        registrar.playToServer(AiasScopePayload.TYPE, AiasScopePayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    // There is no flag test here. Both true and false are passed to setScoped, so
                    // a false flag turns scoping off.
                    if (context.player() instanceof ServerPlayer player) {
                        AiasScopeAbility.setScoped(player, payload.scoped());
                    }
                }));
        registrar.playToServer(LexingtonReloadPayload.TYPE, LexingtonReloadPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    if (payload.reloading() && context.player() instanceof ServerPlayer player) {
                        // One reload payload serves both guns. A main-hand AIAS item routes to the
                        // Aias reload, and anything else, including an empty hand, goes to the
                        // Lexington reload.
                        if (player.getMainHandItem().is(SandevistanMod.AIAS.get())) {
                            AiasAbility.reload(player);
                        } else {
                            LexingtonAbility.reload(player);
                        }
                    }
                }));
    }
}
