package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Stand-in for Minecraft's {@code Font}: a fixed-pitch font, 6 pixels a character, 9 a line. */
public class Font {
    public final int lineHeight = 9;

    public int width(String text) {
        return text == null ? 0 : text.length() * 6;
    }

    public int width(Component text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        return width(textOf(text));
    }

    /** The longest start of the text that fits in the width. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        return text.substring(0, Math.min(text.length(), Math.max(0, maxWidth / 6)));
    }

    /** Breaks the text into lines of at most the width, at spaces where it can and at newlines. */
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        int max = Math.max(1, maxWidth / 6);
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String para : text.getString().split("\n", -1)) {
            String rest = para;
            while (rest.length() > max) {
                int cut = rest.lastIndexOf(' ', max);
                if (cut <= 0) cut = max;
                lines.add(new FormattedCharSequence.Plain(rest.substring(0, cut)));
                rest = rest.substring(cut).stripLeading();
            }
            lines.add(new FormattedCharSequence.Plain(rest));
        }
        return lines;
    }

    /** The plain text of a sequence. */
    public static String textOf(FormattedCharSequence seq) {
        return seq instanceof FormattedCharSequence.Plain p ? p.text() : "";
    }
}
