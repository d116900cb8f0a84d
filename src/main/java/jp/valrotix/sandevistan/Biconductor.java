/*
 * Gives players with the BICONDUCTOR ware a fixed RAM bonus, a random critical multiplier with hit
 * effects, and a MemoryBoost scaling on damage they deal to others. A nested mod-bus subscriber
 * registers the matching cyberware item.
 */
package jp.valrotix.sandevistan;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.entity.living.LivingIncomingDamageEvent;
import jp.valrotix.nf.neoforge.registries.RegisterEvent;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;

@EventBusSubscriber(modid = "sandevistan")
public final class Biconductor {
	public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("sandevistan", "biconductor");
	public static final int RAM_BONUS = 4;
	public static final double CRIT_CHANCE = 0.40;
	public static final float CRIT_DAMAGE = 1.5F;

	private Biconductor() {
	}

	public static boolean installed(Player player) {
		return CyberwareData.installed(player, CyberwareData.Type.BICONDUCTOR);
	}

	public static int ramBonus(Player player) {
		return installed(player) ? RAM_BONUS : 0;
	}

	/**
	 * nextDouble falls in [0, 1), so values below 0.40 crit: a 40% chance to return 1.5 with
	 * effects, otherwise 1.0. A null player or a player without the ware returns 1.0 with no roll.
	 */
	public static float critMult(ServerPlayer player, LivingEntity target) {
		if (player == null || !installed(player) || player.getRandom().nextDouble() >= CRIT_CHANCE) return 1.0F;
		if (target.level() instanceof ServerLevel level) {
			// Fourteen crit particles are spawned at 70% of the target's height.
			level.sendParticles(ParticleTypes.CRIT, target.getX(), target.getY() + target.getBbHeight() * 0.7, target.getZ(), 14, 0.3, 0.3, 0.3, 0.2);
			level.playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.PLAYER_ATTACK_CRIT, SoundSource.PLAYERS, 0.8F, 1.2F);
		}
		return CRIT_DAMAGE;
	}

	@SubscribeEvent
	public static void damage(LivingIncomingDamageEvent event) {
		// Self-inflicted damage and attackers without the ware are skipped; every other hit is
		// scaled by MemoryBoost.damageMult.
		if (!(event.getSource().getEntity() instanceof ServerPlayer player) || player == event.getEntity() || !installed(player)) return;
		event.setAmount(event.getAmount() * MemoryBoost.damageMult(player));
	}

	/**
	 * Runs on the mod bus so that the item is registered under ID, with six tooltip keys.
	 */
	@EventBusSubscriber(modid = "sandevistan", bus = EventBusSubscriber.Bus.MOD)
	public static final class Registration {
		private Registration() {
		}

		@SubscribeEvent
		public static void register(RegisterEvent event) {
			event.register(Registries.ITEM, helper -> helper.register(ID, new CyberwareTokenItem(
					new Item.Properties().stacksTo(1).rarity(Rarity.EPIC),
					"tooltip.sandevistan.biconductor.equip", "tooltip.sandevistan.biconductor.cost",
					"tooltip.sandevistan.biconductor.effect", "tooltip.sandevistan.biconductor.crit",
					"tooltip.sandevistan.biconductor.ram", "tooltip.sandevistan.biconductor.damage")));
		}
	}
}
