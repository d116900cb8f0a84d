/*
 * Listens to pre-damage events on the server. When the attacker is a player with micro rotors
 * installed, a 2% roll multiplies the damage.
 */
package jp.valrotix.sandevistan;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.entity.living.LivingDamageEvent;

import net.minecraft.server.level.ServerPlayer;

/** マイクロローター: 攻撃時に2%の確率でダメージ1.5倍。 */
@EventBusSubscriber(modid = "sandevistan")
public final class MicroRotorsCombatEvents {
    private MicroRotorsCombatEvents() {}

    @SubscribeEvent
    public static void onDamage(LivingDamageEvent.Pre pre) {
        if (pre.getEntity().level().isClientSide) return;
        if (!(pre.getSource().getEntity() instanceof ServerPlayer player)) return;
        if (!CyberwareData.installed(player, CyberwareData.Type.MICRO_ROTORS)) return;
        if (player.getRandom().nextFloat() < 0.02F) {
            // Scales the damage as already changed by earlier listeners, so 10 becomes 15.
            pre.setNewDamage(pre.getNewDamage() * 1.5F);
        }
    }
}
