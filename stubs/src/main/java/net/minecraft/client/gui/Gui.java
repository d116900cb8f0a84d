package net.minecraft.client.gui;

import net.minecraft.client.DeltaTracker;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.common.MinecraftForge;

/**
 * Stand-in for Minecraft's {@code Gui} (the in-game HUD): the vanilla HUD draws nothing here; as
 * Forge patches it, Forge's {@link RenderGuiEvent} Pre and Post are posted around it.
 */
public class Gui {
    public void render(GuiGraphics graphics, DeltaTracker delta) {
        if (MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Pre(graphics, delta))) return;
        MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics, delta));
    }
}
