/*
 * A client screen that draws a pannable, zoomable top-down map from PhoneClient.state and its
 * "map" compound. Whenever PhoneClient.version changes, render rebuilds the city texture and the
 * pin list, then draws the grid, plots, city image, labels, pins, waypoint and player arrow
 * through sx/sy, which map world X/Z to screen pixels using cx, cz and scale. The city texture is
 * static and keyed by seed, so reopening the screen reuses it. render sets hover each frame and
 * mouseClicked reads it: clicks set or clear waypoints or send a travel request, dragging pans the
 * view and scrolling zooms it.
 */
package jp.valrotix.sandevistan.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import jp.valrotix.sandevistan.city.MegaLayout;
import jp.valrotix.sandevistan.city.NcMap;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.GlobalPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public final class MapScreen extends Screen {
    /**
     * Shared by every instance of the screen; texSeed records which city seed the registered
     * texture was built from.
     */
    static final ResourceLocation TEX = ResourceLocation.fromNamespaceAndPath("sandevistan", "dynamic/nc_map");
    static long texSeed;
    static DynamicTexture tex;
    static final int BG = 0xF0040010, FRAME = 0xFF2AD8FF, TEXT = 0xFFE0E0FF, DIM = 0xFF7A78A0,
            BLUE = 0xFF3F7BFF, YELLOW = 0xFFFFDD33, GREEN = 0xFF33FF77, RED = 0xFFFF3344;
    /**
     * cx/cz are the world coordinates shown at the centre of the map area and scale is pixels per
     * block; a scale of -1 means no fit has happened yet.
     */
    double cx, cz, scale = -1;
    /**
     * fittedNc stops later state updates from refitting and undoing the user's pan and zoom once
     * the city view has been fitted.
     */
    boolean dragging, fittedNc;
    /**
     * Last PhoneClient.version processed; starting at -1 forces a rebuild on the first frame.
     */
    long seen = -1;
    /**
     * Index into pins under the cursor, or -1; recomputed every frame in render and read by
     * mouseClicked.
     */
    int hover = -1;
    /**
     * travel is slot * 256 + point index for travel points and -1 for every other pin, so travel
     * >= 0 marks a travel pin.
     */
    record Pin(double x, double z, int color, Component label, int travel) {}
    final List<Pin> pins = new ArrayList<>();
    int legendRow;

    public MapScreen() { super(Component.translatable("map.sandevistan.title")); }

    CompoundTag map() { return PhoneClient.state.getCompound("map"); }
    boolean hasNc() { return map().contains("ncseed"); }
    /**
     * The map area has 12 px side margins and 26 px above and below, leaving room for the title
     * and the legend.
     */
    int mx0() { return 12; } int my0() { return 26; }
    int mw() { return width - 24; } int mh() { return height - 52; }

    /**
     * Rebuilds only when a city seed exists and differs from the cached one, so repeated calls are
     * cheap.
     */
    void ensureTexture() {
        if (!hasNc()) return;
        long seed = map().getLong("ncseed");
        if (tex != null && texSeed == seed) return;
        // Each texel covers 4 blocks when drawn, so 896 x 1120 texels span 3584 x 4480 blocks, the
        // extents fit() centres on.
        int w = 896, h = 1120;
        int[] rgba = MegaLayout.regionPixels(seed);
        NativeImage img = new NativeImage(w, h, false);
        // The pixel array is column-major: pixel (x, z) sits at x * 1120 + z, so (1, 0) is index
        // 1120.
        for (int x = 0; x < w; x++) for (int z = 0; z < h; z++) img.setPixelRGBA(x, z, rgba[x * h + z]);
        // The old texture is closed before the new one is registered under the same location.
        if (tex != null) tex.close();
        tex = new DynamicTexture(img);
        Minecraft.getInstance().getTextureManager().register(TEX, tex);
        texSeed = seed;
    }

    /**
     * List order matters: pins are drawn in this order, so later ones sit on top, and on equal
     * distance the earlier pin keeps the hover.
     */
    void rebuildPins() {
        pins.clear();
        CompoundTag st = PhoneClient.state, m = map();
        if (hasNc()) {
            long seed = m.getLong("ncseed");
            int ox = m.getInt("ncx"), oz = m.getInt("ncz");
            // 8 columns by 10 rows of 448-block tiles, giving the same 3584 x 4480 city.
            int cols = 8, span = 448;
            for (int slot = 0; slot < cols * 10; slot++) {
                if (!NcMap.tileUsed(slot % cols, slot / cols, true)) continue;
                long ts = MegaLayout.ncSeed(seed, slot);
                int[][] tp = MegaLayout.travelPoints(ts);
                // Capping t at 256 keeps travel ids unique per slot; for example slot 9, point 3
                // gives 2307.
                for (int t = 0; t < tp.length && t < 256; t++) {
                    // A negative district is clamped to 0 so the D_NAME lookup stays in range.
                    int d = Math.max(0, MegaLayout.district(ts, tp[t][0], tp[t][1]));
                    // Slot 13 is column 5, row 1, so its points are offset by 2240 blocks in X and
                    // 448 in Z from the city origin; the +0.5 puts the pin on the block centre.
                    pins.add(new Pin(ox + slot % cols * span + tp[t][0] + 0.5,
                            oz + slot / cols * span + tp[t][1] + 0.5, BLUE,
                            Component.translatable("map.sandevistan.travel", Component.translatable("district.sandevistan." + MegaLayout.D_NAME[d])),
                            slot * 256 + t));
                }
            }
            pins.add(new Pin(m.getInt("nchx") + 0.5, m.getInt("nchz") + 0.5, 0xffffffff, Component.translatable("map.sandevistan.home"), -1));
            // The tower sits at a fixed offset from the city origin.
            pins.add(new Pin(ox + 1194 + 0.5, oz + 1892 + 0.5, RED, Component.translatable("map.sandevistan.tower"), -1));
        }
        // Type 10 selects compound entries.
        ListTag shops = m.getList("shops", 10);
        for (int i = 0; i < shops.size(); i++) {
            CompoundTag sh = shops.getCompound(i); String ty = sh.getString("t");
            // Any unknown shop type gets the same colour as the food legend entry.
            int col = switch (ty) { case "arms" -> 0xFFFF8833; case "ripperdoc" -> 0xFF33FFCC; case "guts" -> 0xFFFF3399;
                case "netrunner" -> 0xFF9966FF; default -> 0xFFFFEE88; };
            pins.add(new Pin(sh.getInt("x") + 0.5, sh.getInt("z") + 0.5, col, Component.translatable("map.sandevistan.shop." + ty), -1));
        }
        if (m.contains("aptx"))
            pins.add(new Pin(m.getInt("aptx") + 0.5, m.getInt("aptz") + 0.5, 0xFFFF66CC,
                    Component.translatable("map.sandevistan.apartment", String.format("%02d", m.getInt("aptn"))), -1));
        // Last death location, when it is in the current dimension.
        var mc = Minecraft.getInstance();
        if (mc.player != null && mc.player.getLastDeathLocation().isPresent()) {
            GlobalPos gp = mc.player.getLastDeathLocation().get();
            if (gp.dimension() == mc.player.level().dimension())
                pins.add(new Pin(gp.pos().getX() + 0.5, gp.pos().getZ() + 0.5, 0xFF9A9A9A,
                        Component.translatable("map.sandevistan.death", gp.pos().getX(), gp.pos().getY(), gp.pos().getZ()), -1));
        }
        // The job pin appears only while a job is active and has a title.
        if (st.getBoolean("on") && st.contains("title")) pins.add(new Pin(st.getInt("x") + 0.5, st.getInt("z") + 0.5, YELLOW,
                Component.translatable("map.sandevistan.job").append(": ").append(Component.translatable(st.getString("title"))), -1));
        ListTag gigs = st.getList("gigs", 10);
        for (int i = 0; i < gigs.size(); i++) {
            CompoundTag g = gigs.getCompound(i);
            String named = g.getString("Named");
            // A named gig uses its own name key; otherwise the label comes from its numeric type.
            Component c = !named.isEmpty() ? Component.translatable("psycho.sandevistan." + named)
                    : Component.translatable("phone.sandevistan.gig.type." + g.getInt("Type"));
            pins.add(new Pin(g.getInt("sx") + 0.5, g.getInt("sz") + 0.5, GREEN, Component.translatable("map.sandevistan.gig").append(": ").append(c), -1));
        }
    }

    /**
     * With a city it shows the whole 3584 x 4480 area: for mw 616 and mh 428, scale = min(0.172,
     * 0.0955) = 0.0955. Without one it shows 600 blocks across the shorter side around the player.
     * With neither, scale stays unchanged, so render keeps retrying.
     */
    void fit() {
        LocalPlayer pl = Minecraft.getInstance().player;
        if (hasNc()) {
            CompoundTag m = map();
            cx = m.getInt("ncx") + 1792.0;
            cz = m.getInt("ncz") + 2240.0;
            scale = Math.min(mw() / 3584.0, mh() / 4480.0);
        } else if (pl != null) {
            cx = pl.getX(); cz = pl.getZ(); scale = Math.min(mw(), mh()) / 600.0;
        }
    }

    /**
     * The map centre shows cx/cz; at scale 0.5 a point 100 blocks east of cx lands 50 px right of
     * the centre.
     */
    double sx(double wx) { return mx0() + mw() / 2.0 + (wx - cx) * scale; }
    double sy(double wz) { return my0() + mh() / 2.0 + (wz - cz) * scale; }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float pt) {
        if (seen != PhoneClient.version) {
            seen = PhoneClient.version; ensureTexture(); rebuildPins();
            // Fits on the first update, or when city data first arrives, but not on later updates
            // once the city view is fitted.
            if (scale < 0 || hasNc() && !fittedNc) { fit(); }
            fittedNc |= hasNc();
        }
        // Retries each frame while no fit has succeeded, for example before the player exists.
        if (scale < 0) fit();
        g.fill(0, 0, width, height, BG);
        g.fill(mx0() - 2, my0() - 2, mx0() + mw() + 2, my0() + mh() + 2, FRAME);
        g.fill(mx0() - 1, my0() - 1, mx0() + mw() + 1, my0() + mh() + 1, 0xff0a0a18);
        g.drawString(font, Component.translatable("map.sandevistan.title"), mx0(), 9, FRAME, false);
        if (PhoneClient.state.getBoolean("travel_ok")) {
            Component tw = Component.translatable("map.sandevistan.terminal_mode");
            g.drawString(font, tw, mx0() + mw() - font.width(tw), 9, BLUE, false);
        }

        g.enableScissor(mx0(), my0(), mx0() + mw(), my0() + mh());
        // Grid spacing follows zoom: above 1.5 px/block it is 32 blocks, above 0.5 it is 128,
        // otherwise 512; at scale 1 the lines are 128 px apart.
        int gstep = scale > 1.5 ? 32 : scale > 0.5 ? 128 : 512;
        // Starts at the grid multiple at or before the visible left edge so the lines stay aligned
        // to world coordinates while panning.
        for (double gx = Math.floor((cx - mw() / 2.0 / scale) / gstep) * gstep; sx(gx) < mx0() + mw(); gx += gstep)
            g.fill((int) sx(gx), my0(), (int) sx(gx) + 1, my0() + mh(), 0x22ffffff);
        for (double gz = Math.floor((cz - mh() / 2.0 / scale) / gstep) * gstep; sy(gz) < my0() + mh(); gz += gstep)
            g.fill(mx0(), (int) sy(gz), mx0() + mw(), (int) sy(gz) + 1, 0x22ffffff);

        CompoundTag m = map();
        ListTag lots = m.getList("others", 10); // other plots, tinted red
        for (int i = 0; i < lots.size(); i++) {
            CompoundTag lot = lots.getCompound(i);
            // Each plot is a square of side s blocks starting at its x/z corner.
            int x0 = (int) sx(lot.getInt("x")), y0 = (int) sy(lot.getInt("z"));
            int x1 = (int) sx(lot.getInt("x") + lot.getInt("s")), y1 = (int) sy(lot.getInt("z") + lot.getInt("s"));
            g.fill(x0, y0, x1, y1, 0x33ff3344);
            g.renderOutline(x0, y0, Math.max(1, x1 - x0), Math.max(1, y1 - y0), 0xaaff3344);
        }
        if (hasNc() && tex != null) {
            PoseStack p = g.pose(); p.pushPose();
            p.translate(sx(m.getInt("ncx")), sy(m.getInt("ncz")), 0);
            // Scaled by 4 * scale because one texel spans 4 blocks.
            p.scale((float) (scale * 4.0), (float) (scale * 4.0), 1);
            g.blit(TEX, 0, 0, 0.0F, 0.0F, 896, 1120, 896, 1120);
            p.popPose();
            // Indexed by the district number in lb[2].
            int[] lc = {0xFFFF4444, 0xFFFF9922, 0xFFFFE044, 0xFF44EE44, 0xFFDD66FF, 0xFF66A0FF, 0xFFD8B070, 0xFFB0A890};
            for (int[] lb : NcMap.labels()) {
                Component dname = Component.translatable("district.sandevistan." + MegaLayout.D_NAME[lb[2]]);
                int lxs = (int) sx(m.getInt("ncx") + lb[0]), lys = (int) sy(m.getInt("ncz") + lb[1]);
                g.drawCenteredString(font, dname, lxs, lys - 4, lc[lb[2]]);
            }
        }
        // Waypoint marker on the map.
        if (Waypoint.active()) {
            // Clamped so a marker outside the view still shows at the map edge.
            int mxp = (int) Mth.clamp(sx(Waypoint.x), mx0() + 4, mx0() + mw() - 4),
                    myp = (int) Mth.clamp(sy(Waypoint.z), my0() + 6, my0() + mh() - 2);
            g.fill(mxp - 4, myp - 1, mxp + 5, myp + 2, 0xffffff00);
            g.fill(mxp - 1, myp - 4, mxp + 2, myp + 5, 0xffffff00);
        }

        // Only pins within 7 px can be hovered, and the nearest one wins.
        hover = -1; double best = 7.0;
        for (int i = 0; i < pins.size(); i++) {
            Pin pin = pins.get(i);
            if (pin.travel >= 0 && (sx(pin.x) < mx0() || sx(pin.x) > mx0() + mw() || sy(pin.z) < my0() || sy(pin.z) > my0() + mh()))
                continue; // off-screen travel points are skipped; other pins stick to the edge
            double psx = Mth.clamp(sx(pin.x), mx0() + 4, mx0() + mw() - 4),
                    psy = Mth.clamp(sy(pin.z), my0() + 6, my0() + mh() - 2);
            // Below 0.3 px/block travel pins shrink to 3 px squares and need the cursor within 4
            // px.
            if (pin.travel >= 0 && scale < 0.3) {
                // Zoomed out: travel points become small squares with a tight hover radius.
                g.fill((int) psx - 1, (int) psy - 1, (int) psx + 2, (int) psy + 2, pin.color);
                double dh = Math.hypot(mouseX - psx, mouseY - psy);
                if (dh < 4 && dh < best) { best = dh; hover = i; }
                continue;
            }
            drawPin(g, (int) psx, (int) psy, pin.color, pin.travel >= 0);
            // Distance is measured 4 px above the anchor, at the droplet's head rather than its
            // tip.
            double d = Math.hypot(mouseX - psx, mouseY - (psy - 4));
            if (d < best) { best = d; hover = i; }
        }
        LocalPlayer pl = Minecraft.getInstance().player;
        if (pl != null) {
            double ix = Mth.clamp(sx(pl.getX()), mx0() + 4, mx0() + mw() - 4), iy = Mth.clamp(sy(pl.getZ()), my0() + 4, my0() + mh() - 4);
            // Heading from yaw: yaw 0 gives (0, 1), pointing down the map toward +Z; yaw 90 gives
            // (-1, 0), pointing left.
            float rad = pl.getYRot() * Mth.DEG_TO_RAD; double dx = -Mth.sin(rad), dz = Mth.cos(rad);
            for (int i = 0; i < 7; i++) {          // a little arrow, not a droplet
                // Offsets run from -2 to 4 along the heading and half-widths shrink 3, 3, 2, 2, 1,
                // 1, 0, so the arrow narrows toward the facing direction; the first two squares
                // are darker.
                int ax = (int) (ix + dx * (i - 2)), ay = (int) (iy + dz * (i - 2)), w = Math.max(0, 3 - i / 2);
                g.fill(ax - w, ay - w, ax + w + 1, ay + w + 1, i < 2 ? 0xff0a6070 : 0xff2ae8ff);
            }
        }
        // Scissor is turned off before the tooltip so it can extend past the map frame.
        g.disableScissor();
        if (hover >= 0) {
            Pin pin = pins.get(hover); java.util.List<Component> tip = new java.util.ArrayList<>();
            tip.add(pin.label);
            // Horizontal distance only; height is ignored.
            if (pl != null) tip.add(Component.translatable("map.sandevistan.dist", (int) Math.hypot(pin.x - pl.getX(), pin.z - pl.getZ())));
            if (pin.travel >= 0) tip.add(Component.translatable(PhoneClient.state.getBoolean("travel_ok")
                    ? "map.sandevistan.click_travel" : "map.sandevistan.need_terminal"));
            g.renderComponentTooltip(font, tip, mouseX, mouseY);
        }
        // Legend (wraps instead of running off-screen) + the one control hint.
        int ly = height - 18, lx = mx0(); legendRow = 0;
        lx = legend(g, lx, ly, BLUE, "map.sandevistan.l_travel");
        lx = legend(g, lx, ly, YELLOW, "map.sandevistan.l_job");
        lx = legend(g, lx, ly, GREEN, "map.sandevistan.l_gig");
        lx = legend(g, lx, ly, 0xffffffff, "map.sandevistan.home");
        lx = legend(g, lx, ly, 0xffff66cc, "map.sandevistan.l_apt");
        lx = legend(g, lx, ly, 0xff33ffcc, "map.sandevistan.shop.ripperdoc");
        lx = legend(g, lx, ly, 0xFFFF8833, "map.sandevistan.shop.arms");
        lx = legend(g, lx, ly, 0xFF9966FF, "map.sandevistan.shop.netrunner");
        lx = legend(g, lx, ly, 0xffffee88, "map.sandevistan.shop.food");
        lx = legend(g, lx, ly, 0xFFFF3399, "map.sandevistan.shop.guts");
        lx = legend(g, lx, ly, 0xFF9A9A9A, "map.sandevistan.l_death");
        // The help text follows the last legend entry on whatever row it ended up on.
        g.drawString(font, Component.translatable("map.sandevistan.help"), lx + 8, ly - legendRow * 11, DIM, false);
        if (!hasNc()) g.drawCenteredString(font, Component.translatable("map.sandevistan.no_city"),
                width / 2, my0() + 8, DIM);
    }

    /**
     * Returns the x where the next entry starts; an entry that would pass width - 6 starts a new
     * row at the left margin. Blue entries get the white-dot pin used for travel points.
     */
    int legend(GuiGraphics g, int lx, int y, int col, String key) {
        Component c = Component.translatable(key);
        if (lx + 18 + font.width(c) > width - 6) { legendRow++; lx = mx0(); }
        int ys = y - legendRow * 11;
        drawPin(g, lx + 3, ys + 8, col, col == BLUE);
        g.drawString(font, c, lx + 10, ys, TEXT, false);
        return lx + 18 + font.width(c);
    }

    /** Pin droplet whose tip is the anchor. */
    static void drawPin(GuiGraphics g, int px, int py, int col, boolean whiteDot) {
        // A black 7 x 6 box behind the head outlines it; the coloured body narrows down to a 1 px
        // tip at py.
        g.fill(px - 3, py - 9, px + 4, py - 3, 0xff000000);
        g.fill(px - 2, py - 8, px + 3, py - 4, col);
        g.fill(px - 1, py - 3, px + 2, py - 1, col);
        g.fill(px, py - 1, px + 1, py + 1, col);
        g.fill(px, py - 7, px + 1, py - 5, whiteDot ? 0xffffffff : 0xff000000);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // A right-click inside the map sets a waypoint on the hovered pin, or on the clicked spot.
        if (button == 1 && mouseX >= mx0() && mouseX <= mx0() + mw() && mouseY >= my0() && mouseY <= my0() + mh()) {
            if (hover >= 0) {
                Pin pin = pins.get(hover);
                Waypoint.set(pin.x, pin.z, pin.label);
            } else {
                // Inverse of sx/sy, turning the click position back into world coordinates.
                double wx = cx + (mouseX - mx0() - mw() / 2.0) / scale, wz = cz + (mouseY - my0() - mh() / 2.0) / scale;
                // Right-clicking near the current marker clears it.
                if (Waypoint.active()
                        && Math.hypot(wx - Waypoint.x, wz - Waypoint.z) * scale < 6)
                    Waypoint.clear();
                else Waypoint.set(wx, wz, Component.translatable("map.sandevistan.marker"));
            }
            return true;
        }
        // A left-click on any non-travel pin makes it the waypoint.
        if (button == 0 && hover >= 0 && pins.get(hover).travel < 0) {
            Waypoint.set(pins.get(hover).x, pins.get(hover).z, pins.get(hover).label);
            return true;
        }
        if (button == 0 && hover >= 0 && pins.get(hover).travel >= 0) {
            if (!PhoneClient.state.getBoolean("travel_ok")) {
                // Without a terminal the travel point becomes a waypoint instead.
                Waypoint.set(pins.get(hover).x, pins.get(hover).z, pins.get(hover).label);
                if (Minecraft.getInstance().player != null)
                    Minecraft.getInstance().player.displayClientMessage(
                            Component.translatable("map.sandevistan.need_terminal").withStyle(ChatFormatting.AQUA), true);
                return true;
            }
            // Sends request 6 with the travel id and closes the map.
            PhoneClient.send(6, pins.get(hover).travel);
            onClose(); return true;
        }
        // Any other left-click may start a pan; mouseReleased ends it.
        dragging = button == 0; return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) { dragging = false; return super.mouseReleased(mouseX, mouseY, button); }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dx, double dy) {
        // Dragging moves the view by pixels / scale blocks, so dragging right shows land further
        // west.
        if (dragging && scale > 0) { cx -= dx / scale; cz -= dy / scale; return true; }
        return super.mouseDragged(mouseX, mouseY, button, dx, dy);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // No zoom before the first fit has set a positive scale.
        if (scale <= 0) return false;
        // Zoom centred on the cursor.
        double wx = cx + (mouseX - (mx0() + mw() / 2.0)) / scale, wz = cz + (mouseY - (my0() + mh() / 2.0)) / scale;
        // Each notch multiplies or divides the zoom by 1.25 (0.8 = 1 / 1.25), clamped to 0.05 - 8
        // px/block.
        scale = Mth.clamp(scale * (scrollY > 0 ? 1.25 : 0.8), 0.05, 8.0);
        // The centre is recomputed so the world point under the cursor stays under it after the
        // zoom.
        cx = wx - (mouseX - (mx0() + mw() / 2.0)) / scale;
        cz = wz - (mouseY - (my0() + mh() / 2.0)) / scale;
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // The map key closes the screen and Space re-runs fit.
        if (MapClient.MAP.matches(keyCode, scanCode)) { onClose(); return true; }
        if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_SPACE) { fit(); return true; }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * The game keeps running while the map is open.
     */
    @Override public boolean isPauseScreen() { return false; }

    // This screen draws its own background, so the vanilla one is skipped.
    @Override public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {}
}
