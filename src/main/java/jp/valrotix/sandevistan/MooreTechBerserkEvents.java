/*
 * Applies the berserk state held by MooreTechBerserkRuntime, which is ticked after each server
 * player tick. While the state is active, the player's direct hits deal 10% more, incoming damage
 * is halved and capped to keep health at a quarter of maximum or more, and item right-clicks are
 * blocked.
 */
package jp.valrotix.sandevistan;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.entity.living.LivingDamageEvent;
import jp.valrotix.nf.neoforge.event.entity.player.PlayerInteractEvent;
import jp.valrotix.nf.neoforge.event.tick.PlayerTickEvent;

import net.minecraft.server.level.ServerPlayer;

@EventBusSubscriber(modid = "sandevistan")
public final class MooreTechBerserkEvents {
	private MooreTechBerserkEvents() {
	}

	@SubscribeEvent
	public static void tick(PlayerTickEvent.Post event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			MooreTechBerserkRuntime.tick(player);
		}
	}

	@SubscribeEvent
	public static void damage(LivingDamageEvent.Pre event) {
		if (event.getSource().getEntity() instanceof ServerPlayer player
				&& MooreTechBerserkRuntime.active(player)
				&& event.getSource().getDirectEntity() == player) {
			// Only hits where the player is the direct source are boosted, so projectiles keep
			// their damage.
			event.setNewDamage(event.getNewDamage() * 1.1F);
		}
		if (event.getEntity() instanceof ServerPlayer player && MooreTechBerserkRuntime.active(player)) {
			float mitigated = event.getNewDamage() * 0.5F;
			float minimumHealth = player.getMaxHealth() * 0.25F;
			// With max health 20, health 8 and 10 incoming: halved to 5, the floor is 5, so only 8
			// − 5 = 3 is dealt. At or below the floor, damage becomes 0.
			event.setNewDamage(Math.min(mitigated, Math.max(0.0F, player.getHealth() - minimumHealth)));
		}
	}

	@SubscribeEvent
	public static void itemUse(PlayerInteractEvent.RightClickItem event) {
		if (event.getEntity() instanceof ServerPlayer player && MooreTechBerserkRuntime.active(player)) {
			event.setCanceled(true);
		}
	}
}
