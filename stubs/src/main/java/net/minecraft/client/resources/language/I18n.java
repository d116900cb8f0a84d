package net.minecraft.client.resources.language;

import net.minecraft.network.chat.Component;

/** Stand-in for Minecraft's {@code I18n}: no language files are loaded, so keys read as themselves. */
public class I18n {
    public static String get(String key, Object... args) {
        return Component.translatable(key, args).getString();
    }

    public static boolean exists(String key) {
        return false;
    }
}
