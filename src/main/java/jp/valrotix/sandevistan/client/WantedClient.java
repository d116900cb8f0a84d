/*
 * Shows the wanted level as an NCPD badge over five diamond stars in the top-right corner, plus a
 * MAX-TAC tag and a temporary full-width banner. apply records the star count, blink flag and
 * MAX-TAC state and plays sounds by comparing them with the previous values. render is registered
 * on the mod bus as a layer above all others and reads those fields every frame. Nothing is drawn
 * while stars is zero or the GUI is hidden.
 */
package jp.valrotix.sandevistan.client;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.client.event.RegisterGuiLayersEvent;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;

@EventBusSubscriber(value = Dist.CLIENT, modid = "sandevistan", bus = EventBusSubscriber.Bus.MOD)
public final class WantedClient {
    private WantedClient() {
    }

    private static final ResourceLocation HUD_ID = ResourceLocation.fromNamespaceAndPath("sandevistan",
            "wanted_hud");

    private static volatile int stars;
    private static volatile boolean blinking, maxtac;
    private static volatile long maxtacBannerUntil;

    /**
     * Both cue checks run before the fields are overwritten, so s and mt are compared against the
     * previous call. maxtac is stored only while stars are above zero, so dropping to zero stars
     * and then getting MAX-TAC again replays the banner.
     */
    public static void apply(int s, boolean b, boolean mt) {
        // gain a tick sound on new stars (not on decay/clear)
        if (s > stars)
            Minecraft.getInstance().getSoundManager().play(
                    net.minecraft.client.resources.sounds.SimpleSoundInstance.forUI(
                            net.minecraft.sounds.SoundEvents.NOTE_BLOCK_PLING.value(), 0.6f));
        // MAXTAC escalation cue (low heavy pulse + banner), once per activation
        if (mt && !maxtac) {
            // The banner lasts 6000 ms of wall-clock time from this call.
            maxtacBannerUntil = System.currentTimeMillis() + 6000L;
            Minecraft.getInstance().getSoundManager().play(
                    net.minecraft.client.resources.sounds.SimpleSoundInstance.forUI(
                            net.minecraft.sounds.SoundEvents.NOTE_BLOCK_BASS.value(), 0.5f, 1.0f));
        }
        stars = s;
        blinking = b;
        maxtac = mt && s > 0;
    }

    @SubscribeEvent
    public static void guiLayers(RegisterGuiLayersEvent e) {
        e.registerAboveAll(HUD_ID, WantedClient::render);
    }

    private static final int RED = 0xFFFF2030; // lit star
    private static final int BLUE = 0xFF2090FF;
    private static final int EMPTY = 0x88303040;
    private static final int TEXT_RED = 0xFFFF5060;

    private static void render(GuiGraphics g, net.minecraft.client.DeltaTracker delta) {
        int s = stars;
        if (s <= 0)
            return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.options.hideGui)
            return;
        long ms = System.currentTimeMillis();
        // Flips between 0 and 1 every 250 ms and drives the star blink, the red/blue swap and the
        // badge colour.
        int phase = (int) ((ms / 250) % 2);
        // While blinking, lit stars are drawn as empty in phase 1.
        boolean on = !blinking || phase == 0;
        int lightColor = phase == 0 ? RED : BLUE;
        int w = g.guiWidth();

        // "NCPD" badge flashing red/blue, top-right
        String badge = "NCPD";
        int bw = mc.font.width(badge);
        int bx = w - 10 - bw;
        int by = 10;
        g.drawString(mc.font, badge, bx, by, phase == 0 ? TEXT_RED : 0xFF60A8FF, true);

        // 5 diamond slots under it, filled on for the current stars
        int diamond = 7;
        int gap = 3;
        // Five 7 px diamonds with four 3 px gaps give 47 px, right-aligned 10 px from the edge
        // like the badge.
        int total = diamond * 5 + gap * 4;
        int sx = w - 10 - total;
        int sy = by + 12;
        for (int i = 0; i < 5; i++) {
            int dx = sx + i * (diamond + gap);
            // Star counts above five still light only the five slots.
            if (i < s && on)
                drawDiamond(g, dx, sy, lightColor);
            else
                drawDiamond(g, dx, sy, EMPTY);
        }

        // MAXTAC escalation tag below, slow two-color pulse
        if (maxtac) {
            String mtTxt = "MAX-TAC";
            int ty = sy + diamond + 4;
            g.drawString(mc.font, mtTxt, w - 10 - mc.font.width(mtTxt), ty,
                    phase == 0 ? 0xFFFFD21F : 0xFFFFFFFF, true);
        }
        // transient MAXTAC banner (beats you over the head on activation)
        if (System.currentTimeMillis() < maxtacBannerUntil)
            renderBanner(g, mc, ms);
    }

    private static void renderBanner(GuiGraphics g, Minecraft mc, long ms) {
        int w = g.guiWidth();
        int y = g.guiHeight() / 4;
        int h = 22;
        g.fill(0, y, w, y + h, 0xC0000000);
        // hazard stripes top/bottom (slow slide)
        int off = (int) (ms / 250 % 2);
        // Starting at -12 and shifting by 6 px every 250 ms makes the stripes appear to slide. Top
        // stripes fill the first half of each 12 px period and bottom ones the second, so they
        // alternate.
        for (int x = -12 + off * 6; x < w; x += 12) {
            g.fill(x, y, x + 6, y + 3, 0xFFFFD21F);
            g.fill(x + 6, y + h - 3, x + 12, y + h, 0xFFFFD21F);
        }
        String txt = "MAXTAC DEPLOYED";
        int col = (ms / 250) % 2 == 0 ? 0xFFFFD21F : RED;
        g.pose().pushPose();
        // Translating to the band's centre before the 1.5 scale lets -width/2 centre the text in
        // scaled units.
        g.pose().translate(w / 2f, y + h / 2f - 4, 0);
        g.pose().scale(1.5f, 1.5f, 1f);
        g.drawString(mc.font, txt, -mc.font.width(txt) / 2, -2, col, true);
        g.pose().popPose();
    }

    // simple diamond star (7x7 px) with its top-left corner at x,y
    private static void drawDiamond(GuiGraphics g, int x, int y, int color) {
        for (int row = 0; row < 7; row++) {
            // The half-width per row runs 0,1,2,3,2,1,0, giving rows 1,3,5,7,5,3,1 px wide.
            int d = 3 - Math.abs(row - 3);
            g.fill(x + 3 - d, y + row, x + 3 + d + 1, y + row + 1, color);
        }
    }
}
