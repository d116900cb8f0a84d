package jp.valrotix.nf.neoforge.network.event;

import jp.valrotix.nf.bus.api.Event;
import jp.valrotix.nf.neoforge.network.registration.PayloadRegistrar;

/** Posted on each mod bus before common setup, so payload handlers can be registered. */
public class RegisterPayloadHandlersEvent extends Event {
    /** The version string is not checked: both sides are this same build. */
    public PayloadRegistrar registrar(String version) {
        return new PayloadRegistrar();
    }
}
