/*
 * Handles frenzy-related events. Two static predicates hand damage and target-change events to
 * PsychoFrenzy.exempt, and one subscribed handler makes a mob struck by a frenzied mob target it
 * back.
 */
package jp.valrotix.sandevistan.hack;

import jp.valrotix.nf.bus.api.EventPriority;
import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.entity.living.LivingChangeTargetEvent;
import jp.valrotix.nf.neoforge.event.entity.living.LivingIncomingDamageEvent;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

/** 発狂（PsychoFrenzy）中の攻撃・ターゲット判定と、発狂 Mob に攻撃された Mob の反撃。 */
@EventBusSubscriber(modid = "sandevistan")
public final class FrenzyHooks {

	private FrenzyHooks() {
	}

	/** このダメージを発狂の対象外として扱うべきか */
	public static boolean skipDamage(LivingIncomingDamageEvent event) {
		return PsychoFrenzy.exempt(event.getEntity(), event.getSource().getEntity());
	}

	/** このターゲット変更を発狂の対象外として扱うべきか */
	public static boolean skipTarget(LivingChangeTargetEvent event) {
		return PsychoFrenzy.exempt(event.getEntity(), event.getNewAboutToBeSetTarget());
	}

	/** 発狂中の Mob に攻撃された Mob はその相手を狙い返す。プレイヤーは除外 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void retaliate(LivingIncomingDamageEvent event) {
		Entity attacker = event.getSource().getEntity();
		LivingEntity victim = event.getEntity();
		// Skips the client, attackers that are not mobs, self-hits, and attackers that are not in
		// frenzy.
		if (victim.level().isClientSide || !(attacker instanceof Mob attackerMob)
			|| attackerMob == victim || !PsychoFrenzy.active(attackerMob)) {
			return;
		}
		if (victim instanceof Player || !(victim instanceof Mob victimMob)) {
			return;
		}
		// The target is only set when it changes, so repeated hits from the same attacker do
		// nothing more.
		if (victimMob.getTarget() != attackerMob) {
			victimMob.setTarget(attackerMob);
			// Revenge memory is set along with the target, so both point at the frenzied attacker.
			victimMob.setLastHurtByMob(attackerMob);
		}
	}
}
