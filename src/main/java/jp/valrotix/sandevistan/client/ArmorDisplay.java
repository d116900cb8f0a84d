package jp.valrotix.sandevistan.client;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Converts the armour attribute into the scaled integer that is displayed.
 */
public final class ArmorDisplay {
    private ArmorDisplay() {
    }

    /**
     * Armour is scaled by ten and rounded, so 7.45 armour shows as 75. A null entity shows 0.
     */
    public static long shown(LivingEntity living) {
        if (living == null) return 0L;
        return Math.round(living.getAttributeValue(Attributes.ARMOR) * 10.0D);
    }
}
