/*
 * Draws an in-game phone screen that renders server-supplied state from PhoneClient.state and
 * switches between a home page and four apps without reopening. init() builds the buttons for the
 * current app, and render() draws the shared frame and status bar, then hands off to one drawing
 * method per app. Both read the same state tag, so button positions in init() must match the rows
 * drawn later. tick() watches PhoneClient.version and calls rebuildWidgets() when it changes,
 * which runs init() again. Clicks and scrolls change the selection or scroll fields, and button
 * actions go back through PhoneClient.send with a numeric id.
 */
package jp.valrotix.sandevistan.client;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import jp.valrotix.sandevistan.extra.Cars;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

/**
 * The Fixer's Phone, drawn entirely in code: a status bar with the clock and eddies, and four
 * apps (jobs, dealer, mail, gigs) switched on the same screen.
 * <p>
 * Vector icons are drawn at integer scales only; everything else is flat rectangles, gradients
 * and text.
 */
public class PhoneScreen extends Screen {
    static final int W = 330;
    static final int H = 214;
    /**
     * App ids for the app field; go() and the constructor store them, and render() switches on
     * them.
     */
    static final int HOME = 0;
    static final int JOBS = 1;
    static final int DEALER = 2;
    static final int MAIL = 3;
    static final int GIGS = 4;

    // Palette.
    static final int BG = 0xF0101218;
    static final int PANEL = 0xFF1A1D26;
    static final int NEON = 0xFF2DE2E6;
    static final int PINK = 0xFFFF2E88;
    static final int YELLOW = 0xFFF5D300;
    static final int TEXT = 0xFFE6E6F0;
    static final int DIM = 0xFF8A8FA0;

    /**
     * Current app. It is changed only through go(), so the widgets are rebuilt to match.
     */
    int app;
    /**
     * Top-left corner of the W by H phone body, recomputed on every init() so the phone stays
     * centred after a resize.
     */
    int x0, y0;
    /**
     * sel is the dealer's selected car index and also indexes Cars arrays. The three scroll fields
     * are first-visible offsets for the dealer list, the mail lines and the gig rows.
     */
    int sel = 0, scroll = 0, mailScroll = 0, gigScroll = 0;
    /**
     * Chooses the gig list shown: true for "offers", false for the active "gigs" list.
     */
    boolean offersTab;

    static final int GIG_ROW_H = 34;
    static final int GIG_TOP = 44;

    /**
     * Last PhoneClient.version this screen has applied. The starting -1 marks a screen that has
     * not yet taken its selection from the state.
     */
    long seen = -1;

    /**
     * Dealer list row height in pixels. Drawing, scrollbar and click hit-testing all use it.
     */
    static final int ROW = 12;
    static final int LIST_TOP = 28;
    static final int ORANGE = 0xFFFF8A1E;
    static final int CHROME = 0xFFB8BEC8;
    static final int ASPH = 0xFF15161B;

    /**
     * The app argument picks which page opens first, using the HOME..GIGS ids.
     */
    public PhoneScreen(int app) {
        super(Component.translatable("item.sandevistan.fixer_phone"));
        this.app = app;
    }

    // Doesn't pause the game.
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    protected void init() {
        // Integer centring. With width 854 this gives x0 = (854 - 330) / 2 = 262.
        x0 = (width - W) / 2;
        y0 = (height - H) / 2;
        // Take the preselected car from the state once per open; keep the selection across refreshes.
        CompoundTag s = PhoneClient.state;
        // Because seen is still -1 only on the first init(), the server's preselected car is taken
        // once. Later rebuilds keep whatever the player clicked.
        if (s.contains("sel") && s.getInt("sel") >= 0 && seen < 0) sel = s.getInt("sel");
        // Recording the version here stops tick() from triggering a second rebuild for state
        // already applied.
        seen = PhoneClient.version;

        // Every app except home gets a back button at the top-left, which is why render() shifts
        // the title to x0 + 30.
        if (app != HOME)
            addRenderableWidget(Button.builder(Component.literal("←"), b -> go(HOME))
                    .bounds(x0 + 6, y0 + 4, 18, 14).build());

        if (app == HOME) {
            String[] keys = {"phone.sandevistan.app.jobs", "phone.sandevistan.app.dealer", "phone.sandevistan.app.mail", "phone.sandevistan.app.gigs"};
            int[] apps = {JOBS, DEALER, MAIL, GIGS};
            // Launcher buttons are 78 pixels apart, matching the icon tiles drawn in home().
            for (int i = 0; i < 4; i++) {
                int target = apps[i];
                addRenderableWidget(Button.builder(Component.translatable(keys[i]), b -> go(target))
                        .bounds(x0 + 10 + i * 78, y0 + 120, 74, 20).build());
            }
            // Notification toggle; on unless the state says otherwise.
            boolean notify = !(s.contains("notify") && !s.getBoolean("notify"));
            // The label reflects the current state; the toggle itself is done by sending id 13,
            // and the new label appears once updated state triggers a rebuild.
            addRenderableWidget(Button.builder(
                    Component.translatable(notify ? "phone.sandevistan.notify.on" : "phone.sandevistan.notify.off"),
                    b -> PhoneClient.send(13, 0))
                    .bounds(x0 + 10, y0 + 144, 154, 16).build());
            // The lifepath button only appears when the state sets "lp_can", and it closes the
            // phone after sending.
            if (s.getBoolean("lp_can"))
                addRenderableWidget(Button.builder(Component.translatable("phone.sandevistan.lifepath"), b -> {
                            PhoneClient.send(14, 0);
                            onClose();
                        }).bounds(x0 + 166, y0 + 144, 154, 16).build());
        } else if (app == JOBS) {
            boolean on = s.getBoolean("on");
            // count is raised to at least 1 so jobs() can divide by it in the progress bar.
            int stage = s.getInt("stage"), total = Math.max(1, s.getInt("count"));
            // Accept is offered only with no job running, the city found and jobs left. Abandon
            // replaces it in the same slot while a job is on.
            if (!on && s.getBoolean("city") && stage < total)
                addRenderableWidget(Button.builder(Component.translatable("phone.sandevistan.accept"), b -> act(1, 0))
                        .bounds(x0 + 12, y0 + H - 28, 140, 20).build());
            if (on)
                addRenderableWidget(Button.builder(Component.translatable("phone.sandevistan.abandon"), b -> act(2, 0))
                        .bounds(x0 + 12, y0 + H - 28, 140, 20).build());
        } else if (app == GIGS) {
            ListTag offers = s.getList("offers", Tag.TAG_COMPOUND), active = s.getList("gigs", Tag.TAG_COMPOUND);
            // Each tab button shows its list size. Clicking resets the scroll and rebuilds,
            // because the row buttons depend on the tab.
            Button actTab = addRenderableWidget(Button.builder(
                    Component.translatable("phone.sandevistan.gigs.active", active.size()), b -> {
                        offersTab = false;
                        gigScroll = 0;
                        rebuildWidgets();
                    }).bounds(x0 + 30, y0 + 24, 120, 16).build());
            // The button for the tab already showing is disabled, so exactly one of the pair is
            // clickable.
            actTab.active = offersTab;
            Button offTab = addRenderableWidget(Button.builder(
                    Component.translatable("phone.sandevistan.gigs.offers", offers.size()), b -> {
                        offersTab = true;
                        gigScroll = 0;
                        rebuildWidgets();
                    }).bounds(x0 + 154, y0 + 24, 120, 16).build());
            offTab.active = !offersTab;

            ListTag list = offersTab ? offers : active;
            // Keeps the offset inside the list. With 6 entries and 4 rows the offset is limited to
            // 0..2, and an empty list gives 0. This also bounds the unclamped value set by
            // mouseScrolled.
            gigScroll = Mth.clamp(gigScroll, 0, Math.max(0, list.size() - gigRows()));
            for (int r = 0; r < gigRows() && gigScroll + r < list.size(); r++) {
                // The captured absolute index is what gets sent, so each button acts on its own
                // row whatever the scroll.
                final int idx = gigScroll + r;
                // This matches the card rows in gigs(), which are GIG_ROW_H pixels apart starting at
                // GIG_TOP; the +4 aligns the buttons with the first text line.
                int ry = y0 + GIG_TOP + r * GIG_ROW_H + 4;
                if (offersTab) {
                    addRenderableWidget(Button.builder(Component.translatable("phone.sandevistan.gig.take"), b -> PhoneClient.send(10, idx))
                            .bounds(x0 + W - 92, ry, 42, 14).build());
                    addRenderableWidget(Button.builder(Component.translatable("phone.sandevistan.gig.decline"), b -> PhoneClient.send(11, idx))
                            .bounds(x0 + W - 48, ry, 42, 14).build());
                } else {
                    addRenderableWidget(Button.builder(Component.translatable("phone.sandevistan.gig.quit"), b -> PhoneClient.send(12, idx))
                            .bounds(x0 + W - 48, ry, 42, 14).build());
                }
            }
        } else if (app == DEALER) {
            // The dealer button depends on sel, so clicking a different row has to rebuild
            // widgets.
            boolean own = owned(sel);
            long price = Cars.PRICE[sel];
            Button b = Button.builder(own ? Component.translatable("phone.sandevistan.call")
                            : Component.translatable("phone.sandevistan.buy", fmt(price)),
                            be -> act(own ? 4 : 3, sel))
                    .bounds(x0 + 176, y0 + H - 28, 140, 20).build();
            // Buy is disabled when the eddies in the state are below the price. Calling an owned
            // car is always enabled.
            b.active = own || s.getLong("eddies") >= price;
            addRenderableWidget(b);
        }
    }

    void go(int a) {
        // Assign first so the init() run by rebuildWidgets() builds the new app's buttons.
        app = a;
        rebuildWidgets();
    }

    void act(int id, int with) {
        PhoneClient.send(id, with);
        // Sending ids 1 and 4 (the accept and call buttons) also closes the phone; other actions
        // keep it open.
        if (id == 1 || id == 4) onClose();
    }

    boolean owned(int car) {
        // "owned" is a bitmask indexed by car: car 3 is owned when bit value 8 is set.
        return (PhoneClient.state.getLong("owned") & (1L << car)) != 0;
    }

    static String fmt(long n) {
        // Groups thousands using the default locale, e.g. 1234567 becomes "1,234,567" in an
        // English locale.
        return String.format("%,d", n);
    }

    /** Rebuild the widgets whenever new phone state arrives. */
    @Override
    public void tick() {
        // Compared every tick, so any new state version rebuilds the buttons, including tab counts
        // and enabled flags.
        if (seen != PhoneClient.version) {
            seen = PhoneClient.version;
            rebuildWidgets();
        }
    }

    // Phone frame, body and status bar.
    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
        super.renderBackground(g, mx, my, pt);
        // Three nested fills make a dark outer edge, a one-pixel neon border, then the body.
        g.fill(x0 - 3, y0 - 3, x0 + W + 3, y0 + H + 3, 0xFF05060A);
        g.fill(x0 - 2, y0 - 2, x0 + W + 2, y0 + H + 2, NEON);
        g.fill(x0, y0, x0 + W, y0 + H, BG);
        // Status bar + accent line.
        g.fill(x0, y0, x0 + W, y0 + 22, PANEL);
        g.fill(x0, y0 + 22, x0 + W, y0 + 23, PINK);
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        super.render(g, mx, my, pt);

        // The status bar reads the same shared state as the app bodies.
        CompoundTag s = PhoneClient.state;
        // Clock + eddies, right-aligned.
        long dt = minecraft.level != null ? minecraft.level.getDayTime() % 24000L : 0;
        // Day time starts at 06:00, hence the +6 hours. For dt = 6500, hh = 6 + 6 = 12 and mm =
        // 500 * 60 / 1000 = 30, giving 12:30. For dt = 18000, hh wraps to 0.
        int hh = (int) ((dt / 1000 + 6) % 24), mm = (int) (dt % 1000 * 60 / 1000);
        g.drawString(font, String.format("%02d:%02d", hh, mm), x0 + W - 34, y0 + 7, TEXT, false);
        // The eddies text ends 8 pixels left of the clock's x, so its x subtracts its own rendered
        // width.
        g.drawString(font, Component.literal("€$ " + fmt(s.getLong("eddies"))),
                x0 + W - 34 - 8 - font.width("€$ " + fmt(s.getLong("eddies"))), y0 + 7, YELLOW, false);

        Component title = switch (app) {
            case JOBS -> Component.translatable("phone.sandevistan.app.jobs");
            case DEALER -> Component.translatable("phone.sandevistan.app.dealer");
            case MAIL -> Component.translatable("phone.sandevistan.app.mail");
            case GIGS -> Component.translatable("phone.sandevistan.app.gigs");
            default -> Component.literal("NC-LINK");
        };
        // The title starts after the back button on app pages.
        g.drawString(font, title, x0 + (app == HOME ? 10 : 30), y0 + 7, NEON, false);

        switch (app) {
            case HOME -> home(g, s);
            case JOBS -> jobs(g, s);
            case DEALER -> dealer(g, s, mx, my, pt);
            case MAIL -> mail(g, s);
            case GIGS -> gigs(g, s);
        }
    }

    // === HOME: four app icons + latest mail line ==================================================

    void home(GuiGraphics g, CompoundTag s) {
        // App tiles. Vector glyphs drawn as big characters, integer-scaled so they stay crisp.
        int[] cols = {PINK, NEON, YELLOW, 0xFF55FF77};
        String[] glyphs = {"!", "▣", "✉", "☠"};
        for (int i = 0; i < 4; i++) {
            // Tiles start 6 pixels to the right of the launcher buttons in init() and use the same
            // 78-pixel step.
            int x = x0 + 16 + i * 78, y = y0 + 44;
            g.fill(x, y, x + 62, y + 62, cols[i]);
            g.fill(x + 3, y + 3, x + 59, y + 59, PANEL);
            PoseStack pose = g.pose();
            pose.pushPose();
            // Translate to the tile centre before scaling, so the scaled glyph is centred at (0,0)
            // in the scaled space.
            pose.translate(x + 31, y + 22, 0);
            pose.scale(3f, 3f, 1f);
            g.drawCenteredString(font, glyphs[i], 0, 0, cols[i]);
            // Popping restores the pose, so the next tile's translate is not stacked on this one.
            pose.popPose();
        }

        // Latest message, wrapped.
        ListTag mail = s.getList("mail", Tag.TAG_COMPOUND);
        if (!mail.isEmpty()) {
            // The newest message is the last list entry; at most three wrapped lines of it are
            // shown.
            CompoundTag last = mail.getCompound(mail.size() - 1);
            List<FormattedCharSequence> lines = font.split(msg(last), W - 24);
            g.drawString(font, Component.translatable("phone.sandevistan.latest"), x0 + 12, y0 + 166, DIM, false);
            for (int i = 0; i < Math.min(3, lines.size()); i++)
                g.drawString(font, lines.get(i), x0 + 12, y0 + 177 + i * 10, TEXT, false);
        }
    }

    /**
     * Resolve a mail entry ({@code k} plus an optional {@code a} argument key) to a translated
     * line.
     */
    static MutableComponent msg(CompoundTag m) {
        String arg = m.getString("a");
        // The "a" value is itself a translation key, passed as an already-translated argument to
        // "k".
        return arg.isEmpty() ? Component.translatable(m.getString("k"))
                : Component.translatable(m.getString("k"), Component.translatable(arg));
    }

    // === JOBS: the storyline board ===============================================================

    void jobs(GuiGraphics g, CompoundTag s) {
        int ty = y0 + 30;
        int stage = s.getInt("stage"), total = Math.max(1, s.getInt("count"));
        // Progress bar across the whole arc.
        g.fill(x0 + 12, ty, x0 + W - 12, ty + 4, 0xFF2A2D38);
        // Fill width is proportional to progress. With stage 2 of 5 it is 306 * 2 / 5 = 122
        // pixels. stage is capped at total so the bar never overflows.
        g.fill(x0 + 12, ty, x0 + 12 + (W - 24) * Math.min(stage, total) / total, ty + 4, PINK);
        ty += 9;
        g.drawString(font, Component.translatable("phone.sandevistan.progress", Math.min(stage, total), total), x0 + 12, ty, DIM, false);
        ty += 13;

        // Until the city is found, only the search hint and an optional location line are shown,
        // and no job details.
        if (!s.getBoolean("city")) {
            // First you have to find the city.
            ty = para(g, Component.translatable("story.sandevistan.need_city"), ty, TEXT);
            if (s.contains("cx"))
                para(g, Component.translatable("phone.sandevistan.city_at", s.getInt("cx"), s.getInt("cz"), s.getInt("cdist")), ty + 4, NEON);
            else
                para(g, Component.translatable("story.sandevistan.city_none"), ty + 4, DIM);
            return;
        }
        // The arc is done once stage reaches count.
        if (stage >= total) {
            para(g, Component.translatable("story.sandevistan.all_done"), ty, TEXT);
            return;
        }

        String arg = s.getString("arg");
        Component name = Component.translatable(s.getString("title"));
        // stage is zero-based, so the first job reads as job 1 of total.
        g.drawString(font, Component.translatable("story.sandevistan.job", stage + 1, total).append(" ").append(name),
                x0 + 12, ty, YELLOW, false);
        ty += 13;
        // para returns the y below its last line, so the chained calls stack the paragraphs.
        ty = para(g, line(s.getString("a"), arg), ty, TEXT);
        ty = para(g, line(s.getString("b"), arg), ty + 2, TEXT);
        ty += 4;
        g.drawString(font, Component.translatable("phone.sandevistan.reward", fmt(s.getLong("reward"))), x0 + 12, ty, YELLOW, false);
        ty += 12;
        // Target coordinates only show while a job is on. The second line shows either the tower
        // goal or a remaining count, once "spawned" is set.
        if (s.getBoolean("on")) {
            g.drawString(font, Component.translatable("story.sandevistan.go",
                    s.getInt("x"), s.getInt("y"), s.getInt("z"), s.getInt("dist")), x0 + 12, ty, NEON, false);
            ty += 11;
            if (s.getBoolean("spawned"))
                g.drawString(font, s.getBoolean("tower")
                        ? Component.translatable("story.sandevistan.tower_goal")
                        : Component.translatable("story.sandevistan.left", s.getInt("left")), x0 + 12, ty, PINK, false);
        }
    }

    /** Translate the line, with the optional argument key translated in. */
    static Component line(String key, String name) {
        // Same rule as msg(): an empty argument key means the line takes no argument.
        return name.isEmpty() ? Component.translatable(key) : Component.translatable(key, Component.translatable(name));
    }

    int para(GuiGraphics g, Component c, int y, int color) {
        // Wraps to the body width minus 12-pixel margins and advances 10 pixels per line.
        for (FormattedCharSequence line : font.split(c, W - 24)) {
            g.drawString(font, line, x0 + 12, y, color, false);
            y += 10;
        }
        return y;
    }

    // === DEALER: scrollable listing, car on a turntable, stats underneath =========================

    /** Rows visible at once in the dealer list. */
    int rows() {
        // 14 rows of ROW pixels fit between LIST_TOP and the bottom of the panel.
        return 14;
    }

    void dealer(GuiGraphics g, CompoundTag s, int mx, int my, float pt) {
        // The showroom: gradient backdrop.
        g.fillGradient(x0 + 1, y0 + 23, x0 + W - 1, y0 + H - 1, 0xFF1B1D24, 0xFF0A0A0E);
        // Faint floor lines.
        for (int i = 0; i < 6; i++)
            g.fill(x0 + 1, y0 + H - 8 - i * 30, x0 + W - 1, y0 + H - 7 - i * 30, 0x22FF8A1E);
        g.fill(x0 + 1, y0 + 23, x0 + W - 1, y0 + 24, ORANGE);

        // --- list ---
        int lx = x0 + 6, lw = 160;
        g.fill(lx - 1, y0 + LIST_TOP - 3, lx + lw + 1, y0 + H - 5, CHROME);
        g.fill(lx, y0 + LIST_TOP - 2, lx + lw, y0 + H - 6, ASPH);
        for (int r = 0; r < rows(); r++) {
            int idx = scroll + r;
            if (idx >= Cars.count()) break;
            int ry = y0 + LIST_TOP + r * ROW;
            boolean hover = mx >= lx && mx < lx + lw && my >= ry && my < ry + ROW;
            // Row background priority: selected first, then hovered, then a stripe on odd rows.
            if (idx == sel) {
                g.fill(lx, ry - 1, lx + lw, ry - 1 + ROW, 0xFF3A2208);
                g.fill(lx, ry - 1, lx + 2, ry - 1 + ROW, ORANGE);
            } else if (hover)
                g.fill(lx, ry - 1, lx + lw, ry - 1 + ROW, 0xFF23252D);
            else if ((r & 1) == 1)
                g.fill(lx, ry - 1, lx + lw, ry - 1 + ROW, 0xFF191A20);
            Component nm = Component.translatable("car.sandevistan." + Cars.IDS[idx]);
            // The right-hand tag is a check mark when owned, otherwise the price.
            String tag = owned(idx) ? "✔" : fmt(Cars.PRICE[idx]);
            int tw = font.width(tag);
            // The scissor clips the name so it stops 6 pixels short of the tag, whose width varies
            // per row.
            g.enableScissor(lx + 2, ry - 1, lx + lw - tw - 6, ry + ROW);
            g.drawString(font, nm, lx + 5, ry + 1, idx == sel ? ORANGE : TEXT, false);
            g.disableScissor();
            g.drawString(font, tag, lx + lw - tw - 3, ry + 1, owned(idx) ? 0xFF55FF77 : YELLOW, false);
        }
        int total = Cars.count(), vis = rows();
        // The scrollbar only shows when cars exceed visible rows, on a fixed 178-pixel track. With
        // 20 cars and 14 rows, the thumb is 178 * 14 / 20 = 124 pixels and moves (178 - 124) / 6 =
        // 9 pixels per scroll step.
        if (total > vis) {
            int th = 178 * vis / total;
            int tty = y0 + LIST_TOP + (178 - th) * scroll / (total - vis);
            g.fill(lx + lw - 2, tty, lx + lw, tty + th, ORANGE);
        }

        // --- stage panel ---
        int sx = x0 + 176, sw = 148;
        g.fill(sx - 1, y0 + 28 - 3, sx + sw + 1, y0 + H - 95, CHROME);
        g.fillGradient(sx, y0 + 28 - 2, sx + sw, y0 + H - 96, 0xFF2A2D36, 0xFF07070A);

        int mcx = sx + sw / 2, mby = y0 + H - 114;
        // Spotlight glow under the car.
        for (int k = 0; k < 9; k++) {
            // Nine stacked ellipse-like rectangles, each 2 pixels narrower and 1 pixel shorter.
            // The first is an opaque base and the rest are faint white layers that brighten the
            // centre.
            int w = 62 - k * 2, h = 9 - k;
            if (h <= 0) break;
            g.fill(mcx - w, mby - h + k, mcx + w, mby + h - k + 1, k == 0 ? 0xFF3A3D46 : 0x10FFFFFF);
        }
        g.fill(mcx - 64, mby + 8, mcx + 64, mby + 9, ORANGE);
        // Car name on top of the panel.
        g.drawCenteredString(font, Component.translatable("car.sandevistan." + Cars.IDS[sel]), sx + sw / 2, y0 + 28 + 1, ORANGE);
        // Dealership logo.
        g.drawString(font, Component.translatable("phone.sandevistan.dealer_logo"), sx + 3, y0 + H - 105, 0x88FF8A1E, false);

        // The car sits 8 pixels above the spotlight centre so it appears to stand on the glow.
        renderCar(g, sel, mcx, mby - 8, pt);

        // Stat gauges under the showroom.
        int gy = y0 + H - 91;
        // Bar fill is the stat over a fixed maximum (2500 HP, 0.95 speed). gauge() clamps the
        // result to 0..1.
        gauge(g, sx + 2, gy, sw - 4, Component.translatable("phone.sandevistan.hp", (int) Cars.HP[sel]),
                Cars.HP[sel] / 2500f, 0xFFFF3C5A);
        gy += 12;
        gauge(g, sx + 2, gy, sw - 4, Component.translatable("phone.sandevistan.speed", Math.round(Cars.SPEED[sel] * 100)),
                Cars.SPEED[sel] / 0.95f, NEON);
        gy += 12;
        g.drawString(font, Component.translatable("phone.sandevistan.seats", Cars.SEATS[sel]), sx + 2, gy, TEXT, false);
        gy += 11;
        g.drawString(font, owned(sel) ? Component.translatable("phone.sandevistan.owned")
                        : Component.translatable("phone.sandevistan.price", fmt(Cars.PRICE[sel])),
                sx + 2, gy, owned(sel) ? 0xFF55FF77 : YELLOW, false);
    }

    void gauge(GuiGraphics g, int x, int y, int w, Component label, float frac, int col) {
        g.drawString(font, label, x, y, TEXT, false);
        // The first 68 pixels hold the label and the rest is the bar.
        int bx = x + 68, bw = w - 68;
        g.fill(bx, y + 1, bx + bw, y + 7, 0xFF2A2D38);
        // The gradient fades to the colour at half brightness. Masking with 0xFEFEFE clears each
        // channel's low bit so the shift cannot spill into the next channel, e.g. NEON becomes
        // 0xFF167173.
        g.fillGradient(bx, y + 1, bx + (int) (bw * Mth.clamp(frac, 0, 1)), y + 7, col, 0xFF000000 | (col & 0xFEFEFE) >> 1);
        // Nine tick marks split the bar into tenths.
        for (int i = 1; i < 10; i++) // tick marks
            g.fill(bx + bw * i / 10, y + 1, bx + bw * i / 10 + 1, y + 7, 0x88000000);
    }

    static void bar(GuiGraphics g, int x, int y, int w, float frac, int col) {
        g.fill(x, y, x + w, y + 4, 0xFF2A2D38);
        g.fill(x, y, x + (int) (w * Mth.clamp(frac, 0, 1)), y + 4, col);
    }

    /** Spin the actual car model (glow layer included) on a turntable. */
    void renderCar(GuiGraphics g, int car, int cx, int cy, float pt) {
        // Spins 1.5 degrees per game tick. Adding the partial tick keeps the rotation smooth
        // between ticks, and the car stays still when no level is loaded.
        float spin = (minecraft.level != null ? minecraft.level.getGameTime() + pt : 0) * 1.5f;
        g.pose().pushPose();
        // z = 150 puts the model in front of the flat GUI fills. The negative z scale mirrors
        // depth for GUI space.
        g.pose().translate(cx, cy, 150);
        float sc = 36f;
        g.pose().scale(sc, sc, -sc);
        g.pose().mulPose(Axis.XP.rotationDegrees(24));
        g.pose().mulPose(Axis.YP.rotationDegrees(spin + 200));
        Lighting.setupForEntityInInventory();
        MultiBufferSource.BufferSource buf = g.bufferSource();
        var rl = ResourceLocation.fromNamespaceAndPath("sandevistan", "textures/entity/car/" + Cars.IDS[car] + ".png");
        var rlGlow = ResourceLocation.fromNamespaceAndPath("sandevistan", "textures/entity/car/" + Cars.IDS[car] + "_glow.png");
        // Drawn twice with the same model and pose: once with the normal texture, then with the
        // glow texture in the eyes render type.
        CarModels.model(car).render(g.pose(), buf.getBuffer(RenderType.entityCutoutNoCull(rl)), 0xF000F0, OverlayTexture.NO_OVERLAY);
        // Emissive glow layer for the lamps.
        CarModels.model(car).render(g.pose(), buf.getBuffer(RenderType.eyes(rlGlow)), 0xF000F0, OverlayTexture.NO_OVERLAY);
        // Flushing draws the buffered model before the lighting is switched back and the pose is
        // popped.
        g.flush();
        Lighting.setupFor3DItems();
        g.pose().popPose();
    }

    // === GIGS: offers and active contracts ========================================================

    int gigRows() {
        // Four gig rows of GIG_ROW_H fit below GIG_TOP. init() and gigs() both use this count, so
        // buttons and cards line up.
        return 4;
    }

    void gigs(GuiGraphics g, CompoundTag s) {
        ListTag list = s.getList(offersTab ? "offers" : "gigs", Tag.TAG_COMPOUND);
        // An empty list shows only the tab's empty message and no range footer.
        if (list.isEmpty()) {
            para(g, Component.translatable(offersTab ? "phone.sandevistan.no_offers" : "phone.sandevistan.no_gigs"),
                    y0 + GIG_TOP + 4, DIM);
            return;
        }
        if (offersTab) {
            for (int r = 0; r < gigRows() && gigScroll + r < list.size(); r++) {
                CompoundTag o = list.getCompound(gigScroll + r);
                int ry = y0 + GIG_TOP + r * GIG_ROW_H;
                // The card background leaves a 1-pixel gap above and 2 below, so neighbouring
                // cards stay separate.
                g.fill(x0 + 6, ry + 1, x0 + W - 6, ry + GIG_ROW_H - 2, 0x701A1D26);
                g.drawString(font, Component.translatable("phone.sandevistan.gig.type." + o.getInt("Type")), x0 + 12, ry + 4, YELLOW, false);
                g.drawString(font, Component.translatable("fixer.sandevistan." + o.getString("Fixer"))
                        .append("  €$ " + fmt(o.getInt("Reward"))), x0 + 12, ry + 16, PINK, false);
            }
            // Footer range is one-based. With 6 offers scrolled to 2 it reads "3-6 / 6".
            g.drawString(font, Component.literal(gigScroll + 1 + "-" + Math.min(list.size(), gigScroll + gigRows()) + " / " + list.size()), x0 + 12, y0 + H - 12, DIM, false);
            return;
        }
        int y = y0 + GIG_TOP;
        // Active rows advance 10 + 10 + 14 = 34 pixels, equal to GIG_ROW_H, so they line up with
        // the quit buttons built in init().
        for (int i = gigScroll; i < list.size() && i < gigScroll + gigRows(); i++) {
            CompoundTag t = list.getCompound(i);
            String n = t.getString("Named");
            // A non-empty "Named" entry shows a job title and name; otherwise the generic gig type
            // label is used.
            Component what = !n.isEmpty() ? Component.translatable("psycho.sandevistan." + n + ".job").append(" / ")
                    .append(Component.translatable("psycho.sandevistan." + n))
                    : Component.translatable("phone.sandevistan.gig.type." + t.getInt("Type"));
            g.drawString(font, what, x0 + 12, y, YELLOW, false);
            y += 10;
            g.drawString(font, Component.translatable("phone.sandevistan.gig.line",
                    t.getInt("Left"), t.getInt("Total"), fmt(t.getInt("Reward"))), x0 + 18, y, TEXT, false);
            y += 10;
            g.drawString(font, Component.translatable("phone.sandevistan.gig.where",
                    t.getInt("sx"), t.getInt("sz"), t.getInt("dist")), x0 + 18, y, NEON, false);
            y += 14;
        }
        // Same one-based range footer as the offers tab.
        g.drawString(font, Component.literal(gigScroll + 1 + "-" + Math.min(list.size(), gigScroll + gigRows()) + " / " + list.size()),
                x0 + 12, y0 + H - 12, DIM, false);
    }

    // === MAIL: the whole inbox, scrollable ========================================================

    void mail(GuiGraphics g, CompoundTag s) {
        ListTag mail = s.getList("mail", Tag.TAG_COMPOUND);
        List<FormattedCharSequence> lines = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        // Walks the inbox from the end, so the newest message is shown first.
        for (int i = mail.size() - 1; i >= 0; i--) {
            CompoundTag m = mail.getCompound(i);
            // The header names the sender from "f" when present, otherwise it uses the generic
            // fixer label.
            Component head = m.contains("f") ? Component.literal("[")
                    .append(Component.translatable("fixer.sandevistan." + m.getString("f"))).append("] ")
                    : Component.translatable("story.sandevistan.fixer");
            // colors is kept parallel to lines, one entry per line, so each line keeps its colour
            // after scrolling.
            lines.add(head.getVisualOrderText());
            colors.add(PINK);
            for (FormattedCharSequence seg : font.split(msg(m), W - 30)) {
                lines.add(seg);
                colors.add(TEXT);
            }
            // A blank line separates messages.
            lines.add(FormattedCharSequence.EMPTY);
            colors.add(TEXT);
        }
        if (lines.isEmpty()) {
            g.drawString(font, Component.translatable("phone.sandevistan.no_mail"), x0 + 12, y0 + 32, DIM, false);
            return;
        }
        int vis = 17;
        // Clamped here rather than in mouseScrolled, because the total line count is only known
        // after wrapping. With 30 lines and 17 visible, the offset runs 0..13.
        mailScroll = Mth.clamp(mailScroll, 0, Math.max(0, lines.size() - vis));
        // The scissor keeps text inside the phone body under the status bar.
        g.enableScissor(x0 + 4, y0 + 26, x0 + W - 4, y0 + H - 4);
        for (int i = 0; i < vis && mailScroll + i < lines.size(); i++)
            g.drawString(font, lines.get(mailScroll + i), x0 + 14, y0 + 30 + i * 10, colors.get(mailScroll + i), false);
        g.disableScissor();
    }

    // === Input: click rows, scroll ================================================================

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (app == DEALER) {
            int lx = x0 + 6;
            // The hit area covers exactly the visible rows. The row is the y offset divided by
            // ROW, e.g. 30 pixels below LIST_TOP gives scroll + 2.
            if (mx >= lx && mx < lx + 160 && my >= y0 + LIST_TOP && my < y0 + LIST_TOP + rows() * ROW) {
                int idx = scroll + (int) ((my - y0 - LIST_TOP) / ROW);
                // Clicking past the last car or on the current selection changes nothing, but the
                // click is still consumed.
                if (idx < Cars.count() && idx != sel) {
                    sel = idx;
                    rebuildWidgets();
                }
                return true;
            }
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        if (app == GIGS) {
            // Positive sy (wheel up) moves toward the top. The upper bound is applied by the clamp
            // in init(), which the rebuild runs so the row buttons follow.
            gigScroll = Math.max(0, gigScroll - (int) Math.signum(sy));
            rebuildWidgets();
            return true;
        }
        if (app == DEALER) {
            // The dealer list is clamped here so the last page still fills all rows. No rebuild is
            // needed because its widgets depend only on sel.
            scroll = Mth.clamp(scroll - (int) Math.signum(sy), 0, Math.max(0, Cars.count() - rows()));
            return true;
        }
        if (app == MAIL) {
            // Mail scrolls three lines per notch. mail() applies the upper bound at render time.
            mailScroll = Math.max(0, mailScroll - (int) Math.signum(sy) * 3);
            return true;
        }
        return super.mouseScrolled(mx, my, sx, sy);
    }
}
