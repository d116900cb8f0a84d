/*
 * Collects HUD layers by handing each registered layer to the HudLayers shim. Unlike the other
 * registration events here, it wraps no Forge event.
 */
package jp.valrotix.nf.neoforge.client.event;

import jp.valrotix.nf.bus.api.Event;
import jp.valrotix.nf.shim.HudLayers;

import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.resources.ResourceLocation;

public class RegisterGuiLayersEvent extends Event {
    /**
     * All four placement methods make the same HudLayers.add call with only the layer. The chosen
     * method and its name and anchor arguments therefore do not change where the layer ends up.
     */
    public void registerAboveAll(ResourceLocation name, LayeredDraw.Layer layer) {
        HudLayers.add(layer);
    }

    public void registerBelowAll(ResourceLocation name, LayeredDraw.Layer layer) {
        HudLayers.add(layer);
    }

    public void registerAbove(ResourceLocation anchor, ResourceLocation name, LayeredDraw.Layer layer) {
        HudLayers.add(layer);
    }

    public void registerBelow(ResourceLocation anchor, ResourceLocation name, LayeredDraw.Layer layer) {
        HudLayers.add(layer);
    }
}
