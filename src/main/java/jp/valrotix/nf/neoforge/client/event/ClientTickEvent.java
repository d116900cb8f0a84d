/*
 * Tick events that carry no data; subscribers tell the phase apart only by whether they receive
 * Pre or Post.
 */
package jp.valrotix.nf.neoforge.client.event;

import jp.valrotix.nf.bus.api.Event;

public abstract class ClientTickEvent extends Event {
    public static class Pre extends ClientTickEvent {}
    public static class Post extends ClientTickEvent {}
}
