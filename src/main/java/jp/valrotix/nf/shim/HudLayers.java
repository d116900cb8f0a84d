/*
 * Holds HUD layers registered by NeoForge-style mods and draws them once per frame, after the
 * vanilla HUD, in the order they were added. Each layer gets its own pushed pose moved along the z
 * axis, and the pose is popped even when the layer throws, so a failing layer cannot unbalance the
 * stack. RenderGuiEvent.Post is posted on the game bus after all layers. Hidden GUI skips both the
 * layers and the event.
 */
package jp.valrotix.nf.shim;

import java.util.ArrayList;
import java.util.List;

import jp.valrotix.nf.neoforge.client.event.RenderGuiEvent;
import jp.valrotix.nf.neoforge.common.NeoForge;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;

/** NeoForge の HUD レイヤーを実行する。 */
public final class HudLayers {

    private static final List<LayeredDraw.Layer> LAYERS = new ArrayList<>();

    private HudLayers() {}

    /** レイヤーを追加する。 */
    public static synchronized void add(LayeredDraw.Layer layer) {
        LAYERS.add(layer);
    }

    public static void render(GuiGraphics g, DeltaTracker dt) {
        if (Minecraft.getInstance().options.hideGui) {
            return;
        }
        for (LayeredDraw.Layer layer : LAYERS) {
            g.pose().pushPose();
            g.pose().translate(0.0F, 0.0F, 200.0F);
            try {
                // Exceptions from a layer are logged and drawing continues with the next layer.
                layer.render(g, dt);
            } catch (Throwable t) {
                ShimBus.LOG.error("HUD layer failed", t);
            }
            g.pose().popPose();
        }
        try {
            NeoForge.GAME.post(
                    new RenderGuiEvent.Post(g, dt));
        } catch (Throwable t) {
            ShimBus.LOG.error("RenderGuiEvent.Post failed", t);
        }
    }
}
