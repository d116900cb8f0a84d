package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;

/** Stand-in for Minecraft's {@code KeybindContents}: a key mapping's name, shown as the name itself. */
public record KeybindContents(String getName) implements ComponentContents {
    @Override
    public String text() { return getName; }
}
