package net.minecraft.client;

import jp.valrotix.nf.shim.BridgeClient;

/**
 * Stand-in for Minecraft's {@code MouseHandler}: the mouse movement held since the last frame
 * turns the player, scaled by the sensitivity option (plainly; no smoothing).
 */
public class MouseHandler {
    /** Stand-in plumbing: mouse movement since the last frame. */
    public double accumulatedDX, accumulatedDY;

    public void turnPlayer() {
        Minecraft mc = Minecraft.getInstance();
        // The project's MouseTurnMixin passes the sensitivity option read here through
        // BridgeClient.turnSensitivity; the stand-in cannot weave it, so it calls the same hook.
        double sensitivity = BridgeClient.turnSensitivity(mc.options.sensitivity().get());
        double dx = accumulatedDX * sensitivity, dy = accumulatedDY * sensitivity;
        accumulatedDX = accumulatedDY = 0;
        if (mc.player != null && (dx != 0 || dy != 0)) mc.player.turn(dx, dy);
    }
}
