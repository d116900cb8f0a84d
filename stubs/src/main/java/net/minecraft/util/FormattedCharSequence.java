package net.minecraft.util;

import net.minecraft.network.chat.Style;

/** Stand-in for Minecraft's {@code FormattedCharSequence}: a line of display text. */
public interface FormattedCharSequence {
    FormattedCharSequence EMPTY = new Plain("");

    static FormattedCharSequence forward(String text, Style style) { return new Plain(text); }

    /** Plain text made by {@link #forward} (the stand-in's own kind). */
    record Plain(String text) implements FormattedCharSequence {
    }
}
