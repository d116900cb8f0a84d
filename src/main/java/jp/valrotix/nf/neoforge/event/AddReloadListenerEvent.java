/*
 * Wraps a Forge AddReloadListenerEvent so reload listeners added here go straight to the wrapped
 * event; this class stores none itself.
 */
package jp.valrotix.nf.neoforge.event;

import jp.valrotix.nf.bus.api.Event;

import net.minecraft.server.packs.resources.PreparableReloadListener;

/**
 * NeoForge {@code AddReloadListenerEvent} backed by the Forge original.
 */
public class AddReloadListenerEvent extends Event {
    private final net.minecraftforge.event.AddReloadListenerEvent event;

    public AddReloadListenerEvent(net.minecraftforge.event.AddReloadListenerEvent event) {
        this.event = event;
    }

    public void addListener(PreparableReloadListener listener) {
        event.addListener(listener);
    }
}
