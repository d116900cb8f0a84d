/*
 * Lets client code attach an IClientItemExtensions object to items by writing it directly into
 * each Item's private renderProperties field through reflection, and reports whether an item holds
 * anything other than the default. The Field is looked up and made accessible on the first call,
 * then cached for every later registration.
 */
package jp.valrotix.nf.neoforge.client.extensions.common;

import java.lang.reflect.Field;

import jp.valrotix.nf.bus.api.Event;
import jp.valrotix.nf.shim.Boot;

import net.minecraft.world.item.Item;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

/**
 * Routes item-extensions registration to the Forge field {@code Item.renderProperties},
 * reflected once.
 */
public class RegisterClientExtensionsEvent extends Event {
    private static Field FIELD;

    private static Field field() throws NoSuchFieldException {
        if (FIELD == null) {
            FIELD = Item.class.getDeclaredField("renderProperties");
            FIELD.setAccessible(true);
        }
        return FIELD;
    }

    public void registerItem(IClientItemExtensions props, Item... items) {
        for (Item item : items) {
            try {
                field().set(item, props);
            } catch (ReflectiveOperationException e) {
                Boot.LOG.error("could not set client extensions of {}", item, e);
            }
        }
    }

    public boolean isItemRegistered(Item item) {
        Object props = item.getRenderPropertiesInternal();
        // Both null and the shared DEFAULT instance count as not registered.
        return props != null && props != IClientItemExtensions.DEFAULT;
    }
}
