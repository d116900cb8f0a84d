package net.minecraftforge.client.event;

import net.minecraft.client.color.item.ItemColor;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.eventbus.api.Event;

/** Stand-in for Forge's {@code RegisterColorHandlersEvent}: nothing is tinted, so registration does nothing. */
public abstract class RegisterColorHandlersEvent extends Event {
    public static class Item extends RegisterColorHandlersEvent {
        public void register(ItemColor color, ItemLike... items) {
        }
    }
}
