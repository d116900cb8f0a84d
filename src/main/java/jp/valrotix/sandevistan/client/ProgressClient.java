/*
 * Keeps the latest progression snapshot on the client and draws a level label, XP bar and
 * short-lived XP-gain toast above all other GUI layers. apply replaces the snapshot and compares
 * cumulative XP before and after, recording how much was gained and when. The HUD layer reads
 * those volatile fields on each frame. Gains that arrive within 2.5 seconds of the previous one
 * add to the total shown.
 */
package jp.valrotix.sandevistan.client;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.client.event.RegisterGuiLayersEvent;
import jp.valrotix.sandevistan.config.SandeConfig;
import jp.valrotix.sandevistan.progress.ProgressData;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;

/** Client cache dari snapshot progression + toast XP pendek. */
public final class ProgressClient {
    private ProgressClient() {}

    private static volatile ProgressData current = ProgressData.DEFAULT;
    private static volatile int gained;
    private static volatile long gainedAt;

    public static void apply(ProgressData data) {
        ProgressData old = current;
        long now = System.currentTimeMillis();
        int oldTotal = totalXp(old);
        int newTotal = totalXp(data);
        // Skipped while the old snapshot is still DEFAULT, so the first real snapshot after
        // joining does not toast the player's whole XP; a drop in XP records nothing.
        if (newTotal > oldTotal && old != ProgressData.DEFAULT) {
            // Example: +20 at 0 ms and then +15 at 1000 ms shows +35 and restarts the window; a
            // gain arriving 2500 ms or more after the last one shows only its own amount.
            gained = now - gainedAt < 2500 ? gained + (newTotal - oldTotal) : (newTotal - oldTotal);
            gainedAt = now;
        }
        current = data;
    }

    private static int totalXp(ProgressData data) {
        int total = data.xp();
        // Cumulative XP: the cost of each completed level plus progress into the current one, so
        // level 3 with 10 xp gives xpForNextLevel(1) + xpForNextLevel(2) + 10, and level-ups still
        // compare as gains.
        for (int level = 1; level < data.level(); level++) total += ProgressData.xpForNextLevel(level);
        return total;
    }

    public static ProgressData current() { return current; }

    @EventBusSubscriber(modid = "sandevistan", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class Hud {
        private Hud() {}

        @SubscribeEvent
        public static void layers(RegisterGuiLayersEvent e) {
            e.registerAboveAll(ResourceLocation.fromNamespaceAndPath("sandevistan", "street_level_hud"), Hud::render);
        }

        private static void render(GuiGraphics g, DeltaTracker tracker) {
            Minecraft mc = Minecraft.getInstance();
            // Hidden while the GUI is toggled off, before a player exists, while any screen is
            // open, or when the level HUD is turned off in config.
            if (mc.options.hideGui || mc.player == null || mc.screen != null
                    || !SandeConfig.b(SandeConfig.SHOW_LEVEL_HUD)) {
                return;
            }
            if (mc.player.isSpectator()) return;
            ProgressData data = ProgressClient.current;
            // Anchored 96 pixels right of screen centre, near the bottom.
            int x = g.guiWidth() / 2 + 96;
            int y = g.guiHeight() - 20;
            String label = data.isMax() ? "LV MAX" : "LV " + data.level();
            g.drawString(mc.font, label, x, y, 0xFFFFD21F, true);
            int barX = x;
            int barY = y + 10;
            int barW = 40;
            g.fill(barX, barY, barX + barW, barY + 2, 0xAA22293A);
            // Fill is xp / xpNeeded clamped to 0..1 times 40 pixels, with the divisor floored at
            // 1; 30 of 120 XP fills 10 pixels, and max level fills the whole bar.
            int fill = data.isMax() ? barW : (int) (barW * Math.max(0, Math.min(1, data.xp() / (float) Math.max(1,
                    data.xpNeeded()))));
            g.fill(barX, barY, barX + fill, barY + 2, data.isMax() ? 0xFFFFD21F : 0xFF5EF6FF);
            long age = System.currentTimeMillis() - gainedAt;
            if (gained > 0 && age < 2500) {
                // Alpha stays 255 until the last 800 ms and then fades linearly, so at an age of
                // 2100 ms it is 127; text below alpha 4 is skipped. The toast also rises one pixel
                // every 250 ms, 10 pixels over the full window.
                int alpha = (int) (255 * Math.min(1, (2500 - age) / 800.0));
                if (alpha > 3) g.drawString(mc.font, "+" + gained + " XP", x + mc.font.width(label) + 6, y - (int) (age / 250),
                        (alpha << 24) | 0x5EF6FF, true);
            }
        }
    }
}
