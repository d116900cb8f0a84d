/*
 * Fills the entire GUI with a translucent dark tint just before the surgery screen renders, in the
 * same color as that screen's main panel fill.
 */
package jp.valrotix.sandevistan.client;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.client.event.ScreenEvent;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.api.distmarker.Dist;

/** Darkens the whole screen before the surgery screen is drawn. */
@EventBusSubscriber(modid = "sandevistan", value = Dist.CLIENT)
public final class SurgeryScreenBackdrop {
    private static final String SURGERY_SCREEN =
            "jp.valrotix.sandevistan.client.SurgeryScreen";
    private static final int ORIGINAL_SHADOW_COLOR = 0xe80b151c;

    private SurgeryScreenBackdrop() { }

    @SubscribeEvent
    public static void renderBackdrop(ScreenEvent.Render.Pre event) {
        // Matches on the exact runtime class name, so every other screen passes through untouched.
        if (!SURGERY_SCREEN.equals(event.getScreen().getClass().getName())) return;
        GuiGraphics graphics = event.getGuiGraphics();
        graphics.fill(0, 0, graphics.guiWidth(), graphics.guiHeight(),
                ORIGINAL_SHADOW_COLOR);
    }
}
