/*
 * Carries a cancellation flag that starts false and that listeners may set or clear.
 */
package jp.valrotix.nf.bus.api;

/** Base class for shim-bus events. */
public abstract class Event {

    private boolean shimCanceled;

    public boolean isCanceled() {
        return shimCanceled;
    }

    public void setCanceled(boolean canceled) {
        this.shimCanceled = canceled;
    }
}
