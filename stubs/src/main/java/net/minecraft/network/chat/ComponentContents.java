package net.minecraft.network.chat;

/** Stand-in for Minecraft's {@code ComponentContents}: the own text of one component node. */
public interface ComponentContents {
    /** The plain text this node shows (no language files ship, so keys show as themselves). */
    String text();
}
