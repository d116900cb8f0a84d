/*
 * Draws a three-tab screen showing cyberware status, character growth (level, attributes, perks,
 * skills) and quickhack chip slots, and sends the player's choices to the server as packets. The
 * whole interface is rebuilt each frame: render repaints every panel and refills hits with
 * rectangles paired with actions, and mouseClicked runs the last-added rectangle under the cursor.
 * Progress and cyberware values are read from client-side caches such as ProgressClient,
 * CyberwareData, ScanClient and EddieClient. Static fields keep the tab, page, perk tree, skill
 * selection, chip target and per-tree scroll offsets across reopenings, while pending attribute
 * points and the perk dialog belong to one screen instance. On the perk board, renderPerks records
 * the view rectangle, clampScroll keeps the per-tree offset in range, and drag and wheel input
 * shift that same offset array.
 */
package jp.valrotix.sandevistan.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import jp.valrotix.nf.neoforge.network.PacketDistributor;
import jp.valrotix.sandevistan.CyberwareData;
import jp.valrotix.sandevistan.Loc;
import jp.valrotix.sandevistan.eddies.Eddies;
import jp.valrotix.sandevistan.hack.ChipItem;
import jp.valrotix.sandevistan.hack.HackDef;
import jp.valrotix.sandevistan.hack.HackNetwork;
import jp.valrotix.sandevistan.hack.HackRegistry;
import jp.valrotix.sandevistan.progress.PerkEffects;
import jp.valrotix.sandevistan.progress.PerkLayout;
import jp.valrotix.sandevistan.progress.PerkTrees;
import jp.valrotix.sandevistan.progress.ProgressData;
import jp.valrotix.sandevistan.progress.ProgressEffects;
import jp.valrotix.sandevistan.progress.ProgressNetwork;
import jp.valrotix.sandevistan.progress.SkillDefs;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

/** サイバーウェア状態 / 成長 / クイックハックの3タブ画面。 */
public final class CyberwareStatusScreen extends Screen {

    // ── パレット ──
    private static final int BG = 0xF0070A10, PANEL = 0xFF0C111B, PANEL2 = 0xFF111927, FRAME = 0xFF7A2230,
            YELLOW = 0xFFFFD21F, CYAN = 0xFF5EF6FF, TEXT = 0xFFEAF4FF,
            DIM = 0xFF8C9BB2, RED = 0xFFFF4A5A, GREEN = 0xFF66FF99, PURPLE = 0xFFE070FF,
            OWNED = 0xFFFFD21F, OWNED_DARK = 0xFF5A4400,
            LOCKED = 0xFF6A1A26, LOCKED_DARK = 0xFF1C0A0E, READY = 0xFFFF3A48, LINE_LOCKED = 0xFF5A1E28;

    /**
     * Tab indices compared against the static tab field; because tab is static, the chosen tab is
     * still selected when the screen is opened again.
     */
    private static final int TAB_STATUS = 0, TAB_GROWTH = 1, TAB_QUICKHACK = 2;

    /**
     * Growth page indices; render's switch treats any other value, in practice 3 from the
     * four-entry pages array, as the skills page.
     */
    private static final int PAGE_LEVEL = 0, PAGE_ATTR = 1, PAGE_PERK = 2;

    /**
     * Attribute keys in attribute-index order: position i here is the index passed to
     * ProgressData.attribute, AllocatePayload and the i-th pentagon slot in renderAttributes, so
     * reordering this array changes what each slot shows and allocates.
     */
    private static final String[] ATTR_KEYS = {"body", "reflexes", "technical", "cool", "intelligence"};

    /** 生体スロット一覧。 */
    private static final String[] SLOTS = {"operating_system", "frontal_lobe", "eyes", "skin", "arms", "legs",
            "skeleton", "circulatory", "immune_system", "nervous_system"};

    /** 現在のタブ / 成長タブのページ・選択状態。 */
    private static int tab = TAB_STATUS, page = PAGE_LEVEL;

    /**
     * Selected perk tree id; "relic" is handled separately everywhere (two tiers, relic points, no
     * attribute pane or skill bar).
     */
    private static String tree = "body";

    /**
     * Index into the SkillDefs arrays for the skill whose sources and reward ladder are shown on
     * the right of the skills page.
     */
    private static int skillSel = 0;

    /**
     * Per-tree scroll offsets as {x, y} arrays; clampScroll creates them and clamps them in place,
     * and mouseDragged and mouseScrolled add to the same arrays, so each tree keeps its own pan
     * position.
     */
    private static final Map<String, int[]> SCROLL = new HashMap<>();

    /** 属性の保留配分 (確定ボタンで送信)。 */
    private final int[] pending = new int[ProgressData.ATTRIBUTE_COUNT];

    /**
     * Clickable rectangles for the current frame, cleared at the start of render; later entries
     * sit on top because mouseClicked searches from the end.
     */
    private final List<Hit> hits = new ArrayList<>();

    /**
     * Id of the perk whose confirmation dialog is open; while non-null the dialog is modal, hover
     * tooltips and board input are ignored and stray clicks are swallowed.
     */
    private String confirmPerk;

    // ── グリッチ遷移 ──
    private long glitchUntil;

    /**
     * Index of the empty deck slot that the next chip click inserts into, or -1 for none;
     * renderQuickhacks resets it when the slot is gone or filled.
     */
    private static int chipTarget = -1; // 差し込み対象スロット番号のセッション記憶

    /**
     * Perk board viewport in screen coordinates, written by renderPerks before clampScroll reads
     * it, and used by mouseDragged to accept drags only inside the board.
     */
    private int viewX0, viewY0, viewX1, viewY1;

    // ── 体図 (部位を左右 2 列に割振) ──
    private static final String[] LEFT_PARTS = {"frontal_lobe", "eyes", "circulatory", "immune_system", "nervous_system", "skin"};

    /**
     * Body parts drawn down the right column in array order, one row each, matching LEFT_PARTS on
     * the left.
     */
    private static final String[] RIGHT_PARTS = {"operating_system", "skeleton", "arms", "hands", "left_hand", "legs"};

    private static final int CELLS_PER_PART = 3;

    /**
     * Slot cell size; cells are placed 26 px apart, leaving a 4 px gap, and items are drawn 3 px
     * inside each cell.
     */
    private static final int CELL = 22;

    public CyberwareStatusScreen() {
        super(Component.translatable("screen.sandevistan.status.title"));
    }

    @Override
    public boolean isPauseScreen() {
        return false; // 世界を止めない
    }

    /**
     * Left empty so the default screen backdrop is not drawn; render paints its own translucent BG
     * over the whole window instead.
     */
    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
    }

    @SuppressWarnings("null")
    private static boolean ja() {
        // True when the selected language code begins with "ja"; used to pick the Japanese or
        // English fallback names.
        return Minecraft.getInstance().getLanguageManager().getSelected().startsWith("ja");
    }

    /** パークの表示名。 */
    private static String pname(PerkTrees.Perk d) {
        return PerkTrees.name(d);
    }

    @SuppressWarnings({"deprecation", "null"})
    private void click() {
        // Plays the vanilla UI click sound at normal pitch through the client sound manager.
        Minecraft.getInstance().getSoundManager().play(
                SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
    }

    /** 切替時のグリッチ + クリック音 (~0.18秒の横ずれノイズ)。 */
    private void glitch() {
        // Opens a 180 ms window during which renderGlitch overlays noise; calling again while
        // active just extends the end time.
        glitchUntil = System.currentTimeMillis() + 180;
        click();
    }

    private int panelW() {
        // Panel width is the window minus a 12 px margin, capped at 520; a 400 px wide window
        // gives 388, an 800 px window gives 520.
        return Math.min(width - 12, 520);
    }

    private int panelH() {
        return Math.min(height - 10, 330);
    }

    private int left() {
        // Centers the panel horizontally; top() does the same vertically with panelH.
        return (width - panelW()) / 2;
    }

    private int top() {
        return (height - panelH()) / 2;
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        // Hits are rebuilt from scratch each frame, so only controls drawn in this frame can be
        // clicked.
        hits.clear();
        int pw = panelW(), ph = panelH(), x = left(), y = top();
        g.fill(0, 0, width, height, BG);
        g.fill(x, y, x + pw, y + ph, PANEL);
        frame(g, x, y, x + pw, y + ph, FRAME, 6);
        g.fill(x + 1, y + 1, x + pw - 1, y + 17, 0xFF101826);
        g.fill(x + 1, y + 17, x + pw - 1, y + 18, RED);
        g.drawString(font, title, x + 8, y + 5, CYAN, false);
        Component close = Component.translatable("screen.sandevistan.status.close");
        g.drawString(font, close, x + pw - 8 - font.width(close), y + 5, DIM, false);
        // タブ帯 (Status / Growth / Quick Hack)
        int ux = x + 8;
        // tabButton returns its right edge; adding 4 places the next tab with a 4 px gap.
        ux = tabButton(g, ux, y + 21, Component.translatable("screen.sandevistan.tab.status"), tab == TAB_STATUS, mx, my, () -> setTab(TAB_STATUS)) + 4;
        ux = tabButton(g, ux, y + 21, Component.translatable("screen.sandevistan.tab.growth"), tab == TAB_GROWTH, mx, my, () -> setTab(TAB_GROWTH)) + 4;
        tabButton(g, ux, y + 21, Component.translatable("screen.sandevistan.tab.quickhack"), tab == TAB_QUICKHACK, mx, my, () -> setTab(TAB_QUICKHACK));
        // ── 中身 ──
        LocalPlayer p = Minecraft.getInstance().player;
        // Tooltip lines collected from the attribute or perk page and drawn last so they appear
        // above everything.
        List<FormattedCharSequence> tip = null;
        if (p != null) {
            if (tab == TAB_STATUS) {
                // Status: 体図とステータス
                renderStatus(g, p, x, y + 38, pw);
            } else if (tab == TAB_QUICKHACK) {
                renderQuickhacks(g, mx, my, x, y + 38, pw, ph - 38);
            } else {
                // Growth: レベル / 属性 / パーク / スキルの4ページ
                int px = x + 8;
                // Page order here matches PAGE_LEVEL, PAGE_ATTR and PAGE_PERK; "skills" is index 3
                // and reaches the default branch below.
                String[] pages = {"level", "attributes", "perks", "skills"};
                for (int i = 0; i < pages.length; i++) {
                    final int pi = i;
                    px = tabButton(g, px, y + 37, Component.translatable("screen.sandevistan.page." + pages[i]), page == i,
                            mx, my, () -> setPage(pi)) + 4;
                }
                // Divider under the page buttons; content starts 4 px below it.
                g.fill(x + 6, y + 51, x + pw - 6, y + 52, 0xFF2A3446);
                // Content rectangle spans from below the page bar to 6 px above the panel bottom;
                // with ph 330, ch = 330 - 6 - 55 = 269.
                int cx = x + 8, cy = y + 55, cw = pw - 16, ch = y + ph - 6 - cy;
                switch (page) {
                    case PAGE_LEVEL -> renderLevel(g, cx, cy, cx + cw, cy + ch);
                    case PAGE_ATTR -> tip = renderAttributes(g, cx, cy, cx + cw, cy + ch, mx, my);
                    case PAGE_PERK -> tip = renderPerks(g, cx, cy, cx + cw, cy + ch, mx, my);
                    default -> renderSkills(g, cx, cy, cx + cw, cy + ch, mx, my);
                }
            }
        }
        // The dialog drops any page tooltip so it does not cover the confirmation box.
        if (confirmPerk != null) {
            tip = null;
            renderConfirm(g, mx, my);
        }
        // Glitch strips go after content and dialog but before the tooltip, so the tooltip stays
        // readable.
        renderGlitch(g, x, y, pw, ph); // グリッチは内容の上に重ねる
        if (tip != null)
            g.renderTooltip(font, tip, mx, my);
    }

    /** Quick Hack タブ: 左にデッキのスロット、右にインベントリ内のチップ一覧。 */
    private void renderQuickhacks(GuiGraphics g, int mx, int my, int cx, int cy, int cw, int ch) {
        // Each deck slot is a string: empty means a free slot, otherwise "hackId" or
        // "hackId:level".
        List<String> slots = ScanClient.slots();
        // With no slots there is no deck to show, so neither pane is drawn.
        if (slots.isEmpty()) {
            g.drawString(font, Component.translatable("screen.sandevistan.quickhack.no_deck"), cx + 12, cy + 10, DIM, false);
            return;
        }
        // 差し込み先スロットは空きのみ → 無効/装着済みなら選択をリセット
        if (chipTarget >= slots.size() || (chipTarget >= 0 && !slots.get(chipTarget).isEmpty()))
            chipTarget = -1;
        // The hint line sits above the headings; both panes start at rowY, 28 px below the content
        // top.
        g.drawString(font, Component.translatable("screen.sandevistan.quickhack.hint"),
                cx + 12, cy + 2, DIM, false);
        // splitX divides the area in half: slot grid on the left, inventory chips from splitX to
        // the right edge.
        int splitX = cx + cw / 2, rowY = cy + 28; // splitX から右端までがチップ一覧
        // 見出し: スロット / 所持チップ
        g.drawString(font, Component.translatable("screen.sandevistan.quickhack.slots"),
                cx + 12, cy + 16, OWNED, false);
        g.drawString(font, Component.translatable("screen.sandevistan.quickhack.owned"),
                splitX + 6, cy + 16, OWNED, false);
        // 左ペイン: 6列グリッド (空きスロットはクリックで差し込み先に選択)
        int cols = 6, sz = 22, gap = 3;
        // Name of the hovered slot, drawn as a text line under the grid rather than as a tooltip.
        String tipName = null;
        for (int i = 0; i < slots.size(); i++) {
            // Cells are 22 px with a 3 px gap, so the pitch is 25; slot 7 is col 1, row 1, at cx +
            // 37, rowY + 25.
            int col = i % cols, row = i / cols;
            int sx = cx + 12 + col * (sz + gap), sy = rowY + row * (sz + gap);
            // Rows that would overflow the content bottom are not drawn and get no hit, since
            // later slots only go lower.
            if (sy + sz > cy + ch)
                break;
            String slot = slots.get(i);
            boolean filled = !slot.isEmpty();
            boolean hover = mx >= sx && mx < sx + sz && my >= sy && my < sy + sz;
            boolean picked = !filled && i == chipTarget;
            g.fill(sx, sy, sx + sz, sy + sz, picked ? 0xFF1E2A10 : hover ? 0xFF1A2232 : PANEL2);
            frame(g, sx, sy, sx + sz, sy + sz, picked ? GREEN : filled ? OWNED_DARK : LINE_LOCKED, 0);
            if (filled) {
                // The part after ':' is the chip level; without it level 0 is used for the item
                // icon and class label.
                String[] parts = slot.split(":");
                int plvl = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
                g.renderItem(ChipItem.create(parts[0], plvl), sx + 3, sy + 3);
                if (hover)
                    tipName = hackName(parts[0]) + "  " + Component.translatable("quickhack.class." + plvl).getString();
            } else if (hover)
                tipName = Component.translatable("screen.sandevistan.quickhack.empty").getString();
            final int si = i;
            // Clicking a filled slot sends a SlotRequest with the slot index and true; the client
            // does not change the slot itself.
            if (filled)
                hits.add(new Hit(sx, sy, sx + sz, sy + sz, () ->
                        PacketDistributor.sendToServer(new HackNetwork.SlotRequest(si, true))));
            else
                hits.add(new Hit(sx, sy, sx + sz, sy + sz, () -> {
                    // Clicking the already picked slot deselects it; any other empty slot becomes
                    // the target.
                    chipTarget = chipTarget == si ? -1 : si;
                    click();
                }));
        }
        // Grid bottom rounds the slot count up to whole rows; 8 slots give 2 rows, so rowY + 50.
        int gridBottom = rowY + ((slots.size() + cols - 1) / cols) * (sz + gap);
        if (tipName != null)
            g.drawString(font, tipName, cx + 12, gridBottom + 4, TEXT, false);
        // 右ペイン: インベントリ内のチップ一覧 (クリックで装着)
        LocalPlayer lp = Minecraft.getInstance().player;
        int chips = 0;
        if (lp != null) {
            // The loop index is the inventory slot index, which is what ChipInsert sends to the
            // server.
            for (int i = 0; i < lp.getInventory().items.size(); i++) {
                ItemStack stk = lp.getInventory().items.get(i);
                // Stacks for which ChipItem.hackOf returns null are skipped and do not take a row.
                String hack = ChipItem.hackOf(stk);
                if (hack == null)
                    continue;
                // Chip rows are 22 px tall on a 24 px pitch; the list stops at the first row that
                // would pass the bottom.
                int ry = rowY + chips * 24;
                if (ry + 22 > cy + ch)
                    break;
                int rx = splitX + 4, rx1 = cx + cw - 10;
                g.fill(rx, ry, rx1, ry + 22, mx >= rx && mx < rx1 && my >= ry && my < ry + 22 ? 0xFF1A2232 : PANEL2);
                frame(g, rx, ry, rx1, ry + 22, OWNED_DARK, 0);
                g.renderItem(stk, rx + 4, ry + 3);
                g.drawString(font, hackName(hack), rx + 24, ry + 7, TEXT, false);
                if (stk.getCount() > 1) {
                    String n = "x" + stk.getCount();
                    g.drawString(font, n, rx1 - 6 - font.width(n), ry + 7, DIM, false);
                }
                final int ii = i;
                hits.add(new Hit(rx, ry, rx1, ry + 22, () -> { // 選択中スロットへ装着
                    // chipTarget is sent as is, so with no slot picked the request carries -1; the
                    // selection is cleared after every insert.
                    PacketDistributor.sendToServer(new HackNetwork.ChipInsert(ii, chipTarget));
                    chipTarget = -1;
                    click();
                }));
                chips++;
            }
        }
        // Shown when no chip row was drawn, which also covers a null player.
        if (chips == 0)
            g.drawString(font, Component.translatable("screen.sandevistan.quickhack.no_chips"),
                    splitX + 6, rowY + 6, DIM, false);
    }

    /** hackId の表示名 (翻訳キーがあれば優先)。 */
    private static String hackName(String id) {
        // Unknown hack ids show the raw id; known ones go through Loc.t with a Japanese or English
        // fallback name picked by ja().
        HackDef d = HackRegistry.get(id);
        return d == null ? id : Loc.t("quickhack.sandevistan." + id, ja() ? d.nameJa() : d.nameEn());
    }

    /** 切断角フレーム。 */
    private static void frame(GuiGraphics g, int x0, int y0, int x1, int y1, int c, int r) {
        // The edges stop r px short of the top-left and bottom-right corners; with r = 6 the top
        // edge starts at x0 + 6 and the left edge at y0 + 6.
        g.fill(x0 + r, y0, x1, y0 + 1, c);
        g.fill(x0, y1 - 1, x1 - r, y1, c);
        g.fill(x0, y0 + r, x0 + 1, y1, c);
        g.fill(x1 - 1, y0, x1, y1 - r, c);
        // Each step draws one pixel of the diagonal that closes the top-left and bottom-right
        // cuts; r = 0 draws a plain rectangle.
        for (int i = 0; i < r; i++) {
            g.fill(x0 + r - i - 1, y0 + i, x0 + r - i, y0 + i + 1, c);
            g.fill(x1 - r + i, y1 - i - 1, x1 - r + i + 1, y1 - i, c);
        }
    }

    /** 切替時のグリッチ効果 (アクティブ中だけ描く)。 */
    private void renderGlitch(GuiGraphics g, int x, int y, int pw, int ph) {
        // Nothing is drawn once the glitch window from glitch() has ended.
        if (glitchUntil - System.currentTimeMillis() <= 0)
            return;
        // Seeding with the time divided by 30 keeps the same strips for 30 ms and then changes
        // them, so the noise flickers at a fixed rate regardless of frame rate.
        Random r = new Random(System.currentTimeMillis() / 30);
        for (int i = 0; i < 7; i++) { // 横ずれ断片
            int sy = y + r.nextInt(ph);
            // Math.max(1, ...) keeps the bound positive, since Random.nextInt rejects zero or
            // negative bounds on a tiny panel.
            int sx = x + r.nextInt(Math.max(1, pw / 2));
            int w = 40 + r.nextInt(Math.max(1, pw / 2));
            // Each strip is 1 to 3 px tall, at least 40 px wide, clipped at the panel's right edge
            // and drawn in translucent cyan or red.
            g.fill(sx, sy, Math.min(x + pw, sx + w), sy + 1 + r.nextInt(3),
                    r.nextBoolean() ? 0x9900F6FF : 0x99FF2040);
        }
    }

    /** タブ帯ボタン。右端の x 座標を返す。 */
    private int tabButton(GuiGraphics g, int x, int y, Component label, boolean selected, int mx, int my, Runnable b) {
        // Width is the label plus 7 px padding on each side; height is fixed at 13.
        int w = font.width(label) + 14;
        boolean hover = mx >= x && mx < x + w && my >= y && my < y + 13;
        g.fill(x, y, x + w, y + 13, selected ? 0xFF1E2A10 : hover ? 0xFF1A2232 : 0xFF121A26);
        frame(g, x, y, x + w, y + 13, selected ? YELLOW : hover ? CYAN : 0xFF3A4458, 3);
        g.drawString(font, label, x + 7, y + 3, selected ? YELLOW : hover ? TEXT : DIM, false);
        // The hit is added even for the selected tab; the setTab, setPage and setTree callbacks
        // ignore a click on the current value.
        hits.add(new Hit(x, y, x + w, y + 13, b));
        return x + w;
    }

    private void button(GuiGraphics g, int x, int y, int w, int h, Component label, boolean enabled, int mx, int my, Runnable b) {
        // Disabled buttons never show hover and register no hit, so clicks on them fall through to
        // anything beneath.
        boolean hover = enabled && mx >= x && mx < x + w && my >= y && my < y + h;
        g.fill(x, y, x + w, y + h, !enabled ? 0xFF15181E : hover ? 0xFF2A3A18 : 0xFF1A2416);
        frame(g, x, y, x + w, y + h, !enabled ? 0xFF353A44 : hover ? YELLOW : 0xFF8AA040, 2);
        // ラベルを中央揃え
        int tx = x + (w - font.width(label)) / 2;
        g.drawString(font, label, tx, y + (h - 8) / 2,
                !enabled ? 0xFF555C68 : hover ? YELLOW : TEXT, false);
        // Enabled buttons play the click sound before running their action.
        if (enabled)
            hits.add(new Hit(x, y, x + w, y + h, () -> {
                click();
                b.run();
            }));
    }

    private void setTab(int t) {
        // The glitch and sound play only when the tab actually changes.
        if (tab != t) {
            tab = t;
            glitch();
        }
    }

    private void setPage(int p) {
        if (page != p) {
            page = p;
            glitch();
        }
    }

    private void setTree(String t) { // 内部ページ切替もグリッチで遷移
        if (!tree.equals(t)) {
            tree = t;
            glitch();
        }
    }

    private void shiftTree(int delta) {
        // floorMod wraps around both ends: with four trees, delta -1 from index 0 selects index 3
        // and delta +1 from index 3 selects index 0.
        int i = PerkTrees.TREES.indexOf(tree);
        setTree(PerkTrees.TREES.get(Math.floorMod(i + delta, PerkTrees.TREES.size())));
    }

    /** 長文ツールチップを折り返す。 */
    private static final int TIP_WRAP = 230;

    /**
     * Splits each component at TIP_WRAP px, so one long line becomes several tooltip lines.
     */
    private static List<FormattedCharSequence> lines(List<Component> in) {
        Minecraft mc = Minecraft.getInstance();
        List<FormattedCharSequence> out = new ArrayList<>();
        for (Component c : in)
            out.addAll(mc.font.split(c, TIP_WRAP));
        return out;
    }

    // ════════════════════ STATUS ════════════════════

    private void renderStatus(GuiGraphics g, LocalPlayer p, int x, int y, int pw) {
        // Status body reaches from y down to 6 px above the panel bottom.
        int bodyH = top() + panelH() - 6 - y;
        g.fill(x + 8, y, x + pw - 8, y + bodyH, PANEL2);

        // Level and points come from ProgressEffects.data for the player, while the growth pages
        // read ProgressClient.current().
        ProgressData prog = ProgressEffects.data(p);
        int used = CyberwareData.clientHumanityUsed(p);
        int cap = CyberwareData.humanityCapacity(p);
        int cp = CyberpsychosisClientState.percent();

        // レベル(左)・人間性(中央)・サイバーサイコシス(右)を同一行に並べる
        g.drawString(font, Component.translatable("screen.sandevistan.status.level", prog.level()),
                x + 16, y + 5, YELLOW, false);
        g.drawString(font, Component.translatable("screen.sandevistan.status.points", prog.attributePoints()),
                x + 16, y + 17, DIM, false);
        int midX = x + pw / 2;
        String hpVal = used + " / " + cap;
        // Humanity usage turns red once used exceeds capacity.
        g.drawString(font, hpVal, midX - font.width(hpVal) / 2, y + 5,
                used > cap ? RED : TEXT, false);
        g.fill(midX - 50, y + 17, midX + 50, y + 19, 0xFF2A3446); // 小バー
        // 100 px bar filled by used / cap, clamped at full; used 30 of cap 120 gives 25 px, and
        // cap 0 draws no fill.
        g.fill(midX - 50, y + 17, midX - 50 + (cap <= 0 ? 0 : (int) (100f * Math.min(used, cap) / cap)),
                y + 19, used > cap ? RED : CYAN);
        String cpVal = cp + "% " + CyberpsychosisClientState.stageName();
        // Cyberpsychosis text is right-aligned and turns red from 70 percent.
        g.drawString(font, cpVal, x + pw - 16 - font.width(cpVal), y + 5, cp >= 70 ? RED : GREEN, false);

        // 中央下: 所持金・アーマー・人間性コスト
        int vy0 = y + 30, vy1 = y + bodyH - 44, infoY = y + bodyH - 40;
        // Eddies balance centered under the player model, followed by armor, humanity cost and a
        // wider bar.
        String sub = Component.translatable("screen.sandevistan.status.eddies").getString() + " " + Eddies.format(EddieClient.balance());
        g.drawString(font, sub, midX - font.width(sub) / 2, infoY, 0xFF7D037C, false);
        String armor = Component.translatable("screen.sandevistan.status.armor").getString() + " " + p.getArmorValue();
        g.drawString(font, armor, midX - font.width(armor) / 2, infoY + 11, 0xFFCCCCFF, false);
        String costLine = Component.translatable("screen.sandevistan.status.humanity_cost").getString() + " " + used + " / " + cap;
        g.drawString(font, costLine, midX - font.width(costLine) / 2, infoY + 22,
                used > cap ? RED : TEXT, false);
        int confW = 120, confY = infoY + 33;
        g.fill(midX - confW / 2 - 1, confY - 1, midX + confW / 2 + 1, confY + 4, 0xFF000000);
        g.fill(midX - confW / 2, confY, midX + confW / 2, confY + 3, 0xFF2A3446);
        // 120 px bar; it turns orange at 80 percent or more and red when over capacity, so used
        // 100 of cap 120 gives 83 percent, 100 px, orange.
        int fill = cap <= 0 ? 0 : (int) ((float) confW * Math.min(used, cap) / cap);
        g.fill(midX - confW / 2, confY, midX - confW / 2 + fill, confY + 3,
                used > cap ? RED : (cap > 0 && used * 100 / cap >= 80) ? 0xFFFFAA00 : CYAN);

        // 中央: プレイヤー立ち絵
        InventoryScreen.renderEntityInInventoryFollowsMouse(g,
                midX - 40, vy0, midX + 40, vy1, 52, 0.0625F,
                midX, vy0 + (vy1 - vy0) / 3, p);

        // 左右に部位ごとのスロット
        int rowH = Math.max(34, Math.min(48, (bodyH - 40) / LEFT_PARTS.length));
        // Right column boxes are 78 px wide and end 14 px from the panel edge.
        int lx = x + 14, rx = x + pw - 14 - 78;
        for (int i = 0; i < LEFT_PARTS.length; i++)
            renderBodyPart(g, p, LEFT_PARTS[i], lx, y + 32 + i * rowH, false);
        for (int i = 0; i < RIGHT_PARTS.length; i++)
            renderBodyPart(g, p, RIGHT_PARTS[i], rx, y + 32 + i * rowH, true);

        g.drawString(font, Component.translatable("screen.sandevistan.status.close_hint"),
                x + 14, y + bodyH - 10, DIM, false);
    }

    /** 部位名 + 装着数/上限 + スロット格子 (装着済み品だけを格子へ)。 */
    private void renderBodyPart(GuiGraphics g, LocalPlayer p, String part, int x, int y, boolean right) {
        // Collects each installed cyberware type belonging to this body part, in
        // CyberwareData.TYPES order.
        List<CyberwareData.Type> mine = new ArrayList<>();
        for (CyberwareData.Type t : CyberwareData.TYPES)
            if (part.equals(t.bodyPart()) && CyberwareData.clientInstalled(p, t))
                mine.add(t);
        Component head = Component.translatable("screen.sandevistan.body." + part);
        int pw = 78;
        int tx = right ? x + pw - font.width(head) : x;
        g.drawString(font, head, tx, y, RED, false);
        // Slot count is the part's base capacity plus slots granted by perks.
        int slotCount = CyberwareData.slotCapacity(part) + PerkEffects.extraSlots(p, part);
        // The grid shows between 1 and 4 cells; a part with capacity 0 still gets one empty cell.
        int cells = Math.max(1, Math.min(4, slotCount));
        Component usage = Component.translatable("screen.sandevistan.status.count", mine.size(), cells);
        int ux = right ? x + pw - font.width(usage) : x;
        g.drawString(font, usage, ux, y + 10, DIM, false);
        // Right-column parts align the cell row to the box's right edge so both columns mirror
        // around the player model.
        int sy = y + 20, sx = right ? x + pw - cells * 26 : x;
        for (int i = 0; i < cells; i++) {
            int cx = sx + i * 26;
            g.fill(cx, sy, cx + CELL, sy + CELL, 0xFF0A0F18);
            g.fill(cx, sy, cx + CELL, sy + 1, FRAME);
            g.fill(cx, sy + CELL - 1, cx + CELL, sy + CELL, FRAME);
            g.fill(cx, sy, cx + 1, sy + CELL, FRAME);
            g.fill(cx + CELL - 1, sy, cx + CELL, sy + CELL, FRAME);
            // Only the first cells entries of mine get an icon; the count line above still shows
            // the full number installed.
            if (i < mine.size())
                g.renderItem(new ItemStack(mine.get(i).item()), cx + 3, sy + 3);
        }
    }

    // ════════════════════ LEVEL ════════════════════

    private void renderLevel(GuiGraphics g, int x, int y, int x1, int y1) {
        // All growth pages read the client's cached ProgressData from ProgressClient.
        ProgressData s = ProgressClient.current();
        int cw = x1 - x;
        g.fill(x, y, x1, y1, PANEL2);
        boolean max = s.isMax();
        g.drawString(font, "STREET LEVEL", x + 10, y + 8, CYAN, false);
        // The level number is drawn at 3x scale inside a pushed pose so the scaling does not leak
        // to later drawing.
        g.pose().pushPose();
        g.pose().translate(x + 10, y + 20, 0);
        g.pose().scale(3, 3, 1);
        g.drawString(font, max ? "MAX" : String.valueOf(s.level()), 0, 0, YELLOW, true);
        g.pose().popPose();
        // XPバー
        int bx = x + 10, bw = cw - 20, by = y + 50, need = s.xpNeeded();
        g.fill(bx, by, bx + bw, by + 7, 0xFF22293A);
        // XP fill is xp / need clamped to 0..1, with need floored at 1; 30 of 120 XP on a 300 px
        // bar fills 75 px, and at max level the bar is full yellow.
        g.fill(bx, by, bx + (max ? bw : (int) (bw * Mth.clamp((float) s.xp() / Math.max(1, need), 0, 1))),
                by + 7, max ? YELLOW : CYAN);
        frame(g, bx - 1, by - 1, bx + bw + 1, by + 8, 0xFF3A4458, 2);
        String xp = max ? "MAX" : s.xp() + " / " + need + " XP";
        g.drawString(font, xp, bx + bw - font.width(xp), by + 10, max ? YELLOW : TEXT, false);
        // The level line passes 60 as the second argument to the translated text.
        g.drawString(font, Component.translatable("screen.sandevistan.growth.level", s.level(), 60),
                bx, by + 10, DIM, false);
        // 3種ポイント
        int py = by + 26;
        // The three point counts are spread across thirds of the bar width.
        int thirdW = bw / 3;
        g.drawString(font, Component.translatable("screen.sandevistan.growth.attr_points", s.attributePoints()),
                bx, py, CYAN, false);
        g.drawString(font, Component.translatable("screen.sandevistan.growth.perk_points", s.perkPoints()),
                bx + thirdW, py, YELLOW, false);
        g.drawString(font, Component.translatable("screen.sandevistan.growth.relic_points", s.relicPoints()),
                bx + thirdW * 2, py, PURPLE, false);
        // ボーナス集計
        int gy = py + 16;
        g.drawString(font, Component.translatable("screen.sandevistan.growth.bonuses"), bx, gy, CYAN, false);
        // Eight bonus lines laid out two per row; percentages go through pct and critDamage is
        // shown as its excess over 1.0.
        Component[] bonuses = {
                Component.translatable("screen.sandevistan.bonus.hp", fmt(ProgressEffects.maxHealthBonus(s))),
                Component.translatable("screen.sandevistan.bonus.speed", pct(ProgressEffects.speedBonus(s))),
                Component.translatable("screen.sandevistan.bonus.armor", fmt(ProgressEffects.armorBonus(s))),
                Component.translatable("screen.sandevistan.bonus.crit", pct(ProgressEffects.critChance(s))),
                Component.translatable("screen.sandevistan.bonus.crit_damage", pct(ProgressEffects.critDamage(s) - 1.0)),
                Component.translatable("screen.sandevistan.bonus.stealth", pct(ProgressEffects.stealth(s))),
                Component.translatable("screen.sandevistan.bonus.capacity", ProgressEffects.capacityBonus(s)),
                Component.translatable("screen.sandevistan.bonus.ram", ProgressEffects.maxRam(s))
        };
        int half = bw / 2;
        // Even indices go in the left column and odd in the right, 11 px per row.
        for (int i = 0; i < bonuses.length; i++)
            g.drawString(font, bonuses[i], bx + (i % 2) * half, gy + 12 + (i / 2) * 11, TEXT, false);
        // The hint starts 6 px below the last bonus row; with 8 bonuses that is 4 rows.
        int hy = gy + 12 + bonuses.length / 2 * 11 + 6;
        for (FormattedCharSequence l : font.split(Component.translatable("screen.sandevistan.growth.xp_hint"), bw)) {
            // Wrapped hint lines stop at the page bottom instead of spilling over.
            if (hy + 9 > y1)
                break;
            g.drawString(font, l, bx, hy, DIM, false);
            hy += 10;
        }
    }

    private static String fmt(double v) {
        // Whole values print without decimals, others with one decimal using the default locale;
        // 5.0 gives "5", 2.25 gives "2.3".
        return v == Math.rint(v) ? String.valueOf((long) v) : String.format("%.1f", v);
    }

    private static String pct(double v) { // 0.25 → "25"
        // Rounds to one decimal of a percent: 0.25 gives 250 / 10.0 = 25.0, so "25"; 0.1234 gives
        // "12.3".
        return fmt(Math.round(v * 1000) / 10.0);
    }

    // ════════════════════ ATTRIBUTES ════════════════════

    private List<FormattedCharSequence> renderAttributes(GuiGraphics g, int x, int y, int x1, int y1, int mx, int my) {
        ProgressData s = ProgressClient.current();
        g.fill(x, y, x1, y1, PANEL2);
        // used is the sum of points queued locally but not yet sent.
        int used = 0;
        for (int v : pending)
            used += v;
        // Points left after the queue; with 3 available and 2 pending, 1 remains.
        int pointsLeft = s.attributePoints() - used;
        if (pointsLeft < 0) { // 手持ちポイントが保留を下回った → 保留を破棄
            Arrays.fill(pending, 0);
            pointsLeft = s.attributePoints();
            used = 0;
        }
        g.drawString(font, Component.translatable("screen.sandevistan.growth.attr_points", pointsLeft),
                x + 8, y + 8, CYAN, false);
        g.drawString(font, Component.translatable("screen.sandevistan.growth.perk_points", s.perkPoints()),
                x + 8, y + 20, YELLOW, false);
        // 五角形レイアウト: 中央にレベル、周囲に5属性
        int cx = (x + x1) / 2 + 24, cy = (y + y1) / 2 - 4, ow = 92, oh = 38, rx = 104;
        // Box centers in attribute-index order, so index 0 sits upper left and index 1 on top.
        int[][] pos = {{cx - rx, cy - 18}, {cx, cy - 46}, {cx + rx, cy - 18},
                {cx + rx, cy + 36}, {cx - rx, cy + 36}}; // 左上/上/右上/右下/左下
        // 中央の菱形
        for (int i = 0; i < 24; i++) {
            // spread goes 0, 1, ... 12 ... 1 over 24 rows, painting a diamond up to 24 px wide
            // behind the level number.
            int spread = 12 - Math.abs(i - 12);
            g.fill(cx - spread, cy + 2 + i, cx + spread, cy + 3 + i, 0xFF1A2440);
        }
        String lv = String.valueOf(s.level());
        g.drawString(font, lv, cx - font.width(lv) / 2, cy + 10, YELLOW, false);
        g.drawString(font, "LEVEL", cx - font.width("LEVEL") / 2, cy + 28, DIM, false);
        List<FormattedCharSequence> tip = null;
        for (int i = 0; i < ProgressData.ATTRIBUTE_COUNT; i++) {
            int bx = pos[i][0] - ow / 2, by = pos[i][1] - oh / 2;
            // The value shown includes queued points, so the cap check on the + button sees the
            // total after allocation.
            int val = s.attribute(i) + pending[i];
            boolean over = mx >= bx && mx < bx + ow && my >= by && my < by + oh;
            g.fill(bx, by, bx + ow, by + oh, over ? 0xFF1B1420 : 0xFF140E16);
            // Yellow marks attributes with queued points, red marks hover, otherwise the panel
            // frame color.
            frame(g, bx, by, bx + ow, by + oh, pending[i] > 0 ? YELLOW : over ? RED : FRAME, 6);
            Component nm = Component.translatable("screen.sandevistan.attr." + ATTR_KEYS[i]);
            g.drawString(font, nm, bx + (ow - font.width(nm)) / 2, by + 4, TEXT, false);
            String num = String.valueOf(val);
            // The number is centered 6 px left of the box center so the "/20" suffix fits on its
            // right.
            float nx = bx + ow / 2.0F - 6.0F;
            g.pose().pushPose();
            g.pose().translate(nx, by + 16, 0);
            g.pose().scale(2, 2, 1);
            g.drawString(font, num, -font.width(num) / 2, 0, pending[i] > 0 ? YELLOW : CYAN, true);
            g.pose().popPose();
            g.drawString(font, "/20", bx + ow / 2 + 4, by + 24, DIM, false);
            // 両翼の +/-
            final int ai = i;
            // + queues one point only while points are left and the shown value is below
            // ATTRIBUTE_MAX; nothing is sent until confirm.
            button(g, bx + ow - 18, by + 15, 14, 12, Component.literal("+"), pointsLeft > 0 && val < ProgressData.ATTRIBUTE_MAX, mx, my, () -> pending[ai]++);
            // - can only remove points queued in this session, never points already on the server.
            button(g, bx + 4, by + 15, 14, 12, Component.literal("-"), pending[i] > 0, mx, my, () -> pending[ai]--);
            // The tooltip is skipped while the cursor is over the +/- rows, which span by + 15 to
            // by + 27 and 18 px at each side.
            if (over && !(my >= by + 15 && my < by + 27 && (mx < bx + 18 || mx >= bx + ow - 18)))
                tip = lines(attributeTooltip(i, s));
        }
        // Confirm and cancel are enabled only while something is queued.
        boolean dirty = used > 0;
        int ax = x1 - 112;
        // Confirm sends one AllocatePayload per queued point, so two points on index 0 send two
        // packets, then clears that entry.
        button(g, ax, y1 - 18, 50, 13, Component.translatable("screen.sandevistan.growth.confirm"), dirty, mx, my, () -> {
            for (int i = 0; i < pending.length; i++) {
                for (int j = 0; j < pending[i]; j++)
                    PacketDistributor.sendToServer(new ProgressNetwork.AllocatePayload(i));
                pending[i] = 0;
            }
        });
        button(g, ax + 56, y1 - 18, 50, 13, Component.translatable("screen.sandevistan.growth.cancel"), dirty, mx, my,
                () -> Arrays.fill(pending, 0));
        return tip;
    }

    /**
     * The lines after the name and description show the current bonuses tied to attribute i; every
     * index above 3 falls to the RAM line.
     */
    private List<Component> attributeTooltip(int i, ProgressData s) {
        List<Component> lines = new ArrayList<>();
        lines.add(Component.translatable("screen.sandevistan.attr." + ATTR_KEYS[i]).withStyle(ChatFormatting.YELLOW));
        lines.add(Component.translatable("screen.sandevistan.attr_desc." + ATTR_KEYS[i]).withStyle(ChatFormatting.WHITE));
        switch (i) {
            case 0 -> lines.add(Component.translatable("screen.sandevistan.bonus.hp",
                    fmt(ProgressEffects.maxHealthBonus(s))).withStyle(ChatFormatting.AQUA));
            case 1 -> {
                lines.add(Component.translatable("screen.sandevistan.bonus.speed",
                        pct(ProgressEffects.speedBonus(s))).withStyle(ChatFormatting.AQUA));
                lines.add(Component.translatable("screen.sandevistan.bonus.crit",
                        pct(ProgressEffects.critChance(s))).withStyle(ChatFormatting.AQUA));
            }
            case 2 -> {
                lines.add(Component.translatable("screen.sandevistan.bonus.armor",
                        fmt(ProgressEffects.armorBonus(s))).withStyle(ChatFormatting.AQUA));
                lines.add(Component.translatable("screen.sandevistan.bonus.capacity",
                        ProgressEffects.capacityBonus(s)).withStyle(ChatFormatting.AQUA));
            }
            case 3 -> {
                lines.add(Component.translatable("screen.sandevistan.bonus.crit_damage",
                        pct(ProgressEffects.critDamage(s) - 1.0)).withStyle(ChatFormatting.AQUA));
                lines.add(Component.translatable("screen.sandevistan.bonus.stealth",
                        pct(ProgressEffects.stealth(s))).withStyle(ChatFormatting.AQUA));
            }
            default -> lines.add(Component.translatable("screen.sandevistan.bonus.ram",
                    ProgressEffects.maxRam(s)).withStyle(ChatFormatting.AQUA));
        }
        lines.add(Component.translatable("screen.sandevistan.attr_tiers").withStyle(ChatFormatting.GRAY));
        return lines;
    }

    // ════════════════════ PERKS ════════════════════

    private List<FormattedCharSequence> renderPerks(GuiGraphics g, int x, int y, int x1, int y1, int mx, int my) {
        ProgressData s = ProgressClient.current();
        // The relic tree has no attribute; it uses relic points and shows two tiers.
        boolean relic = "relic".equals(tree);
        // Attribute index for this tree, used for the tier locks, the + button and the skill bar.
        int ai = PerkTrees.attributeOf(tree);
        // ツリー切替ボタン
        int totalW = 0;
        // Sums the widths of all tree tabs plus 3 px gaps so the row can be centered.
        for (String t : PerkTrees.TREES)
            totalW += font.width(Component.translatable("screen.sandevistan.tree." + t)) + 14 + 3;
        // The extra 36 px makes room for the < and > buttons on both ends.
        int tx = (x + x1) / 2 - (totalW + 36) / 2;
        button(g, tx, y, 14, 13, Component.literal("<"), true, mx, my, () -> shiftTree(-1));
        tx += 18;
        for (String t : PerkTrees.TREES)
            tx = tabButton(g, tx, y, Component.translatable("screen.sandevistan.tree." + t), t.equals(tree), mx, my, () -> setTree(t)) + 3;
        button(g, tx + 1, y, 14, 13, Component.literal(">"), true, mx, my, () -> shiftTree(1));

        // 左ペイン: 属性値 + 残ポイント
        int py0 = y + 17, py1 = y1 - (relic ? 0 : 14), pw = 64;
        g.fill(x, py0, x + pw, py1, PANEL2);
        frame(g, x, py0, x + pw, py1, 0xFF2A3446, 4);
        List<FormattedCharSequence> tip = null;
        if (relic) {
            g.drawString(font, "RELIC", x + 6, py0 + 6, PURPLE, false);
            g.pose().pushPose();
            g.pose().translate(x + 6, py0 + 18, 0);
            g.pose().scale(2, 2, 1);
            g.drawString(font, String.valueOf(s.relicPoints()), 0, 0, PURPLE, true);
            g.pose().popPose();
            int ry = py0 + 38;
            for (FormattedCharSequence l : font.split(Component.translatable("screen.sandevistan.growth.relic_hint"), pw - 10)) {
                if (ry + 9 > py1)
                    break;
                g.drawString(font, l, x + 6, ry, DIM, false);
                ry += 10;
            }
        } else {
            Component an = Component.translatable("screen.sandevistan.attr." + ATTR_KEYS[ai]);
            // The attribute name is cut to fit the 64 px pane.
            g.drawString(font, font.plainSubstrByWidth(an.getString(), pw - 10), x + 6, py0 + 6, CYAN, false);
            g.pose().pushPose();
            g.pose().translate(x + 6, py0 + 18, 0);
            g.pose().scale(2, 2, 1);
            g.drawString(font, String.valueOf(s.attribute(ai)), 0, 0, YELLOW, true);
            g.pose().popPose();
            g.drawString(font, "/20", x + 30, py0 + 26, DIM, false);
            // Unlike the attribute page, + here sends an AllocatePayload right away with no
            // pending queue.
            button(g, x + pw - 20, py0 + 19, 14, 12, Component.literal("+"),
                    s.attributePoints() > 0 && s.attribute(ai) < ProgressData.ATTRIBUTE_MAX, mx, my,
                    () -> PacketDistributor.sendToServer(new ProgressNetwork.AllocatePayload(ai)));
            g.drawString(font, Component.translatable("screen.sandevistan.growth.attr_short", s.attributePoints()),
                    x + 6, py0 + 40, DIM, false);
            // 次の tier 閾値
            int next = 0;
            // Finds the first tier requirement above the current attribute value, assuming the
            // requirements are listed in order.
            for (int r : PerkTrees.TIER_REQUIREMENT)
                if (s.attribute(ai) < r) {
                    next = r;
                    break;
                }
            // next stays 0 when every requirement is already met, and the line is hidden.
            if (next > 0)
                g.drawString(font, Component.translatable("screen.sandevistan.growth.next_tier", next),
                        x + 6, py0 + 52, DIM, false);
        }
        // Relic trees show relic points and the rest show perk points, right-aligned on the tree
        // button row.
        Component pts = relic ? Component.translatable("screen.sandevistan.growth.relic_points", s.relicPoints())
                : Component.translatable("screen.sandevistan.growth.perk_points", s.perkPoints());
        g.drawString(font, pts, x1 - font.width(pts) - 2, y + 3, relic ? PURPLE : YELLOW, false);

        // スクロール可能なパーク盤 (枠内でクリップ、ドラッグでパン)
        int vx0 = x + pw + 4, vy0 = py0, vx1 = x1, vy1 = py1;
        // The viewport is stored before clampScroll, which sizes the offsets from these fields.
        viewX0 = vx0;
        viewY0 = vy0;
        viewX1 = vx1;
        viewY1 = vy1;
        g.fill(vx0, vy0, vx1, vy1, 0xFF0A0F18);
        frame(g, vx0, vy0, vx1, vy1, 0xFF2A3446, 4);
        // Returns this tree's offset array, created and clamped if needed; the same array is later
        // changed by drag and scroll.
        int[] off = clampScroll();
        // Layout coordinates are added to this origin, so the offset pans every node, link and
        // lock together.
        int ox = vx0 + off[0], oy = vy0 + off[1];
        boolean hover = mx >= vx0 && mx < vx1 && my >= vy0 && my < vy1;
        // Clips board drawing to 1 px inside the frame; it must be disabled before tooltips are
        // drawn.
        g.enableScissor(vx0 + 1, vy0 + 1, vx1 - 1, vy1 - 1);
        // tier の区切り罫線と鍵アイコン
        int tiers = relic ? 2 : 4;
        // Each tier gets a separator 28 px above its row; only non-relic trees get a lock icon and
        // requirement tooltip.
        for (int t = 0; t < tiers; t++) {
            int iy = oy + PerkLayout.rowY(t) - 28;
            g.fill(vx0 + 2, iy, vx1 - 2, iy + 1, 0xFF162032);
            if (!relic) {
                int req = PerkTrees.TIER_REQUIREMENT[t];
                // A tier is open once this tree's attribute reaches its requirement.
                boolean open = s.attribute(ai) >= req;
                int lx = vx1 - 14, ly = oy + PerkLayout.rowY(t) - 6;
                lockIcon(g, lx, ly, open);
                // The lock's hover area is 2 px larger than the 8×11 icon on every side.
                if (hover && mx >= lx - 2 && mx < lx + 10 && my >= ly - 2 && my < ly + 12)
                    tip = lines(List.of(
                            Component.translatable("screen.sandevistan.tier." + t).withStyle(ChatFormatting.YELLOW),
                            Component.translatable("screen.sandevistan.tier_need", Component.translatable(
                                    "screen.sandevistan.attr." + ATTR_KEYS[ai]), req).withStyle(open ? ChatFormatting.AQUA : ChatFormatting.RED)));
            }
        }
        // Nodes for the current tree; byId maps perk ids to nodes so parent links can find their
        // endpoints.
        List<PerkLayout.Node> nodes = PerkLayout.layout(tree);
        Map<String, PerkLayout.Node> byId = new HashMap<>();
        for (PerkLayout.Node n : nodes)
            byId.put(n.perk().id(), n);
        // 接続線を先に描き、その上にノードを重ねる
        for (PerkLayout.Node n : nodes)
            for (String dep : n.perk().parents()) {
                // Parents without a node in this tree draw no line.
                PerkLayout.Node pn = byId.get(dep);
                if (pn != null)
                    link(g, ox, oy, pn, n, s.perkLevel(n.perk().id()) > 0 && s.perkLevel(dep) > 0
                            ? OWNED : LINE_LOCKED);
            }
        // Smooth 0..1 oscillation with a period of about 1.13 s (2π × 180 ms), used for the pulse
        // on buyable nodes.
        double pulse = (Math.sin(System.currentTimeMillis() / 180.0) + 1) / 2;
        PerkLayout.Node hoveredN = null;
        for (PerkLayout.Node n : nodes) {
            node(g, ox, oy, n, s.perkLevel(n.perk().id()), PerkTrees.checkBuy(s, n.perk().id()) == null, pulse);
            // Node hover is ignored while the dialog is open so its tooltip cannot show under the
            // box.
            if (hover && confirmPerk == null && n.contains(mx, my, ox, oy))
                hoveredN = n;
        }
        // Scissor ends before the tooltip and skill bar, which lie outside the board.
        g.disableScissor();
        // ホバー中ノードのツールチップと、クリックで確認ダイアログを開く当たり判定
        if (hoveredN != null) {
            PerkLayout.Node h = hoveredN;
            tip = lines(perkTooltip(h.perk(), s));
            // A 3×3 hit around the cursor, added last so it wins over other hits and a click where
            // the node was hovered opens the dialog.
            hits.add(new Hit(mx - 1, my - 1, mx + 2, my + 2, () -> {
                click();
                confirmPerk = h.perk().id();
            }));
        }
        // 下端のスキルバー
        if (!relic)
            skillBar(g, x, y1 - 11, x1, s, ai);
        // The tooltip is returned so render can drop it when the confirmation dialog is open.
        return tip;
    }

    /** ツリーごとのスクロール位置を初期化・範囲内に制限して返す。 */
    private int[] clampScroll() {
        // Relic trees use a shorter content height and skip the top tier row.
        boolean relic = "relic".equals(tree);
        // A MIN_VALUE sentinel marks an offset that has not been placed yet.
        int[] off = SCROLL.computeIfAbsent(tree, t -> new int[]{Integer.MIN_VALUE, Integer.MIN_VALUE});
        int vw = viewX1 - viewX0, vh = viewY1 - viewY0;
        // The board is treated as 402 px wide, and 234 px tall (120 for relic), whatever the
        // window size.
        int cw = 402;
        // For relic, topOff is the y of the second tier separator minus 4, so the view starts
        // there instead of at the first row.
        int topOff = relic ? PerkLayout.rowY(1) - 28 - 4 : 0; // relic は上段を飛ばす
        int ch = relic ? 120 : 234;
        // On first use the board is centered horizontally and bottom-aligned vertically.
        if (off[0] == Integer.MIN_VALUE) {
            off[0] = (vw - cw) / 2;
            off[1] = vh - ch - topOff;
        }
        // A board narrower than the view is centered and pinned, so dragging has no effect;
        // otherwise x stays in vw - cw .. 4, so a 300 px view allows -102 to 4.
        off[0] = cw <= vw ? (vw - cw) / 2 + 4 : Mth.clamp(off[0], vw - cw, 4);
        // Vertically the same: centered when it fits, otherwise kept between the bottom-aligned
        // position and 2 px below the top, both shifted by topOff.
        off[1] = ch <= vh ? (vh - ch) / 2 - topOff : Mth.clamp(off[1], vh - ch - topOff, 2 - topOff);
        return off;
    }

    /** tier の南京錠 (開放=緑、未開放=赤)。 */
    private static void lockIcon(GuiGraphics g, int x, int y, boolean open) {
        // Open locks are dim green, closed ones red.
        int c = open ? 0xFF3C6A50 : RED;
        g.fill(x + 2, y, x + 6, y + 1, c);
        g.fill(x + 1, y + 1, x + 2, y + 5, c);
        // A closed lock draws the right side of the shackle, an open one leaves it out.
        if (!open)
            g.fill(x + 6, y + 1, x + 7, y + 5, c);
        g.fill(x, y + 5, x + 8, y + 11, c);
        // Dark keyhole punched into the body.
        g.fill(x + 3, y + 7, x + 5, y + 9, 0xFF0A0F18);
    }

    /** 親→子の接続線 (行が近ければL字、離れていればZ字)。 */
    private static void link(GuiGraphics g, int ox, int oy, PerkLayout.Node from, PerkLayout.Node to, int c) {
        // Links run between node centers, moved by the scroll origin.
        int x1 = ox + from.x(), y1 = oy + from.y(), x2 = ox + to.x(), y2 = oy + to.y();
        // When rows differ by under 20 px: vertical from the parent, then horizontal at the
        // child's height.
        if (Math.abs(y1 - y2) < 20) { // ほぼ同じ行 → L字
            g.fill(x1, Math.min(y1, y2), x1 + 1, Math.max(y1, y2) + 1, c);
            g.fill(Math.min(x1, x2), y2, Math.max(x1, x2) + 1, y2 + 1, c);
        } else { // Z字コネクタ (from↓中間で横↓to)
            // Otherwise the line goes down from the parent, across at the midpoint height, then
            // down into the child.
            int mid = (y1 + y2) / 2;
            g.fill(x1, Math.min(y1, mid), x1 + 1, Math.max(y1, mid) + 1, c);
            g.fill(Math.min(x1, x2), mid, Math.max(x1, x2) + 1, mid + 1, c);
            g.fill(x2, Math.min(y2, mid), x2 + 1, Math.max(y2, mid) + 1, c);
        }
    }

    /** 8角ノード。 */
    private void node(GuiGraphics g, int ox, int oy, PerkLayout.Node n, int lvl, boolean available, double pulse) {
        // n.x and n.y are the node center; x and y are its top-left corner.
        int sz = n.size(), x = ox + n.x() - sz / 2, y = oy + n.y() - sz / 2;
        // Larger node kinds get larger cut corners: 7 px for LEGEND, 5 for BIG, 2 otherwise.
        int cut = n.kind() == PerkLayout.Kind.LEGEND ? 7 : n.kind() == PerkLayout.Kind.BIG ? 5 : 2;
        int stroke, base, glyph;
        if (lvl > 0) { // 取得済み
            stroke = YELLOW;
            base = OWNED_DARK;
            // Owned nodes that can still be bought blink brighter when pulse passes 0.5.
            glyph = available && pulse > 0.5 ? 0xFFFFF4B0 : YELLOW; // さらに強化できるなら明滅
        } else if (available) { // 購入可能: 脈動
            // Buyable nodes fade between READY and pink by pulse, with the glyph brightening at 60
            // percent strength.
            stroke = lerp(READY, 0xFFFFC0C8, pulse);
            base = 0xFF3A0C14;
            glyph = lerp(READY, 0xFFFFFFFF, pulse * 0.6);
        } else { // 未開放
            stroke = LOCKED;
            base = LOCKED_DARK;
            glyph = 0xFF8A2A36;
        }
        // The node in the open dialog gets a white outline whatever its state.
        if (n.perk().id().equals(confirmPerk))
            stroke = 0xFFFFFFFF;
        // The outer block draws the outline and the inner block, 1 px smaller on each side with a
        // smaller cut, the fill.
        block(g, x, y, sz, cut, stroke);
        block(g, x + 1, y + 1, sz - 2, Math.max(1, cut - 1), base);
        // Perks with a PerkIcons entry get that icon, drawn 3 px smaller than the node for SMALL
        // nodes and 6 px smaller otherwise.
        if (PerkIcons.has(n.perk().id()))
            PerkIcons.draw(g, n.perk().id(), x + sz / 2, y + sz / 2, n.kind() == PerkLayout.Kind.SMALL ? sz - 3 : sz - 6, glyph);
        else
            glyph(g, n.perk().id(), x + sz / 2, y + sz / 2, sz, glyph); // アイコンが無いパークの代替グリフ
        // SMALL nodes get a 3 px square notch in the top-right corner.
        if (n.kind() == PerkLayout.Kind.SMALL) // 右上ノッチ
            g.fill(x + sz - 3, y, x + sz, y + 3, 0xFF0A0F18);
        if (n.kind() != PerkLayout.Kind.SMALL && n.perk().maxLevel() > 1) { // レベルのドット
            // Dots are 3 px wide on a 4 px pitch and centered under the node; maxLevel 3 gives 11
            // px, with owned levels in yellow.
            int total = n.perk().maxLevel() * 4 - 1, dx0 = ox + n.x() - total / 2;
            for (int i = 0; i < n.perk().maxLevel(); i++)
                g.fill(dx0 + i * 4, y + sz + 2, dx0 + i * 4 + 3, y + sz + 4, i < lvl ? YELLOW : LOCKED);
        }
    }

    /** 8角: 角を cut ピクセルずつ落とした四角形。 */
    private static void block(GuiGraphics g, int x, int y, int sz, int cut, int c) {
        for (int i = 0; i < sz; i++) {
            // Row i is indented by how far it lies inside the top or bottom cut; sz 10 and cut 2
            // give indents 2, 1, 0 ... 0, 1, 2.
            int ind = i < cut ? cut - i : i >= sz - cut ? i - (sz - cut) + 1 : 0;
            g.fill(x + ind, y + i, x + sz - ind, y + i + 1, c);
        }
    }

    /** id のハッシュから決まる 5×5 左右対称ドットアイコン。 */
    private static void glyph(GuiGraphics g, String id, int cx, int cy, int sz, int c) {
        // The low 15 bits of the id's hash choose the pixels, so each id always gives the same
        // pattern.
        int bits = id.hashCode();
        // Pixels double in size for nodes 18 px or larger.
        int scale = sz >= 18 ? 2 : 1;
        int x0 = cx - 5 * scale / 2, y0 = cy - 5 * scale / 2;
        for (int row = 0; row < 5; row++)
            for (int col = 0; col < 3; col++)
                if ((bits >> (row * 3 + col) & 1) != 0) {
                    g.fill(x0 + col * scale, y0 + row * scale, x0 + (col + 1) * scale, y0 + (row + 1) * scale, c);
                    // Each set bit is mirrored to column 4 - col, so the five columns are
                    // left-right symmetric; column 2 mirrors onto itself.
                    g.fill(x0 + (4 - col) * scale, y0 + row * scale, x0 + (5 - col) * scale, y0 + (row + 1) * scale, c);
                }
    }

    private static int lerp(int a, int b, double t) {
        // Each channel is moved t of the way from a to b; t = 0 gives a and t = 1 gives b.
        int r = (int) (((a >> 16) & 255) + (((b >> 16) & 255) - ((a >> 16) & 255)) * t);
        int gc = (int) (((a >> 8) & 255) + (((b >> 8) & 255) - ((a >> 8) & 255)) * t);
        int bl = (int) ((a & 255) + ((b & 255) - (a & 255)) * t);
        // Alpha is always set to opaque, whatever the inputs hold.
        return 0xFF000000 | r << 16 | gc << 8 | bl;
    }

    private List<Component> perkTooltip(PerkTrees.Perk d, ProgressData s) {
        List<Component> l = new ArrayList<>();
        String nm = pname(d);
        // The title adds the English name in brackets when the localized name differs.
        l.add(Component.literal(nm.equals(d.en()) ? nm : nm + "  [" + d.en() + "]")
                .withStyle(st -> st.withColor(0xFFD21F).withBold(true)));
        int lvl = s.perkLevel(d.id());
        l.add(Component.literal("Lv " + lvl + " / " + d.maxLevel()).withStyle(ChatFormatting.GRAY));
        // The description holds one part per level, separated by " / ".
        String[] levels = PerkTrees.desc(d).split(" / ");
        for (int i = 0; i < levels.length; i++) {
            // Multi-level perks highlight the parts for owned levels; single-level perks highlight
            // every part once owned.
            boolean active = d.maxLevel() > 1 ? i < lvl : lvl > 0;
            l.add(Component.literal(levels[i]).withStyle(active ? ChatFormatting.YELLOW : ChatFormatting.WHITE));
        }
        // Perks that PerkEffects does not report as implemented get a grey italic note.
        if (!PerkEffects.implemented(d.id()))
            l.add(Component.translatable("screen.sandevistan.perk.not_implemented")
                    .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
        if ("relic".equals(d.tree()))
            l.add(Component.translatable("screen.sandevistan.perk.relic_cost", PerkTrees.cost(d)).withStyle(ChatFormatting.LIGHT_PURPLE));
        else {
            int need = PerkTrees.requiredAttribute(d);
            // The requirement line is aqua when the tree's attribute meets the needed value, red
            // otherwise.
            boolean ok = s.attribute(PerkTrees.attributeOf(d.tree())) >= need;
            l.add(Component.translatable("screen.sandevistan.perk.requires",
                    Component.translatable("screen.sandevistan.tier." + d.tier()),
                    Component.translatable("screen.sandevistan.attr." + ATTR_KEYS[PerkTrees.attributeOf(d.tree())]),
                    need).withStyle(ok ? ChatFormatting.AQUA : ChatFormatting.RED));
        }
        if (!d.parents().isEmpty()) {
            StringBuilder dep = new StringBuilder();
            // Parent names are joined with " + "; ids with no perk definition are shown as the raw
            // id.
            for (int i = 0; i < d.parents().size(); i++) {
                PerkTrees.Perk pd = PerkTrees.get(d.parents().get(i));
                dep.append(i > 0 ? " + " : "").append(pd == null ? d.parents().get(i) : pname(pd));
            }
            // Cross-tree parents use a separate text key.
            l.add(Component.translatable(d.cross() ? "screen.sandevistan.perk.parents_cross" : "screen.sandevistan.perk.parents",
                    dep.toString()).withStyle(ChatFormatting.GRAY));
        }
        // checkBuy returns null when buying is allowed, otherwise a message; at max level the
        // message is gold instead of red.
        String block = PerkTrees.checkBuy(s, d.id());
        if (block == null)
            l.add(Component.translatable("screen.sandevistan.perk.click").withStyle(ChatFormatting.GREEN));
        else
            l.add(Component.literal(block).withStyle(lvl >= d.maxLevel() ? ChatFormatting.GOLD : ChatFormatting.RED));
        return l;
    }

    private void renderConfirm(GuiGraphics g, int mx, int my) {
        // An id with no perk definition closes the dialog instead of drawing it.
        PerkTrees.Perk d = PerkTrees.get(confirmPerk);
        if (d == null) {
            confirmPerk = null;
            return;
        }
        ProgressData s = ProgressClient.current();
        // Translucent black over the whole screen behind the dialog.
        g.fill(0, 0, width, height, 0xA0000000);
        int boxW = 230, boxH = 88, x = (width - boxW) / 2, y = (height - boxH) / 2;
        g.fill(x, y, x + boxW, y + boxH, PANEL);
        frame(g, x, y, x + boxW, y + boxH, YELLOW, 6);
        Component t = Component.literal(pname(d)).withStyle(ChatFormatting.BOLD);
        g.drawString(font, t, x + (boxW - font.width(t)) / 2, y + 8, YELLOW, false);
        int lvl = s.perkLevel(d.id());
        // The target level is capped at max, so a maxed perk shows e.g. "Lv 3 → 3 / 3".
        String next = "Lv " + lvl + " → " + Math.min(d.maxLevel(), lvl + 1) + " / " + d.maxLevel();
        g.drawString(font, next, x + (boxW - font.width(next)) / 2, y + 22, TEXT, false);
        // When buying is blocked, the reason replaces the cost line and is drawn red.
        String block = PerkTrees.checkBuy(s, d.id());
        Component cost = block == null
                ? Component.translatable(
                        "relic".equals(d.tree()) ? "screen.sandevistan.perk.confirm_relic" : "screen.sandevistan.perk.confirm",
                        PerkTrees.cost(d))
                : Component.literal(block);
        String cs = font.plainSubstrByWidth(cost.getString(), boxW - 10);
        g.drawString(font, cs, x + (boxW - font.width(cs)) / 2, y + 36, block == null ? CYAN : RED, false);
        // Refund is only checked for owned perks; the reason, if any, replaces the refund line.
        String refundBlock = lvl > 0 ? PerkTrees.checkRefund(s, d.id()) : null; // 返却可否
        if (lvl > 0) {
            Component refundInfo = refundBlock == null
                    ? Component.translatable("relic".equals(d.tree()) ? "screen.sandevistan.perk.refund_info_relic"
                            : "screen.sandevistan.perk.refund_info", PerkTrees.cost(d))
                    : Component.literal(refundBlock);
            String rs = font.plainSubstrByWidth(refundInfo.getString(), boxW - 10);
            g.drawString(font, rs, x + (boxW - font.width(rs)) / 2, y + 50, refundBlock == null ? DIM : RED, false);
        }
        // ダイアログ表示中は背後の当たり判定を無効にする
        hits.clear();
        // Take is enabled only when checkBuy allows it; it sends BuyPerkPayload, closes the dialog
        // and plays a level-up sound.
        button(g, x + 12, y + boxH - 20, 64, 14, Component.translatable("screen.sandevistan.perk.take"), block == null,
                mx, my, () -> {
                    PacketDistributor.sendToServer(new ProgressNetwork.BuyPerkPayload(d.id()));
                    confirmPerk = null;
                    Minecraft.getInstance().getSoundManager()
                            .play(SimpleSoundInstance.forUI(SoundEvents.PLAYER_LEVELUP, 1.6F, 0.4F));
                });
        // Refund needs at least one level and no blocking reason; it sends RefundPerkPayload and
        // closes the dialog.
        button(g, x + 83, y + boxH - 20, 64, 14, Component.translatable("screen.sandevistan.perk.refund"),
                lvl > 0 && refundBlock == null, mx, my, () -> {
                    PacketDistributor.sendToServer(new ProgressNetwork.RefundPerkPayload(d.id()));
                    confirmPerk = null;
                    Minecraft.getInstance().getSoundManager()
                            .play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(), 0.8F, 0.4F));
                });
        // Cancel only closes the dialog.
        button(g, x + 154, y + boxH - 20, 64, 14, Component.translatable("screen.sandevistan.growth.cancel"), true, mx, my,
                () -> confirmPerk = null);
    }

    // ════════════════════ SKILLS ════════════════════

    /** ツリー最下端の細いスキルバー (名称 + ランク + 進捗)。 */
    private void skillBar(GuiGraphics g, int x, int y, int x1, ProgressData s, int ai) {
        // Skill index equals the attribute index, so each attribute tree shows its matching skill.
        int lvl = s.skillRank(ai), xp = s.skillXpOf(ai);
        String lbl = Loc.t("skill.sandevistan." + SkillDefs.IDS[ai], ja() ? SkillDefs.JA[ai]
                : SkillDefs.EN[ai]) + "  Rank " + lvl + " / 60";
        g.drawString(font, lbl, x + 2, y + 1, CYAN, false);
        // The bar fills whatever width remains to the right of the label.
        int barX = x + font.width(lbl) + 10, barW = x1 - barX - 2;
        g.fill(barX, y + 3, barX + barW, y + 7, 0xFF22293A);
        // Progress is XP into the current rank over the XP needed for the next; at MAX_RANK the
        // bar is full and yellow.
        float f = lvl >= SkillDefs.MAX_RANK ? 1f : (float) SkillDefs.xpIntoRank(xp) / SkillDefs.xpForNextRank(lvl);
        g.fill(barX, y + 3, barX + (int) (barW * Mth.clamp(f, 0, 1)), y + 7, lvl >= SkillDefs.MAX_RANK ? YELLOW : CYAN);
    }

    private void renderSkills(GuiGraphics g, int x, int y, int x1, int y1, int mx, int my) {
        ProgressData s = ProgressClient.current();
        g.fill(x, y, x1, y1, PANEL2);
        // 左: 技能リスト + 選択ハイライト
        int listW = (x1 - x) / 2 - 4;
        // Row height is the height left after 30 px, divided among SKILL_COUNT rows and clamped to
        // 24..30.
        int rowH = Math.max(24, Math.min(30, (y1 - y - 30) / ProgressData.SKILL_COUNT));
        for (int i = 0; i < SkillDefs.IDS.length; i++) {
            int ry = y + 4 + i * rowH;
            boolean sel = i == skillSel;
            g.fill(x + 4, ry, x + listW, ry + rowH - 3,
                    sel ? 0xFF1E2A10 : mx >= x + 4 && mx < x + listW && my >= ry && my < ry + rowH - 3
                            ? 0xFF1A2232 : 0xFF121A26);
            frame(g, x + 4, ry, x + listW, ry + rowH - 3, sel ? YELLOW : 0xFF2A3446, 3);
            int lvl = s.skillRank(i);
            String name = Loc.t("skill.sandevistan." + SkillDefs.IDS[i], ja() ? SkillDefs.JA[i] : SkillDefs.EN[i]);
            g.drawString(font, name, x + 10, ry + 4, sel ? YELLOW : TEXT, false);
            String sub = "Rank " + lvl + " / 60";
            g.drawString(font, sub, x + listW - 6 - font.width(sub), ry + 4, CYAN, false);
            // 次ランクまでのミニバー (最大ランクでは全域黄)
            int bx = x + 10, bw = listW - 20, xp = s.skillXpOf(i);
            // Same fraction as skillBar, clamped to 0..1 before scaling to the mini bar width.
            float f = lvl >= SkillDefs.MAX_RANK ? 1f : (float) SkillDefs.xpIntoRank(xp) / SkillDefs.xpForNextRank(lvl);
            g.fill(bx, ry + 15, bx + bw, ry + 19, 0xFF22293A);
            g.fill(bx, ry + 15, bx + (int) (bw * Mth.clamp(f, 0, 1)), ry + 19, lvl >= SkillDefs.MAX_RANK ? YELLOW : CYAN);
            final int fi = i;
            // Clicking another skill selects it and plays the click sound; clicking the selected
            // one does nothing.
            hits.add(new Hit(x + 4, ry, x + listW, ry + rowH - 3, () -> {
                if (skillSel != fi) {
                    skillSel = fi;
                    click();
                }
            }));
        }
        // 左下: 選択スキルの入手経路
        int sy = y + 6 + ProgressData.SKILL_COUNT * rowH;
        // Sources text for the selected skill, wrapped to the list width and cut off at the page
        // bottom.
        for (FormattedCharSequence src : font.split(Component.literal(Loc.t(
                "skill.sandevistan." + SkillDefs.IDS[skillSel] + ".sources", SkillDefs.SOURCES_JA[skillSel])), listW - 4)) {
            if (sy + 9 > y1)
                break;
            g.drawString(font, src, x + 6, sy, DIM, false);
            sy += 10;
        }
        // 右半分: 選択スキルの 12段報酬ラダー (達成済みは黄)
        int rx = x + listW + 10, rlvl = s.skillRank(skillSel);
        g.drawString(font, Component.translatable("screen.sandevistan.skill.rewards"), rx, y + 4, YELLOW, false);
        // Twelve reward rows, each 9 to 12 px tall depending on available height.
        int rh = Math.max(9, Math.min(12, (y1 - y - 18) / 12));
        for (int i = 0; i < 12; i++) {
            // Rungs sit every 5 ranks, so row i needs rank (i + 1) × 5: 5, 10 ... 60.
            int need = (i + 1) * 5;
            boolean got = rlvl >= need;
            String line = "R" + need + "  " + Loc.t(
                    "skill.sandevistan." + SkillDefs.IDS[skillSel] + ".reward." + i, SkillDefs.REWARDS_JA[skillSel][i]);
            // Each reward line is cut to the right pane's width.
            line = font.plainSubstrByWidth(line, x1 - rx - 4);
            g.drawString(font, line, rx, y + 16 + i * rh, got ? YELLOW : 0xFF6A7488, false);
        }
    }

    // ════════════════════ 入力 ════════════════════

    @SuppressWarnings("null")
    @Override
    public boolean mouseClicked(double mx, double my, int btn) {
        if (btn == 0) {
            // Searched newest first so controls drawn later, such as the dialog buttons or the
            // hover hit, win over earlier ones.
            for (int i = hits.size() - 1; i >= 0; i--) {
                Hit h = hits.get(i);
                if (h.in(mx, my)) {
                    h.action().run();
                    return true;
                }
            }
            // With the dialog open, left clicks that miss its buttons are consumed so nothing
            // behind reacts.
            if (confirmPerk != null)
                return true;
        }
        return super.mouseClicked(mx, my, btn);
    }

    @SuppressWarnings("null")
    @Override
    public boolean mouseDragged(double mx, double my, int btn, double dx, double dy) {
        // Board panning needs the perk page, no open dialog, the left button, and a press inside
        // the board viewport.
        if (tab == TAB_GROWTH && page == PAGE_PERK && confirmPerk == null && btn == 0
                && mx >= viewX0 && mx < viewX1 && my >= viewY0 && my < viewY1) {
            int[] off = SCROLL.get(tree); // 実体は clampScroll が作っている
            if (off != null) {
                // Offsets change by the drag delta; clampScroll pulls them back into range next
                // frame.
                off[0] += (int) Math.round(dx);
                off[1] += (int) Math.round(dy);
            }
            return true;
        }
        return super.mouseDragged(mx, my, btn, dx, dy);
    }

    @SuppressWarnings("null")
    @Override
    public boolean mouseScrolled(double mx, double my, double h, double v) {
        // On the perk page the wheel always pans the board and is consumed, even outside the
        // viewport.
        if (tab == TAB_GROWTH && page == PAGE_PERK && confirmPerk == null) {
            int[] off = SCROLL.get(tree);
            if (off != null) {
                // Each wheel notch moves 16 px; vertical and horizontal scroll go to the y and x
                // offsets.
                off[1] += (int) Math.round(v * 16);
                off[0] += (int) Math.round(h * 16);
            }
            return true;
        }
        return super.mouseScrolled(mx, my, h, v);
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        if (confirmPerk != null && key == 256) { // ESC = 確認を閉じる
            confirmPerk = null;
            return true;
        }
        // Left/right tree switching works only on the perk page with no dialog open.
        if (tab == TAB_GROWTH && page == PAGE_PERK && confirmPerk == null) {
            // 65 and 263 are the GLFW key codes for A and the left arrow.
            if (key == 65 || key == 263) { // A / 左
                shiftTree(-1);
                return true;
            }
            // 68 and 262 are the GLFW key codes for D and the right arrow.
            if (key == 68 || key == 262) { // D / 右
                shiftTree(1);
                return true;
            }
        }
        // Other keys, including ESC with no dialog open, go to Screen's default handling, where
        // ESC closes the screen.
        return super.keyPressed(key, scan, mods);
    }

    /**
     * Clickable rectangle with its action; edges are half-open, so x1 and y1 themselves are
     * outside.
     */
    private record Hit(int x0, int y0, int x1, int y1, Runnable action) {
        boolean in(double mx, double my) {
            return mx >= x0 && mx < x1 && my >= y0 && my < y1;
        }
    }
}
