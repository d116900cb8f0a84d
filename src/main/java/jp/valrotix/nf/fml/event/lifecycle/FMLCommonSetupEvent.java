/*
 * Lets shim-bus listeners queue setup work. enqueueWork forwards to the wrapped Forge event and
 * returns that event's own future unchanged.
 */
package jp.valrotix.nf.fml.event.lifecycle;

import java.util.concurrent.CompletableFuture;

import jp.valrotix.nf.bus.api.Event;

/** NeoForge-style wrapper over the Forge common-setup event. */
public class FMLCommonSetupEvent extends Event {

    private final net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent forgeEvent;

    public FMLCommonSetupEvent(net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent forgeEvent) {
        this.forgeEvent = forgeEvent;
    }

    public CompletableFuture<Void> enqueueWork(Runnable runnable) {
        return forgeEvent.enqueueWork(runnable);
    }
}
