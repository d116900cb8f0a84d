/*
 * Draws the tutorial hint box near the top centre of the HUD after each GUI render, using the
 * tutorial step and ripperdoc coordinates read from PhoneClient.state. Each coordinate pair that
 * differs from the last one seen is passed once to Waypoint.set. hint maps the step to a
 * translated line carrying the matching key binding.
 */
package jp.valrotix.sandevistan.client;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.client.event.RenderGuiEvent;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;

@EventBusSubscriber(value = Dist.CLIENT, modid = "sandevistan")
public final class TutorialHud {
    private TutorialHud() {
    }

    @SubscribeEvent
    public static void hud(RenderGuiEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.options.hideGui || mc.screen != null)
            return;
        int step = PhoneClient.state.getInt("tut");
        // set the ripperdoc waypoint once per new position
        if (PhoneClient.state.contains("tut_wx")) {
            // x goes in the high 32 bits and z in the low; masking z stops sign extension, since z
            // = -1 would otherwise be all ones and the XOR would invert x.
            long key = ((long)PhoneClient.state.getInt("tut_wx")) << 32
                    ^ (PhoneClient.state.getInt("tut_wz") & 0xffffffffL);
            if (key != lastWp) {
                lastWp = key;
                Waypoint.set(PhoneClient.state.getInt("tut_wx") + 0.5,
                        PhoneClient.state.getInt("tut_wz") + 0.5,
                        Component.translatable("tut.sandevistan.ripperdoc"));
            }
        }
        Component text = step > 0 ? hint(step) : null;
        if (text == null)
            return;
        GuiGraphics g = e.getGuiGraphics();
        int w = mc.font.width(text);
        int x = (g.guiWidth() - w) / 2;
        // The box sits at y 58, or higher on short screens where half the height minus 40 is
        // smaller.
        int y = Math.min(58, g.guiHeight() / 2 - 40);
        // Translucent dark panel padded 6 px left and right, with a 2 px yellow bar along its left
        // edge.
        g.fill(x - 6, y - 4, x + w + 6, y + 12, 0xAA000000);
        g.fill(x - 6, y - 4, x - 4, y + 12, 0xFFFFD84A);
        g.drawString(mc.font, text, x, y, 0xFFFFFFFF, true);
    }

    /**
     * Starts at Long.MIN_VALUE so that the first coordinates seen set the waypoint.
     */
    static long lastWp = Long.MIN_VALUE;

    static Component hint(int step) {
        Component scan = Component.keybind("key.sandevistan.scan");
        Component slot = Component.keybind("key.sandevistan.cyberware_status");
        Component use = Component.keybind("key.use");
        return switch (step) {
            case 1 -> Component.translatable("tut.sandevistan.hint.1", use);
            case 2 -> Component.translatable("tut.sandevistan.hint.slot", slot);
            case 3 -> Component.translatable("tut.sandevistan.hint.2", scan);
            // Steps above 3 give null, and hud then draws nothing.
            default -> null;
        };
    }
}
