/*
 * Each text call only records the string and returns x plus six pixels a character. Gradients,
 * lines, outlines, blits, items and scissors, which Minecraft's GuiGraphics renders, have no
 * effect here.
 */
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/**
 * Stand-in for Minecraft's {@code GuiGraphics}: nothing is drawn, but every piece of text drawn
 * (strings and tooltips) and every fill over the whole GUI is appended to {@link #drawnText},
 * which the host's {@code hud} and {@code screen} verbs print.
 */
public class GuiGraphics {
    /** Stand-in plumbing: the text drawn since the host last cleared it, in drawing order. */
    public static final List<String> drawnText = new ArrayList<>();
    private final PoseStack pose = new PoseStack();

    public PoseStack pose() {
        return pose;
    }

    public int guiWidth() {
        return Minecraft.GUI_WIDTH;
    }

    public int guiHeight() {
        return Minecraft.GUI_HEIGHT;
    }

    private static int text(String s, int x) {
        drawnText.add(s);
        return x + s.length() * 6;
    }

    public int drawString(Font font, String text, int x, int y, int color) {
        return text(text, x);
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        return text(text, x);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return text(text.getString(), x);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
        return text(text.getString(), x);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color) {
        return text(Font.textOf(text), x);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        return text(Font.textOf(text), x);
    }

    /**
     * x is not shifted by half the text width here, unlike Minecraft, which centres the text on x.
     */
    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        text(text, x);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        text(text.getString(), x);
    }

    public void drawCenteredString(Font font, FormattedCharSequence text, int x, int y, int color) {
        text(Font.textOf(text), x);
    }

    public void renderTooltip(Font font, ItemStack stack, int x, int y) {
        text(stack.getHoverName().getString(), x);
    }

    public void renderTooltip(Font font, List<FormattedCharSequence> lines, int x, int y) {
        for (FormattedCharSequence line : lines) text(Font.textOf(line), x);
    }

    public void renderTooltip(Font font, List<Component> lines, Optional<?> image, int x, int y) {
        renderComponentTooltip(font, lines, x, y);
    }

    public void renderComponentTooltip(Font font, List<Component> lines, int x, int y) {
        for (Component line : lines) text(line.getString(), x);
    }

    /** Nothing is drawn; a fill over the whole GUI (a fade or a tint) is noted in {@link #drawnText}. */
    public void fill(int x1, int y1, int x2, int y2, int color) {
        if (x1 <= 0 && y1 <= 0 && x2 >= guiWidth() && y2 >= guiHeight()) {
            drawnText.add(String.format("[screen fill #%08X]", color));
        }
    }

    public void fillGradient(int x1, int y1, int x2, int y2, int colorFrom, int colorTo) {
    }

    public void hLine(int x1, int x2, int y, int color) {
    }

    public void renderOutline(int x, int y, int width, int height, int color) {
    }

    /**
     * Ignored here, while Minecraft's setColor tints the drawing that follows.
     */
    public void setColor(float r, float g, float b, float a) {
    }

    public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height,
            int textureWidth, int textureHeight) {
    }

    public void blit(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
            int uWidth, int vHeight, int textureWidth, int textureHeight) {
    }

    public void renderItem(ItemStack stack, int x, int y) {
    }

    public void renderItemDecorations(Font font, ItemStack stack, int x, int y) {
    }

    public void enableScissor(int x1, int y1, int x2, int y2) {
    }

    public void disableScissor() {
    }

    public void flush() {
    }

    public MultiBufferSource.BufferSource bufferSource() {
        return Minecraft.getInstance().renderBuffers().bufferSource();
    }
}
