/*
 * Adjusts incoming damage twice per event. A player wearing a cell adapter takes less explosion
 * damage. An attacker with a positive cell-adapter bonus deals more damage with energy weapons or
 * launcher fire charges.
 */
package jp.valrotix.sandevistan;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.entity.living.LivingDamageEvent;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;

@EventBusSubscriber(modid = "sandevistan")
public final class CellAdapterEvents {
    private CellAdapterEvents() {
    }

    @SubscribeEvent
    public static void onDamage(LivingDamageEvent.Pre event) {
        // An explosion against a player with the adapter loses 20%, so 10 damage becomes 8.
        if (event.getEntity() instanceof ServerPlayer player
            && CyberwareData.installed(player, CyberwareData.Type.CELL_ADAPTER)
            && event.getSource().is(DamageTypeTags.IS_EXPLOSION)) {
            event.setNewDamage(event.getNewDamage() * 0.80F);
        }

        // technicalBonus is zero without the adapter or at level 0, so those attackers are
        // skipped.
        if (event.getSource().getEntity() instanceof ServerPlayer attacker
            && CellAdapterAbility.technicalBonus(attacker) > 0.0D) {
            // The attacker's current main-hand item is checked, not the item that produced the
            // damage.
            boolean techWeapon = CellAdapterAbility.isTechWeapon(attacker.getMainHandItem());
            boolean launcherCharge = event.getSource().getDirectEntity() instanceof ProjectileLauncherFireChargeEntity;
            if (techWeapon || launcherCharge) {
                // A level-20 attacker turns 10 damage into 11.
                event.setNewDamage((float) (event.getNewDamage() * (1.0D + CellAdapterAbility.technicalBonus(attacker))));
            }
        }
    }
}
