/*
 * Shows a full-screen choice between three lifepaths as side-by-side cards and reports the
 * player's pick through PhoneClient.send. The PATHS and COL arrays are indexed together by card
 * number 0 to 2, and that index builds each card's translation keys and is the value sent. Card
 * geometry lives only in cw, ch, cx and cy, so render and mouseClicked compute the same
 * rectangles. Picking a card or pressing the skip button (which sends -1) closes the screen, and
 * Esc cannot close it.
 */
package jp.valrotix.sandevistan.client;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

@SuppressWarnings("null")
public final class LifepathScreen extends Screen {
    static final String[] PATHS = { "street", "nomad", "corpo" };
    static final int[] COL = { 0xFFFF3355, 0xFFFFAA33, 0xFF33C8FF };
    int hover = -1;

    public LifepathScreen() {
        super(Component.translatable("lifepath.sandevistan.title"));
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(Component.translatable("lifepath.sandevistan.skip"), b -> {
            PhoneClient.send(9, -1);
            onClose();
        }).bounds(width / 2 - 110, height - 22, 220, 18).build());
    }

    /**
     * Card width, capped at 170 and otherwise a third of the width left after a 40-pixel margin;
     * at width 400 this gives (400-40)/3 = 120.
     */
    int cw() {
        return Math.min(170, (width - 40) / 3);
    }

    int ch() {
        return Math.min(230, height - 80);
    }

    /**
     * Centres the row of three cards plus two 10-pixel gaps; at width 400 the total is 380, so
     * card 0 starts at 200-190 = 10 and card 1 at 10+130 = 140.
     */
    int cx(int i) {
        int total = cw() * 3 + 20;
        return width / 2 - total / 2 + i * (cw() + 10);
    }

    int cy() {
        return 44;
    }

    /**
     * Draws nothing; the backdrop comes from the fill at the start of render.
     */
    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        g.fill(0, 0, width, height, 0xF0050010);
        g.drawCenteredString(font, Component.translatable("lifepath.sandevistan.title"), width / 2, 12, 0xFFFFE04A);
        g.drawCenteredString(font, Component.translatable("lifepath.sandevistan.subtitle"), width / 2, 26, 0xFF9A98C0);
        // Cleared each frame so it names a card only while the cursor is over it.
        hover = -1;
        for (int i = 0; i < 3; i++) {
            int x = cx(i), y = cy(), w = cw(), h = ch();
            boolean inside = mx >= x && mx < x + w && my >= y && my < y + h;
            if (inside)
                hover = i;
            int c = COL[i];
            // The & is applied before the |, so an unhovered border keeps the card colour with its
            // alpha replaced by 0x80.
            g.fill(x - 1, y - 1, x + w + 1, y + h + 1, inside ? c : c & 0x00FFFFFF | 0x80000000);
            g.fill(x, y, x + w, y + h, inside ? 0xFF140A24 : 0xFF0A0614);
            g.fill(x, y, x + w, y + 3, c);
            int cc = x + w / 2, ay = y + 22;
            if (i == 0) {
                g.fill(cc - 10, ay - 8, cc + 10, ay + 8, c);
                g.fill(cc - 6, ay - 4, cc + 6, ay + 4, 0xFF0A0614);
            }
            if (i == 1)
                for (int j = 0; j < 10; j++)
                    g.fill(cc - 10 + j, ay + 8 - j * 2 + 4, cc + 10 - j, ay + 9 - j * 2 + 4, c);
            if (i == 2) {
                for (int j = 0; j < 9; j++)
                    g.fill(cc - j, ay - 9 + j, cc + j + 1, ay - 8 + j, c);
                for (int j = 0; j < 9; j++)
                    g.fill(cc - 8 + j, ay + j, cc + 9 - j, ay + j + 1, c);
            }
            g.drawCenteredString(font, Component.translatable("lifepath.sandevistan." + PATHS[i] + ".name"), cc,
                    y + 40, c);
            g.drawCenteredString(font, Component.translatable("lifepath.sandevistan." + PATHS[i] + ".home"), cc,
                    y + 52, 0xFF9A98C0);
            float s = 0.72f, pad = 5, top = y + 64;
            // The scale below applies only to this card's text, and popPose restores the transform
            // before the next card.
            g.pose().pushPose();
            g.pose().translate(x + pad, top, 0);
            g.pose().scale(s, s, 1f);
            // Wrap width is divided by the scale so lines fill the card once shrunk; a 120-wide
            // card wraps at (120-10)/0.72 = 152.
            int wrap = (int) ((w - pad * 2) / s);
            int ly = 0;
            int maxY = (int) ((h - 68) / s);
            for (FormattedCharSequence fc : font.split(
                    Component.translatable("lifepath.sandevistan." + PATHS[i] + ".text"), wrap)) {
                g.drawString(font, fc, 0, ly, 0xFFD8D8F0, false);
                ly += 10;
            }
            ly += 6;
            g.drawString(font, Component.translatable("lifepath.sandevistan.perks"), 0, ly, c, false);
            ly += 11;
            // The perks entry is one translated string split on newlines, and each perk is wrapped
            // on its own.
            for (String p : Component.translatable("lifepath.sandevistan." + PATHS[i] + ".perks").getString()
                    .split("\n")) {
                for (FormattedCharSequence fc : font.split(Component.literal(p), wrap)) {
                    // Only perk lines are checked against the card's scaled height; once the limit
                    // is hit every later line breaks out at once because ly no longer grows.
                    if (ly > maxY - 8)
                        break;
                    g.drawString(font, fc, 0, ly, 0xFFFFFFFF, false);
                    ly += 10;
                }
            }
            g.pose().popPose();
        }
        g.drawCenteredString(font, Component.translatable("lifepath.sandevistan.click"), width / 2, height - 34,
                0xFF7A78A0);
        super.render(g, mx, my, pt);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int b) {
        // Lets the skip button take the click before the card hit test.
        if (super.mouseClicked(mx, my, b))
            return true;
        if (b != 0)
            return false;
        // Repeats render's hit test rather than reading hover.
        for (int i = 0; i < 3; i++)
            if (mx >= cx(i) && mx < cx(i) + cw() && my >= cy() && my < cy() + ch()) {
                PhoneClient.send(9, i);
                onClose();
                return true;
            }
        return false;
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }
}
