/*
 * Draws a small human silhouette inside a rectangle with GuiGraphics.fill, one pixel row at a
 * time. Every proportion is measured in a unit u equal to one tenth of the rectangle's height,
 * centred on the rectangle's horizontal midpoint; left and right only set that centre, so the
 * figure's width follows its height.
 */
package jp.valrotix.sandevistan.client;

import net.minecraft.client.gui.GuiGraphics;

/** Tiny abstract human silhouette drawn from filled rows. */
public final class PatientFigure {
    private PatientFigure() {}

    public static void draw(GuiGraphics g, int left, int top, int right, int bottom, int color, int eyeColor) {
        float h = bottom - top;
        float cx = (left + right) / 2.0f;
        // With a 40-pixel-tall box u is 4: the head fills rows 0 to 5, the torso rows 7 to 18 and
        // the legs rows 22 to 38, leaving the last 0.3u blank.
        float u = h / 10.0f;
        // Head.
        for (int y = 0; y < 1.4f * u; y++) {
            float ny = y - 0.75f * u;
            // The head is a circle of radius 0.62u centred 0.75u below top; Math.max keeps the
            // square-root argument from going negative, so rows outside the circle get radius 0
            // and a zero-width fill.
            float r = (float) Math.sqrt(Math.max(0.0f, 0.62f * u * 0.62f * u - ny * ny));
            row(g, cx, top + y, r, color);
        }
        // Neck.
        for (int y = (int) (1.4f * u); y < 1.9f * u; y++) row(g, cx, top + y, 0.26f * u, color);
        // Shoulders and torso.
        for (int y = (int) (1.9f * u); y < 4.7f * u; y++) {
            // p goes from 0 at the shoulders to 1 at the waist, narrowing the half-width from
            // 1.05u to 0.80u.
            float p = (y - 1.9f * u) / (2.8f * u);
            row(g, cx, top + y, (1.05f - 0.25f * p) * u, color);
        }
        // Arms.
        for (int y = (int) (1.95f * u); y < 5.2f * u; y++) {
            // Arms are separate 0.8u-wide strips centred 1.12u either side and reach 5.2u, lower
            // than the torso's end at 4.7u.
            float armW = 1.12f * u;
            g.fill((int) (cx - armW - 0.4f * u), top + y, (int) (cx - armW + 0.4f * u), top + y + 1, color);
            g.fill((int) (cx + armW - 0.4f * u), top + y, (int) (cx + armW + 0.4f * u), top + y + 1, color);
        }
        // Pelvis and legs.
        for (int y = (int) (4.7f * u); y < 5.5f * u; y++) row(g, cx, top + y, 0.82f * u, color);
        // Each leg is 0.84u wide, centred 0.46u from the middle, so the legs leave a 0.08u gap
        // that rounding to whole pixels can close.
        for (int y = (int) (5.5f * u); y < 9.7f * u; y++) {
            float w = 0.42f * u;
            g.fill((int) (cx - 0.46f * u - w), top + y, (int) (cx - 0.46f * u + w), top + y + 1, color);
            g.fill((int) (cx + 0.46f * u - w), top + y, (int) (cx + 0.46f * u + w), top + y + 1, color);
        }
        // Accent line from neck to abdomen, plus one "eye" dot.
        g.fill((int) cx, top + (int) (1.9f * u), (int) cx + 1, top + (int) (5.4f * u), eyeColor);
        // The dot is one pixel wide and two rows tall, at the head's left edge and its centre
        // height.
        g.fill((int) (cx - 0.62f * u), top + (int) (0.75f * u) - 1, (int) (cx - 0.62f * u) + 1, top + (int) (0.75f * u) + 1, eyeColor);
    }

    /**
     * Fills a single pixel row symmetric about cx; the int casts truncate the float edges toward
     * zero.
     */
    private static void row(GuiGraphics g, float cx, int y, float radius, int color) {
        g.fill((int) (cx - radius), y, (int) (cx + radius), y + 1, color);
    }
}
