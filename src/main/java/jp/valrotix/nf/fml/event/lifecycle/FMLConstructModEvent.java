package jp.valrotix.nf.fml.event.lifecycle;

import java.util.concurrent.CompletableFuture;

import jp.valrotix.nf.bus.api.Event;

/**
 * Posted during mod construction.
 */
public class FMLConstructModEvent extends Event {

    /** Runs the work immediately and returns an already completed future. */
    public CompletableFuture<Void> enqueueWork(Runnable runnable) {
        // The work runs on the caller's thread, so an exception reaches the caller rather than the
        // returned future.
        runnable.run();
        return CompletableFuture.completedFuture(null);
    }
}
