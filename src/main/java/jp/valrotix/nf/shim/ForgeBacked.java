/*
 * Base for shim events that wrap a Forge event. Cancellation is routed to the wrapped event when
 * one exists and is cancelable, so cancelling either side is seen by the other. Otherwise,
 * including when the wrapped event is null, the shim Event's own flag is used.
 */
package jp.valrotix.nf.shim;

import jp.valrotix.nf.bus.api.Event;

public abstract class ForgeBacked extends Event {
    protected final net.minecraftforge.eventbus.api.Event fe;

    protected ForgeBacked(net.minecraftforge.eventbus.api.Event fe) {
        this.fe = fe;
    }

    public net.minecraftforge.eventbus.api.Event forgeEvent() {
        return fe;
    }

    @Override
    public boolean isCanceled() {
        if (fe != null && fe.isCancelable()) {
            return fe.isCanceled();
        }
        return super.isCanceled();
    }

    @Override
    public void setCanceled(boolean v) {
        if (fe != null && fe.isCancelable()) {
            fe.setCanceled(v);
        } else {
            super.setCanceled(v);
        }
    }
}
