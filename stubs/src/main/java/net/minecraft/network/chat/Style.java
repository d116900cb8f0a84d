package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/** Stand-in for Minecraft's {@code Style}: a component's colour and format flags (null = inherited). */
public record Style(TextColor getColor, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough,
                    Boolean obfuscated) {
    /**
     * Holds only the colour and five format flags; Minecraft's Style also carries click and hover
     * events, insertion and font.
     */
    public static final Style EMPTY = new Style(null, null, null, null, null, null);

    public Style withColor(TextColor color) { return new Style(color, bold, italic, underlined, strikethrough, obfuscated); }
    public Style withColor(ChatFormatting format) { return withColor(TextColor.fromLegacyFormat(format)); }
    public Style withColor(int rgb) { return withColor(TextColor.fromRgb(rgb)); }
    public Style withBold(Boolean value) { return new Style(getColor, value, italic, underlined, strikethrough, obfuscated); }
    public Style withItalic(Boolean value) { return new Style(getColor, bold, value, underlined, strikethrough, obfuscated); }

    /** This style with one colour or format code applied; RESET clears it. */
    public Style applyFormat(ChatFormatting f) {
        return switch (f) {
            case BOLD -> withBold(true);
            case ITALIC -> withItalic(true);
            case UNDERLINE -> new Style(getColor, bold, italic, true, strikethrough, obfuscated);
            case STRIKETHROUGH -> new Style(getColor, bold, italic, underlined, true, obfuscated);
            case OBFUSCATED -> new Style(getColor, bold, italic, underlined, strikethrough, true);
            case RESET -> EMPTY;
            default -> withColor(f);
        };
    }

    public Style applyFormats(ChatFormatting... formats) {
        Style s = this;
        for (ChatFormatting f : formats) s = s.applyFormat(f);
        return s;
    }
}
