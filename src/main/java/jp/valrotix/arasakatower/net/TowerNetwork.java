/*
 * Registers the three payloads under protocol version "1". The two client-bound payloads open a
 * dialogue or start a fade through ClientHooks, and the server-bound one reports a finished
 * dialogue to TowerLogic. Each handler defers its work through ctx.enqueueWork rather than acting
 * inside the handler itself.
 */
package jp.valrotix.arasakatower.net;

import jp.valrotix.arasakatower.TowerLogic;
import jp.valrotix.arasakatower.client.ClientHooks;
import jp.valrotix.nf.neoforge.network.event.RegisterPayloadHandlersEvent;
import jp.valrotix.nf.neoforge.network.registration.PayloadRegistrar;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.loading.FMLEnvironment;

/**
 * Registers the mod's network payloads and their handlers.
 */
public final class TowerNetwork {

    private TowerNetwork() {}

    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar r = event.registrar("1");

        r.playToClient(OpenDialoguePayload.TYPE, OpenDialoguePayload.CODEC, (payload, ctx) -> {
            // Skips the client hook unless running on a physical client.
            if (FMLEnvironment.dist.isClient()) {
                ctx.enqueueWork(() -> ClientHooks.openDialogue(payload.entityId()));
            }
        });
        r.playToClient(FadePayload.TYPE, FadePayload.CODEC, (payload, ctx) -> {
            if (FMLEnvironment.dist.isClient()) {
                ctx.enqueueWork(() -> ClientHooks.fade(payload.fadeOut(), payload.hold(), payload.fadeIn()));
            }
        });
        r.playToServer(DialogueFinishedPayload.TYPE, DialogueFinishedPayload.CODEC, (payload, ctx) ->
                ctx.enqueueWork(() -> {
                    // The sender is checked inside the deferred task, and a sender that is not a
                    // ServerPlayer is ignored.
                    if (ctx.player() instanceof ServerPlayer sp) {
                        TowerLogic.dialogueFinished(sp, payload.entityId());
                    }
                }));
    }
}
