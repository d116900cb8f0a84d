/*
 * Cyberpsycho variant that never uses Sandevistan. Instead it turns invisible for 200 ticks when
 * its target is within 20 blocks, then waits out a 1000-tick cooldown counted from activation. The
 * server-side tick counts down both timers and ends invisibility when the camo timer reaches zero.
 */
package jp.valrotix.sandevistan;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public final class OpticalCamoCyberpsychoEntity extends CyberpsychoEntity {
    private static final int CAMO_TICKS = 200;
    private static final int CAMO_COOLDOWN_TICKS = 1000;
    private int camoTicks;
    private int camoCooldown;

    public OpticalCamoCyberpsychoEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    @Override
    protected boolean canUseSandevistan() {
        return false;
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) return;
        if (camoCooldown > 0) camoCooldown--;
        if (camoTicks > 0) {
            if (--camoTicks == 0) setInvisible(false);
            return;
        }
        LivingEntity target = getTarget();
        // 400 is 20 blocks squared. The cooldown keeps ticking during camo, so 800 ticks remain
        // after the camo ends.
        if (target != null && camoCooldown == 0 && distanceToSqr(target) < 400.0D) {
            camoTicks = CAMO_TICKS;
            camoCooldown = CAMO_COOLDOWN_TICKS;
            setInvisible(true);
            addEffect(new MobEffectInstance(
                    MobEffects.INVISIBILITY, CAMO_TICKS, 0, false, false, false));
        }
    }
}
