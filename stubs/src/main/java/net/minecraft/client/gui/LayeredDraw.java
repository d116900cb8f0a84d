package net.minecraft.client.gui;

import net.minecraft.client.DeltaTracker;

/** Stand-in for Minecraft's {@code LayeredDraw}: only its layer type. */
public class LayeredDraw {
    /** One HUD layer. */
    @FunctionalInterface
    public interface Layer {
        void render(GuiGraphics graphics, DeltaTracker delta);
    }
}
