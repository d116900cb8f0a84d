/*
 * Draws a full-screen black fade from shared static state. start sets the three durations and
 * resets the tick counter. clientTick counts ticks and switches the fade off shortly after it
 * ends. render turns the current tick into an alpha.
 */
package jp.valrotix.arasakatower.client;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphics;

/** 全画面フェード / 暗転。 */
public final class FadeOverlay {
    private static boolean active;

    private FadeOverlay() {
    }
    private static long ticks;
    private static int out, hold, in;

    public static void start(int fadeOut, int fadeHold, int fadeIn) {
        out = Math.max(1, fadeOut);  // 0だとdivide-by-zero
        hold = Math.max(0, fadeHold);
        in = Math.max(1, fadeIn);
        ticks = 0;
        active = true;
    }

    public static void clientTick() {
        // Switches off two ticks after out + hold + in; with 10, 20 and 10 it stops once ticks
        // reaches 43.
        if (active && (++ticks > out + hold + in + 2)) {
            active = false;
        }
    }

    public static void render(GuiGraphics g, DeltaTracker tracker) {
        if (!active) return;
        float t = ticks + tracker.getGameTimeDeltaPartialTick(true);
        float alpha;
        // With out 10, hold 20 and in 10: t 5 gives alpha 0.5, t 20 gives 1, and t 35 gives 0.5.
        if (t < out) alpha = t / out;
        else if (t < out + hold) alpha = 1f;
        else if (t < out + hold + in) alpha = 1f - (t - out - hold) / in;
        else alpha = 0f;
        alpha = Math.max(0f, Math.min(1f, alpha));
        if (alpha <= 0f) return;
        int a = (int) (alpha * 255);
        g.fill(0, 0, g.guiWidth(), g.guiHeight(), a << 24);
    }
}
