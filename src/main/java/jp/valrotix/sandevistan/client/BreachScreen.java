/*
 * Client screen for the breach mini-game. It shows the 5×5 grid and target sequence from a
 * BreachStart and lets the player pick cells with left-clicks. It sends the picks once they match
 * the target or fill the buffer, or sends a cancel if the screen is closed first. The sent flag
 * lets each screen send at most one of submit or cancel, and BreachGame decides which cells may be
 * picked and whether the picks match. The countdown comes from wall-clock time measured against a
 * fixed deadline rather than from counted ticks.
 */
package jp.valrotix.sandevistan.client;

import java.util.ArrayList;
import java.util.List;

import jp.valrotix.nf.neoforge.network.PacketDistributor;
import jp.valrotix.sandevistan.hack.BreachGame;
import jp.valrotix.sandevistan.hack.HackNetwork;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The daemon-breach mini-game. */
public final class BreachScreen extends Screen {
    /**
     * A cell is 26 px with 3 px gaps, so the grid is 5 * 26 + 4 * 3 = 142 px square.
     */
    private static final int CELL = 26, GAP = 3, GRID = 5 * CELL + 4 * GAP;
    private static final int TEAL = 0xFF3AE0D8, DIM = 0xFF2F5557;
    private static BreachScreen current;

    /**
     * grid holds the 25 cell labels in row-major order; target holds the sequence to match.
     */
    private final List<String> grid, target;
    private final int buffer;
    /**
     * Picked cell indices in click order; its size never exceeds buffer because clicks are refused
     * once it is full.
     */
    private final List<Integer> picks = new ArrayList<>();
    private int timeLeft;
    private final long endMs;
    private boolean sent;
    private int x0, y0;

    private BreachScreen(HackNetwork.BreachStart start) {
        super(Component.translatable("screen.sandevistan.breach.title"));
        this.grid = List.copyOf(start.grid());
        this.target = List.copyOf(start.target());
        this.buffer = start.buffer();
        this.timeLeft = start.timeTicks();
        // Deadline at 50 ms per tick: 100 ticks end 5 seconds after opening.
        this.endMs = System.currentTimeMillis() + start.timeTicks() * 50L;
    }

    public static void open(HackNetwork.BreachStart start) {
        current = new BreachScreen(start);
        Minecraft.getInstance().setScreen(current);
    }

    /** Closes the breach screen and shows the outcome message. */
    public static void close(boolean success) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.screen instanceof BreachScreen breach) {
            // Setting sent first means an onClose that runs afterwards sends no cancel packet.
            breach.sent = true;
            minecraft.setScreen(null);
        }
        current = null;
        if (minecraft.player != null) {
            minecraft.player.displayClientMessage(Component.translatable(success
                    ? "message.sandevistan.hack.done" : "message.sandevistan.hack.interrupted"), true);
        }
    }

    @Override
    protected void init() {
        // Puts the grid left of centre, with its top at height/2 - 71 (half of the 142 px grid),
        // so it is centred vertically; the info column at x0 + GRID + 20 then begins at the
        // horizontal centre.
        this.x0 = this.width / 2 - GRID - 20;
        this.y0 = this.height / 2 - 71;
    }

    /** Hacking does not pause the single-player game. */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void tick() {
        updateTime();
    }

    private void updateTime() {
        // Integer division rounds toward zero, and the value floors at 0 once the deadline has
        // passed.
        this.timeLeft = (int) Math.max(0, (this.endMs - System.currentTimeMillis()) / 50L);
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, this.width, this.height, 0xC0040A0E);
    }

    private int cellAt(double mouseX, double mouseY) {
        // Index maps to column index % 5 and row index / 5; returns -1 when the point falls in a
        // gap or outside the grid.
        for (int index = 0; index < 25; index++) {
            int cx = x0 + (index % 5) * (CELL + GAP), cy = y0 + (index / 5) * (CELL + GAP);
            if (mouseX >= cx && mouseX < cx + CELL && mouseY >= cy && mouseY < cy + CELL) {
                return index;
            }
        }
        return -1;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Clicks other than left, and any click after sending, go to the default handling.
        if (button != 0 || sent) {
            return super.mouseClicked(mouseX, mouseY, button);
        }
        int cell = cellAt(mouseX, mouseY);
        // Refused clicks are still reported as handled.
        if (cell < 0 || picks.size() >= buffer || !BreachGame.canPick(picks, cell)) {
            return true;
        }
        picks.add(cell);
        // Sends as soon as the picks match or the buffer is full, so a full buffer without a match
        // is sent as well.
        if (BreachGame.matches(picks, grid, target, buffer) || picks.size() >= buffer) {
            submit();
        }
        return true;
    }

    private void submit() {
        sent = true;
        PacketDistributor.sendToServer(new HackNetwork.BreachSubmit(List.copyOf(picks)));
    }

    @Override
    public void onClose() {
        if (!sent) {
            sent = true;
            PacketDistributor.sendToServer(new HackNetwork.BreachCancel());
        }
        super.onClose();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        Font font = Minecraft.getInstance().font;
        graphics.drawString(font, Component.translatable("screen.sandevistan.breach.title"), x0, y0 - 16, TEAL, false);

        int hover = cellAt(mouseX, mouseY);
        for (int index = 0; index < 25; index++) {
            int cx = x0 + (index % 5) * (CELL + GAP), cy = y0 + (index / 5) * (CELL + GAP);
            int selected = picks.indexOf(index);
            // A cell shows as reachable only while nothing has been sent, the buffer has room and
            // BreachGame allows it as the next pick.
            boolean reachable = !sent && picks.size() < buffer && BreachGame.canPick(picks, index);
            graphics.fill(cx, cy, cx + CELL, cy + CELL,
                    selected >= 0 ? 0xFF1F5C5A : (reachable && index == hover ? 0xFF24605E : 0xFF0C2426));
            int border = reachable ? TEAL : DIM;
            graphics.fill(cx, cy, cx + CELL, cy + 1, border);
            graphics.fill(cx, cy + CELL - 1, cx + CELL, cy + CELL, border);
            graphics.fill(cx, cy, cx + 1, cy + CELL, border);
            graphics.fill(cx + CELL - 1, cy, cx + CELL, cy + CELL, border);
            int text = selected >= 0 ? 0xFFFFFFFF : (reachable ? TEAL : 0xFF5E8E8C);
            graphics.drawCenteredString(font, grid.get(index), cx + CELL / 2, cy + CELL / 2 - 4, text);
        }

        int columnX = x0 + GRID + 20, columnY = y0;
        graphics.drawString(font, Component.translatable("screen.sandevistan.breach.target"), columnX, columnY, TEAL, false);
        for (int step = 0; step < target.size(); step++) {
            // Target codes sit on one line, 30 px apart.
            graphics.drawString(font, target.get(step), columnX + step * 30, columnY + 14, 0xFFFFFFFF, false);
        }
        graphics.drawString(font, Component.translatable("screen.sandevistan.breach.buffer", picks.size(), buffer), columnX, columnY + 40, TEAL, false);
        for (int slot = 0; slot < buffer; slot++) {
            int bx = columnX + slot * 22, by = columnY + 54;
            graphics.fill(bx, by, bx + 20, by + 14, slot < picks.size() ? 0xFF1F5C5A : 0xFF0C2426);
            graphics.fill(bx, by + 13, bx + 20, by + 14, TEAL);
            if (slot < picks.size()) {
                graphics.drawCenteredString(font, grid.get(picks.get(slot)), bx + 10, by + 3, 0xFFFFFFFF);
            }
        }
        // Refreshing here keeps the countdown moving between ticks; for example, 30 ticks left
        // shows as "1.5".
        updateTime();
        float seconds = this.timeLeft / 20.0F;
        graphics.drawString(font, Component.translatable("screen.sandevistan.breach.time", String.format("%.1f", seconds)), columnX, columnY + 84, 0xFFFFD21A, false);
        graphics.drawString(font, Component.translatable("screen.sandevistan.breach.hint"), x0, y0 + GRID + 12, 0xFFBDE9FF, false);
    }
}
