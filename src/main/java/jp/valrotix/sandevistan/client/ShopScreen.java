/*
 * Client-side shop screen built from an EddieNet.OpenShop payload: it sorts the received entries
 * into group tabs with TabSorter.shopGroup, lists the entries of the selected group with prices
 * against the client balance, and sends an EddieNet.Buy to the server when a row is clicked. The
 * list is kept as indices into the payload's entry list in shown, which filter() rebuilds on every
 * tab change. Tierable items are shown and priced at a tier held in a static field, changed by the
 * bottom stepper or the arrow keys. Layout is recomputed from the screen size on every call, and
 * tabs() must run before listTop() because it updates tabRows.
 */
package jp.valrotix.sandevistan.client;

import java.util.ArrayList;
import java.util.List;

import jp.valrotix.nf.neoforge.network.PacketDistributor;
import jp.valrotix.sandevistan.eddies.EddieNet;
import jp.valrotix.sandevistan.eddies.Eddies;
import jp.valrotix.sandevistan.eddies.Shop;
import jp.valrotix.sandevistan.extra.ExtraEvents;
import jp.valrotix.sandevistan.gear.TabSorter;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;

/**
 * ショップ画面。商品をグループでタブ分けし、ティア対応品は選択ティアで表示・購入する。
 */
public class ShopScreen extends Screen {
    /**
     * Height of one list row in pixels; each row background is drawn ROW - 2 tall, leaving a 2px
     * gap between rows.
     */
    private static final int ROW = 22;

    /**
     * Sent back in every Buy packet together with the entry index.
     */
    private final int entityId;
    private final List<EddieNet.Entry> entries;
    /**
     * Index of the first visible entry in shown; render clamps it against the list length,
     * mouseScrolled only keeps it from going negative.
     */
    private int scroll;
    private final List<String> groups = new ArrayList<>();
    private String group = "";            // "" = すべて
    /**
     * Holds indices into entries, so a clicked row is sent as its position in the payload's full
     * list, not in the filtered one.
     */
    private final List<Integer> shown = new ArrayList<>();
    private static int tier; // 選択ティア 0〜4（static＝画面を閉じても維持）
    /**
     * Number of wrapped tab rows from the last tabs() call; listTop() reads it, so it is only
     * current after tabs() has run for the present width.
     */
    private int tabRows = 1;

    public ShopScreen(EddieNet.OpenShop payload) {
        super(Component.literal(payload.title()));
        this.entityId = payload.entityId();
        this.entries = payload.entries();
        // The empty key is the all-items tab and always comes first.
        groups.add("");
        for (EddieNet.Entry e : entries) {
            String g = TabSorter.shopGroup(e.stack());
            if (!groups.contains(g)) groups.add(g);
        }
        // With exactly one real group only the all tab remains, and the groups.size() > 1 checks
        // then hide the tab bar; with no entries the list also holds just the all tab.
        if (groups.size() == 2) groups.remove(1); // グループ1つならタブ不要
        filter();
    }

    private void filter() {
        shown.clear();
        // An empty group key matches every entry.
        for (int i = 0; i < entries.size(); i++) {
            if (group.isEmpty() || group.equals(TabSorter.shopGroup(entries.get(i).stack()))) shown.add(i);
        }
        // Reset to the top so a shorter filtered list never starts past its end.
        scroll = 0;
    }

    /**
     * Scans all entries, not only the current group, so the stepper stays visible on tabs that
     * hold no tierable item.
     */
    private boolean anyTier() {
        for (EddieNet.Entry e : entries) if (Shop.tierable(e.stack())) return true;
        return false;
    }

    private static String groupName(String key) {
        // The translation key ends in the group key itself, or in all for the empty key.
        return Component.translatable("screen.sandevistan.shop.group." + (key.isEmpty() ? "all" : key)).getString();
    }

    /** タブ矩形 {x, y, w} を幅に応じて折り返し配置する（描画/クリックで共用、tabRows も更新）。 */
    private List<int[]> tabs() {
        List<int[]> rects = new ArrayList<>();
        int x = left() + 6;
        int y = top() + 32;
        int rightEdge = left() + panelW() - 6;
        for (String g : groups) {
            int w = font.width(groupName(g)) + 8;
            // Wraps to a new row when the tab would pass the right edge, unless it is already the
            // first tab of its row, so a tab wider than the panel is still placed.
            if (x + w > rightEdge && x > left() + 6) {
                x = left() + 6;
                y += 13;
            }
            rects.add(new int[]{x, y, w});
            x += w + 2;
        }
        // Row count comes from the last tab's y; e.g. a last tab at top() + 58 gives (58 - 32) /
        // 13 + 1 = 3 rows.
        tabRows = rects.isEmpty() ? 0 : (rects.get(rects.size() - 1)[1] - (top() + 32)) / 13 + 1;
        return rects;
    }

    /** 表示用スタック（ティアable品だけ選択ティアを設定したコピー）。 */
    private ItemStack display(EddieNet.Entry e) {
        // Non-tierable stacks are returned as they are; tierable ones are copied before the tier
        // is set, so the payload's stack keeps its own data.
        if (!Shop.tierable(e.stack())) return e.stack();
        ItemStack r = e.stack().copy();
        ExtraEvents.setTier(r, tier);
        return r;
    }

    private long priceOf(EddieNet.Entry e) {
        // Tierable prices come from Shop.tierPrice at the selected tier; all others use the listed
        // price unchanged.
        return Shop.tierable(e.stack()) ? Shop.tierPrice(e.price(), tier) : e.price();
    }

    /**
     * The panel is at most 360×260 and keeps an 8px margin on smaller screens; left() and top()
     * center it.
     */
    private int panelW() { return Math.min(width - 16, 360); }
    private int panelH() { return Math.min(height - 16, 260); }
    private int left() { return (width - panelW()) / 2; }
    private int top() { return (height - panelH()) / 2; }
    /**
     * The list starts below the title and hint, plus 13px per tab row and a 2px gap when the tab
     * bar is shown.
     */
    private int listTop() { return top() + 34 + (groups.size() > 1 ? tabRows * 13 + 2 : 0); }
    /**
     * Rows that fit between listTop and 18px above the panel bottom, at least 1; e.g. height 300
     * with one tab row gives top 20, listTop 69, and (262 - 69) / 22 = 8 rows.
     */
    private int visibleRows() { return Math.max(1, (top() + panelH() - 18 - listTop()) / ROW); }

    @Override
    public boolean isPauseScreen() { return false; }

    /**
     * Left empty because render fills the whole screen with its own translucent color.
     */
    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        int l = left(), t = top(), pw = panelW(), ph = panelH();
        g.fill(0, 0, width, height, 0xB0000814);
        g.fill(l, t, l + pw, t + ph, 0xF00B1020);
        g.fill(l, t, l + pw, t + 1, 0xFFFF4A5A);
        g.fill(l, t + ph - 1, l + pw, t + ph, 0xFFFF4A5A);
        g.fill(l, t, l + 1, t + ph, 0xFF5EE6E6);
        g.fill(l + pw - 1, t, l + pw, t + ph, 0xFF5EE6E6);
        g.drawString(font, title, l + 8, t + 7, 0xFF5EE6E6, false);
        String bal = Component.translatable("screen.sandevistan.shop.balance").getString() + " "
                + Eddies.format(EddieClient.balance());
        g.drawString(font, bal, l + pw - 8 - font.width(bal), t + 7, 0xFF7CFF7C, false);
        g.drawString(font, Component.translatable("screen.sandevistan.shop.hint"), l + 8, t + 20, 0xFF8A93B2, false);

        // グループタブ（クリックでそのグループだけ表示）
        if (groups.size() > 1) {
            // Calling tabs() here also refreshes tabRows before listTop() and visibleRows() are
            // used below.
            List<int[]> rects = tabs();
            for (int gi = 0; gi < rects.size(); gi++) {
                int[] r = rects.get(gi);
                boolean sel = groups.get(gi).equals(group);
                boolean hov = mx >= r[0] && mx < r[0] + r[2] && my >= r[1] && my < r[1] + 12;
                g.fill(r[0], r[1], r[0] + r[2], r[1] + 12, sel ? 0xFF5EE6E6 : hov ? 0xFF2A3A5C : 0xFF18223A);
                g.drawString(font, groupName(groups.get(gi)), r[0] + 4, r[1] + 2,
                        sel ? 0xFF0B1020 : 0xFFC8D0E8, false);
            }
        }

        int rows = visibleRows();
        // Clamps scroll to 0..size - rows, which also undoes any overscroll left by mouseScrolled
        // or by a resize.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, shown.size() - rows)));
        ItemStack hovered = null;
        for (int r = 0; r < rows && scroll + r < shown.size(); r++) {
            EddieNet.Entry e = entries.get(shown.get(scroll + r));
            ItemStack dshow = display(e);
            long price = priceOf(e);
            int ry = listTop() + r * ROW;
            boolean over = mx >= l + 6 && mx < l + pw - 6 && my >= ry && my < ry + ROW - 2;
            // Rows the balance cannot cover get a dim name and a red price but still accept
            // clicks.
            boolean afford = EddieClient.balance() >= price;
            g.fill(l + 6, ry, l + pw - 6, ry + ROW - 2, over ? 0xFF1E2A44 : 0xFF121A2C);
            g.renderItem(dshow, l + 10, ry + 2);
            g.renderItemDecorations(font, dshow, l + 10, ry + 2);
            g.drawString(font, dshow.getHoverName(), l + 32, ry + 6, afford ? 0xFFE6E6F0 : 0xFF7A7F8F, false);
            String ps = Eddies.format(price);
            g.drawString(font, ps, l + pw - 12 - font.width(ps), ry + 6,
                    afford ? 0xFFFFD34A : 0xFFFF4A5A, false);
            // Kept so the tooltip can be drawn after everything else.
            if (over) hovered = dshow;
        }

        // ティアステッパー（ティアable品が1つでもあるときだけ・下段）
        if (anyTier()) {
            int[] tb = tierBar();
            // One color per tier 0 to 4, indexed directly by tier.
            int[] tc = {0xFFFFFFFF, 0xFF55FF55, 0xFF55FFFF, 0xFFFF55FF, 0xFFFFAA00};
            g.fill(tb[0], tb[2] - 2, tb[0] + 12, tb[2] + 10, 0xFF18223A);
            g.drawString(font, "<", tb[0] + 3, tb[2], 0xFF5EE6E6, false);
            g.fill(tb[1], tb[2] - 2, tb[1] + 12, tb[2] + 10, 0xFF18223A);
            g.drawString(font, ">", tb[1] + 3, tb[2], 0xFF5EE6E6, false);
            // The label shows tier + 1 filled and 4 - tier empty stars, always five in total; e.g.
            // tier 2 gives three filled and two empty.
            String label = Component.translatable("tooltip.sandevistan.tier." + tier).getString() + " "
                    + "★".repeat(tier + 1) + "☆".repeat(4 - tier);
            // Centered at offset 81, the midpoint between the left button's start and the right
            // button's end (150 + 12).
            g.drawString(font, label, tb[0] + 81 - font.width(label) / 2, tb[2], tc[tier], false);
            // Shows the Shop.TIER_PRICE entry for the selected tier to the right of the > button.
            String m = "x" + Shop.TIER_PRICE[tier];
            g.drawString(font, m, tb[1] + 16, tb[2], 0xFF8A93B2, false);
        }

        if (shown.size() > rows) {
            // Visible range text; e.g. scroll 3, 8 rows and 20 items give "4-11 / 20".
            String s = (scroll + 1) + "-" + Math.min(shown.size(), scroll + rows) + " / " + shown.size();
            g.drawString(font, s, l + pw - 8 - font.width(s), t + ph - 13, 0xFF8A93B2, false);
        }
        super.render(g, mx, my, pt);
        // Drawn after super.render so the item tooltip sits above the rest of the screen.
        if (hovered != null) g.renderTooltip(font, hovered, mx, my);
    }

    /** ティアステッパーの配置 {左ボタンx, 右ボタンx, y}（パネル下段）。 */
    private int[] tierBar() {
        // The stepper sits 15px above the panel bottom, inside the 18px strip that visibleRows()
        // keeps free of list rows.
        int y = top() + panelH() - 15;
        return new int[]{left() + 8, left() + 8 + 150, y};
    }

    private static void click() {
        Minecraft.getInstance().getSoundManager().play(
                SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // ← → でティア変更
        if (anyTier() && (key == 263 || key == 262)) {
            // (tier + 4) % 5 steps down with wraparound, so tier 0 goes to 4, and the up step
            // wraps 4 to 0.
            tier = key == 263 ? (tier + 4) % 5 : (tier + 1) % 5;
            return true;
        }
        return super.keyPressed(key, scan, mods);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Moves one row per wheel notch by the sign of the vertical delta, whatever its size.
        scroll = Math.max(0, scroll - (int) Math.signum(sy));
        return true;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int btn) {
        int l = left(), pw = panelW();
        // グループタブ
        if (groups.size() > 1) {
            // Hit-tests against the same rectangles render drew, rebuilt for the current width.
            List<int[]> rects = tabs();
            for (int gi = 0; gi < rects.size(); gi++) {
                int[] r = rects.get(gi);
                if (mx >= r[0] && mx < r[0] + r[2] && my >= r[1] && my < r[1] + 12) {
                    group = groups.get(gi);
                    // Rebuilds shown and resets scroll before the next frame draws.
                    filter();
                    click();
                    return true;
                }
            }
        }
        // ティアステッパー（< / >）
        if (anyTier()) {
            int[] tb = tierBar();
            // The clickable band reaches one pixel further up and down than the drawn 12px button
            // background.
            if (my >= tb[2] - 3 && my < tb[2] + 11) {
                if (mx >= tb[0] && mx < tb[0] + 12) {
                    tier = (tier + 4) % 5;
                    click();
                    return true;
                }
                if (mx >= tb[1] && mx < tb[1] + 12) {
                    tier = (tier + 1) % 5;
                    click();
                    return true;
                }
            }
        }
        int rows = visibleRows();
        // Row hit boxes match the drawn rows, so the 2px gap between rows takes no click.
        for (int r = 0; r < rows && scroll + r < shown.size(); r++) {
            int ry = listTop() + r * ROW;
            if (mx >= l + 6 && mx < l + pw - 6 && my >= ry && my < ry + ROW - 2) {
                // The quantity has to stay below 256 to fit the low 8 bits of the packed value;
                // e.g. a shift-click at tier 3 sends 5 | 768 = 773.
                int qty = hasShiftDown() ? 5 : 1;
                // 数量と選択ティアを1つのintに詰めて送る（下位8bit=数量、tier<<8）
                PacketDistributor.sendToServer(new EddieNet.Buy(entityId, shown.get(scroll + r),
                        qty | (tier << 8)));
                click();
                return true;
            }
        }
        return super.mouseClicked(mx, my, btn);
    }
}
