package net.minecraft.client.resources.language;

/** Stand-in for Minecraft's {@code LanguageManager}: English is always selected. */
public class LanguageManager {
    public String getSelected() {
        return "en_us";
    }
}
