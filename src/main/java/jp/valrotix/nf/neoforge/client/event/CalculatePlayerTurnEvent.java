/*
 * A mutable event about one player turn. It carries the sensitivity the turn will use, which
 * listeners may read and replace, and the cinematic-camera flag, which is fixed when the event is
 * built.
 */
package jp.valrotix.nf.neoforge.client.event;

import jp.valrotix.nf.bus.api.Event;

/** Posted each frame the mouse turns the player; a listener may change the sensitivity. */
public class CalculatePlayerTurnEvent extends Event {
    /**
     * Not final, because listeners overwrite it through setMouseSensitivity.
     */
    private double mouseSensitivity;
    private final boolean cinematicCameraEnabled;

    public CalculatePlayerTurnEvent(double mouseSensitivity, boolean cinematicCameraEnabled) {
        this.mouseSensitivity = mouseSensitivity;
        this.cinematicCameraEnabled = cinematicCameraEnabled;
    }

    public double getMouseSensitivity() { return mouseSensitivity; }
    public void setMouseSensitivity(double mouseSensitivity) { this.mouseSensitivity = mouseSensitivity; }
    public boolean getCinematicCameraEnabled() { return cinematicCameraEnabled; }
}
