/*
 * capture stores a player's armor value in a cyberpsycho's persistent data, and sync then sets the
 * cyberpsycho's armor base so its total armor matches that value; sync does nothing until capture
 * has stored one.
 */
package jp.valrotix.sandevistan;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class PlayerCyberpsychoArmorSystem {
    private static final String STORED_ARMOR = "sandevistan.player_cyberpsycho_armor";

    private PlayerCyberpsychoArmorSystem() {
    }

    public static void capture(CyberpsychoEntity psycho, ServerPlayer source) {
        psycho.getPersistentData().putDouble(STORED_ARMOR, CyberArmorSystem.serverArmor(source));
    }

    public static void sync(CyberpsychoEntity psycho) {
        if (psycho.level().isClientSide || !psycho.isPlayerCyberpsycho() || !psycho.getPersistentData().contains(STORED_ARMOR)) return;
        AttributeInstance armor = psycho.getAttribute(Attributes.ARMOR);
        if (armor == null) return;
        double desired = Math.max(0.0D, Math.min(2000.0D, psycho.getPersistentData().getDouble(STORED_ARMOR)));
        // Modifiers stay untouched; only the base is adjusted so the total armor matches the stored value.
        double nonArmorBonus = psycho.getAttributeValue(Attributes.ARMOR) - armor.getBaseValue();
        double base = Math.max(0.0D, desired - nonArmorBonus);
        // Writes only when the base is off by more than 1e-4, so repeat calls with an unchanged
        // value do nothing.
        if (Math.abs(armor.getBaseValue() - base) > 1.0E-4D) armor.setBaseValue(base);
    }

}
