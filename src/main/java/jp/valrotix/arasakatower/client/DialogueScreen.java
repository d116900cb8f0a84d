/*
 * Shows six translated dialogue lines, one at a time with a typewriter reveal, for the entity
 * whose id it was opened with. tick grows the revealed character count. render draws the letterbox
 * bars, the speaker name, the revealed prefix wrapped to the screen width, and a blinking prompt.
 * advance runs on a click or on Space/Enter: it first completes the current line, then moves to
 * the next. After the sixth line it sends the entity id to the server once and closes.
 */
package jp.valrotix.arasakatower.client;

import java.util.List;

import jp.valrotix.arasakatower.net.DialogueFinishedPayload;
import jp.valrotix.nf.neoforge.network.PacketDistributor;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;

import org.lwjgl.glfw.GLFW;

/**
 * ヨリノブとの6行会話画面（テキスト送り・タイプ演出）。
 * 操作: クリック / ENT / SPACE で送る（表示途中なら全文表示）。
 * 全行を読み終えるとサーバーへ通知して閉じる。
 */
public class DialogueScreen extends Screen {
    public static final int LINES = 6;

    private final int entityId;
    /**
     * Zero-based index of the current line; text() reads key line+1, so the keys run from line1 to
     * line6.
     */
    private int line = 0;
    /**
     * Characters revealed so far, kept as a float so the fractional 1.6 per tick accumulates.
     */
    private float shown = 0f;
    /**
     * Set when the finish packet is sent, so any later click or key press before the screen closes
     * cannot send it a second time.
     */
    private boolean finished = false;

    public DialogueScreen(int entityId) {
        super(Component.translatable("screen.arasakatower.dialogue"));
        this.entityId = entityId;
    }

    private String text() {
        return I18n.get("dialogue.arasakatower.line" + (line + 1));
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while the dialogue is open.
        return false;
    }

    @Override
    public void tick() {
        // Example: a 32-character line is fully revealed after 20 ticks.
        shown += 1.6f; // 1tickあたりの表示文字数
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // 上下のレターボックスバー
        g.fill(0, 0, this.width, 28, 0xE0000000);
        g.fill(0, this.height - 96, this.width, this.height, 0xD8000000);
        // 境界線
        g.fill(0, this.height - 97, this.width, this.height - 96, 0xFFB01818); // 赤の細線
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        renderBackground(g, mouseX, mouseY, partialTick);

        int left = 40;
        int y = this.height - 86;
        // 話者名
        g.drawString(this.font, Component.translatable("entity.arasakatower.yorinobu"), left, y, 0xFFE03030, false);

        // 本文（タイプ演出）
        String full = text();
        // Adds the partial tick at the same 1.6 rate, so the reveal moves smoothly between ticks.
        // The result is capped at the text length so substring stays in range.
        int visible = Math.min(full.length(), (int) (shown + partialTick * 1.6f));
        String part = full.substring(0, Math.max(0, visible));
        List<FormattedCharSequence> lines = this.font.split(Component.literal(part), this.width - left * 2);
        int ly = y + 16;
        for (FormattedCharSequence chunk : lines) {
            g.drawString(this.font, chunk, left, ly, 0xFFF0F0F0, false);
            ly += 12;
        }

        // 送り表示
        if (visible >= full.length() && ((System.currentTimeMillis() / 400) % 2 == 0)) {
            MutableComponent hint = Component.translatable(line + 1 >= LINES ? "screen.arasakatower.end" : "screen.arasakatower.next");
            g.drawString(this.font, hint, this.width - left - this.font.width(hint), this.height - 18, 0xFFAAAAAA, false);
        }

        // 行番号
        g.drawString(this.font, (line + 1) + " / " + LINES, this.width - left - 30, 10, 0xFF888888, false);
    }

    private void advance() {
        if (finished) return;
        String full = text();
        // A press during the reveal only completes the current line; the next press moves on to
        // the following one.
        if (shown < full.length()) {
            shown = full.length(); // 全文表示
            return;
        }
        line++;
        shown = 0f;
        if (line >= LINES) {
            finished = true;
            PacketDistributor.sendToServer(new DialogueFinishedPayload(entityId));
            this.onClose();
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        advance();
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == GLFW.GLFW_KEY_SPACE || keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            advance();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }
}
