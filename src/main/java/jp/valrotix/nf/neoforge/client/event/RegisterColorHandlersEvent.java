/*
 * Adapts Forge's item colour-handler registration to this project's Event type by holding the
 * Forge event and forwarding register calls to it.
 */
package jp.valrotix.nf.neoforge.client.event;

import jp.valrotix.nf.bus.api.Event;

import net.minecraft.client.color.item.ItemColor;
import net.minecraft.world.level.ItemLike;

public abstract class RegisterColorHandlersEvent extends Event {
    public static class Item extends RegisterColorHandlersEvent {
        private final net.minecraftforge.client.event.RegisterColorHandlersEvent.Item forge;

        public Item(net.minecraftforge.client.event.RegisterColorHandlersEvent.Item forge) {
            this.forge = forge;
        }

        /**
         * The varargs array is passed straight through, so one colour handler is registered for
         * every listed item in a single call.
         */
        public void register(ItemColor color, ItemLike... items) {
            forge.register(color, items);
        }
    }
}
