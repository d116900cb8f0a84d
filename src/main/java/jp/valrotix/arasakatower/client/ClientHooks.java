package jp.valrotix.arasakatower.client;

import net.minecraft.client.Minecraft;

/**
 * Direct client-class references. Keep every reference to these classes inside
 * this holder, not in common code paths, so dedicated servers never touch them.
 */
public final class ClientHooks {
    private ClientHooks() {
    }

    /**
     * The entity id goes to the screen and is sent back to the server when the dialogue ends.
     */
    public static void openDialogue(int yorinobuId) {
        Minecraft.getInstance().setScreen(new DialogueScreen(yorinobuId));
    }

    /**
     * All three durations are client ticks.
     */
    public static void fade(int out, int hold, int in) {
        FadeOverlay.start(out, hold, in);
    }
}
