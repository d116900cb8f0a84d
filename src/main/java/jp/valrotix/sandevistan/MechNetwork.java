/*
 * Registers the network payloads for the mod's abilities when the payload-handler registration
 * event fires, all under version "1" and marked optional. Server-to-client payloads drive client
 * effects: flattening, mask state, shot feedback, severing limbs, screen shake and monowire
 * swings. Client-to-server payloads route gun, monowire, immunoblocker, mantis and Nekomata input
 * to their server logic classes. Every handler defers its work with enqueueWork, so the effect or
 * logic runs as queued work rather than directly inside the receive callback.
 */
package jp.valrotix.sandevistan;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.network.event.RegisterPayloadHandlersEvent;
import jp.valrotix.nf.neoforge.network.registration.PayloadRegistrar;
import jp.valrotix.sandevistan.client.CyberMaskClient;
import jp.valrotix.sandevistan.client.GoreClient;
import jp.valrotix.sandevistan.client.MechClientEvents;
import jp.valrotix.sandevistan.client.MonowireClient;
import jp.valrotix.sandevistan.client.NekomataClient;
import jp.valrotix.sandevistan.network.CyberMaskPayload;
import jp.valrotix.sandevistan.network.DismemberPayload;
import jp.valrotix.sandevistan.network.GunPayload;
import jp.valrotix.sandevistan.network.MantisPayload;
import jp.valrotix.sandevistan.network.MechCrushPayload;
import jp.valrotix.sandevistan.network.MonowirePayload;
import jp.valrotix.sandevistan.network.MonowireSwingPayload;
import jp.valrotix.sandevistan.network.NekomataPayload;
import jp.valrotix.sandevistan.network.NekomataShotPayload;
import jp.valrotix.sandevistan.network.QuickImmunoblockerPayload;
import jp.valrotix.sandevistan.network.ScreenShakePayload;

import net.minecraft.server.level.ServerPlayer;

/**
 * The annotation lets the static register method be found on the mod bus without manual listener
 * registration.
 */
@EventBusSubscriber(modid = "sandevistan", bus = EventBusSubscriber.Bus.MOD)
public final class MechNetwork {
    private MechNetwork() {}

    // Register every payload the mech abilities use, both directions.
    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // The version string and optional flag apply to every payload registered through r; each
        // type pairs its TYPE id with its STREAM_CODEC for encoding and decoding.
        PayloadRegistrar r = event.registrar("1").optional();
        // Client-bound handlers read plain fields from the payload and pass them to static client
        // classes inside the queued task.
        r.playToClient(MechCrushPayload.TYPE, MechCrushPayload.STREAM_CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> MechClientEvents.flatten(p.entityId(), p.ticks())));
        r.playToClient(CyberMaskPayload.TYPE, CyberMaskPayload.STREAM_CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> CyberMaskClient.apply(p.entityId(), p.bits())));
        r.playToClient(NekomataShotPayload.TYPE, NekomataShotPayload.STREAM_CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> NekomataClient.onShot(p.flags(), p.damage())));
        r.playToClient(DismemberPayload.TYPE, DismemberPayload.STREAM_CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> GoreClient.sever(p.entityId(), p.limbs())));
        r.playToClient(ScreenShakePayload.TYPE, ScreenShakePayload.STREAM_CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> MechClientEvents.shake(p.strength(), p.ticks())));
        r.playToServer(GunPayload.TYPE, GunPayload.STREAM_CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> {
                    // Server-bound handlers check that the sender is a ServerPlayer before calling
                    // the logic class, and do nothing for any other context player.
                    if (ctx.player() instanceof ServerPlayer player) GunLogic.handle(player, p);
                }));
        r.playToClient(MonowireSwingPayload.TYPE, MonowireSwingPayload.STREAM_CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> MonowireClient.onSwing(p.entityId(), p.combo())));
        r.playToServer(MonowirePayload.TYPE, MonowirePayload.STREAM_CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> {
                    if (ctx.player() instanceof ServerPlayer player) MonowireLogic.handle(player, p);
                }));
        r.playToServer(QuickImmunoblockerPayload.TYPE, QuickImmunoblockerPayload.STREAM_CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> {
                    if (ctx.player() instanceof ServerPlayer player) MonowireLogic.quickImmunoblocker(player);
                }));
        r.playToServer(MantisPayload.TYPE, MantisPayload.STREAM_CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> {
                    if (ctx.player() instanceof ServerPlayer player) MantisLogic.handle(player, p);
                }));
        r.playToServer(NekomataPayload.TYPE, NekomataPayload.STREAM_CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> {
                    if (ctx.player() instanceof ServerPlayer player) NekomataLogic.handle(player, p);
                }));
    }
}
