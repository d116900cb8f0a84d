/*
 * Checks each server player after every tick. When the metabolic editor is installed, it turns an
 * active poison effect into healing and reports the use to the cyberpsychosis manager.
 */
package jp.valrotix.sandevistan;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.tick.PlayerTickEvent;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

/** メタボリックエディタ: 所持中は毒を治療へ変換する。 */
@EventBusSubscriber(modid = "sandevistan")
public final class MetabolicEditorAbility {
    private MetabolicEditorAbility() {}

    @SubscribeEvent
    public static void convertPoisonToHealing(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !CyberwareData.installed(player, CyberwareData.Type.METABOLIC_EDITOR)) return;
        MobEffectInstance poison = player.getEffect(MobEffects.POISON);
        if (poison == null) return;
        // 毒を取り除き、毒のレベルに応じて回復する
        player.removeEffect(MobEffects.POISON);
        // Amplifier 0 heals 2 health and amplifier 1 heals 4; the effect instance was read before
        // removal, so its level is still available.
        player.heal(2.0F * (poison.getAmplifier() + 1));
        CyberpsychosisManager.onCyberwareUsed(player, CyberwareData.Type.METABOLIC_EDITOR, 1.0F);
    }
}
