package jp.valrotix.sandevistan;

import net.minecraft.world.item.Item;

/**
 * One Immunoblocker dose. Its use is {@link MonowireLogic#immunoblockerUse}, which takes the
 * right-click before the item's own use could run.
 */
public class ImmunoblockerItem extends Item {
    public ImmunoblockerItem(Properties properties) {
        super(properties);
    }
}
