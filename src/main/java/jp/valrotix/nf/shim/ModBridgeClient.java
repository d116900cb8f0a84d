/*
 * Client-only counterpart of the mod-bus bridge: it wraps Forge renderer, layer, key-mapping,
 * item-colour and particle-provider events in their NeoForge-style versions and posts them on the
 * ShimBus. Client setup, which has no matching registration events in Forge, is turned into three
 * argument-free shim events. Two of them are posted at once on the setup event's thread. The
 * menu-screen event is deferred through the setup event's work queue, so its listeners run after
 * the other two.
 */
package jp.valrotix.nf.shim;

import jp.valrotix.nf.neoforge.client.event.RegisterGuiLayersEvent;
import jp.valrotix.nf.neoforge.client.event.RegisterMenuScreensEvent;
import jp.valrotix.nf.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterColorHandlersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

final class ModBridgeClient {

    private ModBridgeClient() {
    }

    /** Client dist only. */
    static void register(IEventBus fml, ShimBus shim) {
        // Each listener posts its wrapper synchronously, so shim listeners finish before Forge
        // hands the event to later mod-bus listeners.
        fml.addListener(EventPriority.NORMAL, false, EntityRenderersEvent.RegisterRenderers.class,
                e -> shim.post(new jp.valrotix.nf.neoforge.client.event.EntityRenderersEvent.RegisterRenderers(e)));
        fml.addListener(EventPriority.NORMAL, false, EntityRenderersEvent.RegisterLayerDefinitions.class,
                e -> shim.post(new jp.valrotix.nf.neoforge.client.event.EntityRenderersEvent.RegisterLayerDefinitions(e)));
        fml.addListener(EventPriority.NORMAL, false, EntityRenderersEvent.AddLayers.class,
                e -> shim.post(new jp.valrotix.nf.neoforge.client.event.EntityRenderersEvent.AddLayers(e)));
        fml.addListener(EventPriority.NORMAL, false, RegisterKeyMappingsEvent.class,
                e -> shim.post(new jp.valrotix.nf.neoforge.client.event.RegisterKeyMappingsEvent(e)));
        // Only the item variant of the colour-handler event is bridged here; block colour
        // registrations have no shim event in this method.
        fml.addListener(EventPriority.NORMAL, false, RegisterColorHandlersEvent.Item.class,
                e -> shim.post(new jp.valrotix.nf.neoforge.client.event.RegisterColorHandlersEvent.Item(e)));
        fml.addListener(EventPriority.NORMAL, false, RegisterParticleProvidersEvent.class,
                e -> shim.post(new jp.valrotix.nf.neoforge.client.event.RegisterParticleProvidersEvent(e)));

        // Menu screens are registered through the setup event's main-thread work queue
        fml.addListener(EventPriority.NORMAL, false, FMLClientSetupEvent.class, e -> {
            // These two events are posted right away, in this order, during the client setup event
            // itself.
            shim.post(new RegisterClientExtensionsEvent());
            shim.post(new RegisterGuiLayersEvent());
            // enqueueWork defers the post, so menu-screen listeners run later than the two events
            // above rather than during setup.
            e.enqueueWork(() -> shim.post(new RegisterMenuScreensEvent()));
        });
    }
}
