/*
 * Client-side counterpart of Bridge, installed only on the client dist. It forwards Forge client
 * tick, render, input, screen and viewport events to NeoForge.GAME, each through a wrapper that
 * logs failures instead of rethrowing. It passes Forge's after-HUD event to HudLayers and offers
 * turnSensitivity as a hook that lets game-bus listeners change mouse turn sensitivity.
 */
package jp.valrotix.nf.shim;

import java.util.function.Consumer;

import jp.valrotix.nf.neoforge.client.event.CalculatePlayerTurnEvent;
import jp.valrotix.nf.neoforge.client.event.ClientTickEvent;
import jp.valrotix.nf.neoforge.common.NeoForge;

import net.minecraft.client.Minecraft;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderArmEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;

/** Client-side events forwarded on the game bus. */
public final class BridgeClient {

    private static final ShimBus G = NeoForge.GAME;

    private BridgeClient() {}

    /**
     * Same wrapper as in Bridge: NORMAL priority, cancelled events still delivered, and any
     * Throwable is logged under the event's simple name.
     */
    private static <T extends Event>
            void on(IEventBus bus, Class<T> type,
            Consumer<T> handler) {
        bus.addListener(EventPriority.NORMAL, true, type, e -> {
            try {
                handler.accept(e);
            } catch (Throwable t) {
                ShimBus.LOG.error("bridge for {} failed",
                        type.getSimpleName(), t);
            }
        });
    }

    static void register(IEventBus bus) {
        // The client tick events are built without the Forge event, so they carry no data from it.
        on(bus, TickEvent.ClientTickEvent.Pre.class, e ->
                G.post(new ClientTickEvent.Pre()));
        on(bus, TickEvent.ClientTickEvent.Post.class, e ->
                G.post(new ClientTickEvent.Post()));
        // Forge posts this after the vanilla HUD: the NeoForge HUD layers and RenderGuiEvent.Post
        // are drawn from it.
        on(bus, RenderGuiEvent.Post.class, e ->
                HudLayers.render(e.getGuiGraphics(), e.getPartialTick()));
        // Forge stages that Stage.of cannot map return null and are dropped; nothing is allocated
        // when the game bus has no stage listeners, which matters for an event fired several times
        // every frame.
        on(bus, RenderLevelStageEvent.class, e -> {
            jp.valrotix.nf.neoforge.client.event.RenderLevelStageEvent
                    .Stage stage = jp.valrotix.nf.neoforge.client.event.
                    RenderLevelStageEvent.Stage
                    .of(e.getStage());
            if (stage != null && G.hasListeners(
                    jp.valrotix.nf.neoforge.client.event.RenderLevelStageEvent
                            .class)) {
                G.post(new jp.valrotix.nf.neoforge.client.event.
                        RenderLevelStageEvent(e, stage));
            }
        });
        on(bus, InputEvent
                .InteractionKeyMappingTriggered.class, e ->
                G.post(new jp.valrotix.nf.neoforge.client.event.InputEvent
                        .InteractionKeyMappingTriggered(e)));
        on(bus, InputEvent
                .MouseButton.Pre.class, e ->
                G.post(new jp.valrotix.nf.neoforge.client.event.InputEvent
                        .MouseButton.Pre(e)));
        on(bus, InputEvent
                .MouseScrollingEvent.class, e ->
                G.post(new jp.valrotix.nf.neoforge.client.event.InputEvent
                        .MouseScrollingEvent(e)));
        on(bus, RenderLivingEvent.Pre.class, e ->
                G.post(new jp.valrotix.nf.neoforge.client.event.
                        RenderLivingEvent.Pre<>(e)));
        on(bus, RenderLivingEvent.Post.class, e ->
                G.post(new jp.valrotix.nf.neoforge.client.event.
                        RenderLivingEvent.Post<>(e)));
        on(bus, RenderPlayerEvent.Pre.class, e ->
                G.post(new jp.valrotix.nf.neoforge.client.event.
                        RenderPlayerEvent.Pre(e)));
        on(bus, RenderPlayerEvent.Post.class, e ->
                G.post(new jp.valrotix.nf.neoforge.client.event.
                        RenderPlayerEvent.Post(e)));
        on(bus, RenderHandEvent.class, e ->
                G.post(new jp.valrotix.nf.neoforge.client.event.
                        RenderHandEvent(e)));
        on(bus, RenderArmEvent.class, e ->
                G.post(new jp.valrotix.nf.neoforge.client.event.
                        RenderArmEvent(e)));
        on(bus, ScreenEvent.Render.Pre.class, e ->
                G.post(new jp.valrotix.nf.neoforge.client.event.
                        ScreenEvent.Render.Pre(e)));
        on(bus, ViewportEvent.ComputeCameraAngles.class, e ->
                G.post(new jp.valrotix.nf.neoforge.client.event.ViewportEvent
                        .ComputeCameraAngles(e)));
        on(bus, ViewportEvent.ComputeFov.class, e ->
                G.post(new jp.valrotix.nf.neoforge.client.event.ViewportEvent
                        .ComputeFov(e)));
    }

    /**
     * With no CalculatePlayerTurnEvent listeners, the sensitivity passed in comes back unchanged;
     * otherwise the event carries it together with the current smooth-camera option, and the value
     * left on the event after posting is returned.
     */
    public static double turnSensitivity(double current) {
        if (!G.hasListeners(CalculatePlayerTurnEvent.class)) {
            return current;
        }
        boolean smooth =
                Minecraft.getInstance().options.smoothCamera;
        return G.post(new CalculatePlayerTurnEvent(current, smooth))
                .getMouseSensitivity();
    }
}
