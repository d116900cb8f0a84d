/*
 * Fireproof coating puts out burning on every server player tick and sets fire-tagged damage to
 * zero before it lands. Each time it acts, one use with weight 1 is charged to cyberpsychosis.
 */
package jp.valrotix.sandevistan;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.entity.living.LivingDamageEvent;
import jp.valrotix.nf.neoforge.event.tick.PlayerTickEvent;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;

// 装着中は燃焼を即座に消し、火炎ダメージを無効化する
@EventBusSubscriber(modid="sandevistan")
public final class FireproofCoatingAbility{private FireproofCoatingAbility(){}
 /**
  * A use is charged only on ticks when the player is actually burning, not on every tick while
  * installed.
  */
 @SubscribeEvent public static void clearFire(PlayerTickEvent.Post ev){if(ev.getEntity() instanceof ServerPlayer p&&CyberwareData.installed(p,CyberwareData.Type.FIREPROOF_COATING)&&p.getRemainingFireTicks()>0){p.clearFire();CyberpsychosisManager.onCyberwareUsed(p,CyberwareData.Type.FIREPROOF_COATING,1f);}}
 /**
  * Sets the damage to zero at the Pre stage rather than cancelling, and charges a use only when
  * fire damage arrives.
  */
 @SubscribeEvent public static void cancelFireDamage(LivingDamageEvent.Pre ev){if(ev.getEntity() instanceof ServerPlayer p&&CyberwareData.installed(p,CyberwareData.Type.FIREPROOF_COATING)&&ev.getSource().is(DamageTypeTags.IS_FIRE)){ev.setNewDamage(0f);CyberpsychosisManager.onCyberwareUsed(p,CyberwareData.Type.FIREPROOF_COATING,1f);}}
}
