/*
 * Deals mob-attack damage from a shooter to a target. For mob shooters, a flag is set in the mob's
 * persistent data for the length of the hurt call, so damage listeners can ask isApplying whether
 * the hit came from a gun.
 */
package jp.valrotix.sandevistan;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

/** MOBの銃ダメージ適用。適用中はシューターにフラグを立て、判定できるようにする。 */
public final class MobGunDamage {
    private static final String APPLYING_GUN_DAMAGE = "sandevistan.applying_mob_gun_damage";

    private MobGunDamage() {}

    public static boolean apply(LivingEntity shooter, Entity target, float damage) {
        if (shooter instanceof Mob mob) {
            mob.getPersistentData().putBoolean(APPLYING_GUN_DAMAGE, true);
            try {
                return target.hurt(shooter.damageSources().mobAttack(shooter), damage);
            } finally {
                mob.getPersistentData().remove(APPLYING_GUN_DAMAGE);
            }
        }
        // Non-mob shooters get the same damage source without the flag.
        return target.hurt(shooter.damageSources().mobAttack(shooter), damage);
    }

    /**
     * Returns true only while apply is inside its hurt call for this mob.
     */
    public static boolean isApplying(Mob shooter) {
        return shooter.getPersistentData().getBoolean(APPLYING_GUN_DAMAGE);
    }
}
