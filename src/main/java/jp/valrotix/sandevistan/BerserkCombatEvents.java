/*
 * Changes combat for players in BERSERK on both sides of a hit, softens Zeta fall damage, and
 * cancels right-click item use during the mode.
 */
package jp.valrotix.sandevistan;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.entity.living.LivingDamageEvent;
import jp.valrotix.nf.neoforge.event.entity.living.LivingFallEvent;
import jp.valrotix.nf.neoforge.event.entity.player.PlayerInteractEvent;

import net.minecraft.server.level.ServerPlayer;

@EventBusSubscriber(modid = "sandevistan")
public final class BerserkCombatEvents {
	private BerserkCombatEvents() {
	}

	@SubscribeEvent
	public static void onDamage(LivingDamageEvent.Pre event) {
		if (event.getSource().getEntity() instanceof ServerPlayer attacker && BerserkAbility.isActive(attacker)) {
			// Damage delivered through another entity, such as a projectile, is zeroed, so only
			// direct hits count.
			if (event.getSource().getDirectEntity() != attacker) {
				event.setNewDamage(0.0F);
				return;
			}
			if (BerserkAbility.isMooreTechActive(attacker) || BerserkAbility.isZetaTechActive(attacker)) event.setNewDamage(event.getNewDamage() * 1.10F);
			else if (BerserkAbility.isMilitechActive(attacker)) {
				// The bonus grows with missing health and is capped at +50%. At 10/20 health,
				// missing is 0.5, the bonus is 0.3125 and damage is ×1.3125; the cap is reached at
				// 80% missing.
				float healthRatio = attacker.getHealth() / Math.max(1.0F, attacker.getMaxHealth());
				float missing = Math.max(0.0F, 1.0F - healthRatio);
				float bonus = Math.min(0.50F, missing * 0.625F);
				event.setNewDamage(event.getNewDamage() * (1.0F + bonus));
			}
		}
		if (event.getEntity() instanceof ServerPlayer target && BerserkAbility.isActive(target)) {
			// A Militech user takes no damage at all.
			if (BerserkAbility.isMilitechActive(target)) {
				event.setNewDamage(0.0F);
				return;
			}
			// Other variants halve incoming damage and cannot be brought below 25% of max health.
			// With 20 max and 8 health, the floor is 5, so a 10 hit is halved to 5, then cut to 3.
			float reduced = event.getNewDamage() * 0.50F;
			float floor = target.getMaxHealth() * 0.25F;
			float allowed = Math.max(0.0F, target.getHealth() - floor);
			event.setNewDamage(Math.min(reduced, allowed));
		}
	}

	@SubscribeEvent
	public static void onZetaFall(LivingFallEvent event) {
		if (event.getEntity() instanceof ServerPlayer player && BerserkAbility.isZetaTechActive(player)) {
			// Cuts fall damage by 30% through the existing multiplier.
			event.setDamageMultiplier(event.getDamageMultiplier() * 0.70F);
		}
	}

	@SubscribeEvent
	public static void onUseItem(PlayerInteractEvent.RightClickItem event) {
		if (event.getEntity() instanceof ServerPlayer player && BerserkAbility.isActive(player)) {
			// Right-click item use is blocked while BERSERK is active.
			event.setCanceled(true);
		}
	}
}
