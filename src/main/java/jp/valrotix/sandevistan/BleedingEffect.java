/*
 * Defines a harmful status effect that spawns blood particles when applied and deals periodic
 * generic damage with more particles.
 */
package jp.valrotix.sandevistan;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;

public final class BleedingEffect extends MobEffect {
	public BleedingEffect() {
		super(MobEffectCategory.HARMFUL, 0xA52A2A);
	}

	@Override
	public void onEffectAdded(LivingEntity entity, int amplifier) {
		if (entity.level() instanceof ServerLevel level) {
			level.sendParticles(GunRegistry.BLOOD_DROP, entity.getX(), entity.getY() + entity.getBbHeight() * 0.55, entity.getZ(), 12, 0.30, 0.38, 0.30, 0.03);
		}
	}

	@Override
	public boolean applyEffectTick(LivingEntity entity, int amplifier) {
		// Damage is 3 plus the amplifier, so amplifier 1 deals 4 per pulse.
		entity.hurt(entity.damageSources().generic(), 3.0F + amplifier);
		if (entity.level() instanceof ServerLevel level) {
			level.sendParticles(GunRegistry.BLOOD_DROP, entity.getX(), entity.getY() + entity.getBbHeight() * 0.55, entity.getZ(), 6, 0.24, 0.30, 0.24, 0.02);
		}
		return true;
	}

	@Override
	public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
		// Pulses once every 20 ticks, when the remaining duration is 45, 25, 5 and so on.
		return duration % 20 == 5;
	}
}
