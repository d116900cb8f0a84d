package net.minecraft.world.level.block.entity;

import java.util.Arrays;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.DyeColor;

/** Stand-in for Minecraft's {@code SignText}: four lines, a colour and glow; each setter returns a changed copy. */
public class SignText {
    private final Component[] messages;
    private final DyeColor color;
    private final boolean glowing;

    public SignText() { this(new Component[]{Component.empty(), Component.empty(), Component.empty(), Component.empty()}, DyeColor.BLACK, false); }
    private SignText(Component[] messages, DyeColor color, boolean glowing) { this.messages = messages; this.color = color; this.glowing = glowing; }

    public SignText setMessage(int line, Component text) {
        Component[] m = Arrays.copyOf(messages, 4);
        m[line] = text;
        return new SignText(m, color, glowing);
    }
    public SignText setColor(DyeColor c) { return new SignText(messages, c, glowing); }
    public SignText setHasGlowingText(boolean g) { return new SignText(messages, color, g); }
    /**
     * The filtered flag is ignored; Minecraft keeps separate filtered lines.
     */
    public Component getMessage(int line, boolean filtered) { return messages[line]; }
    public DyeColor getColor() { return color; }
}
