/*
 * Decides whether a non-player's gun damage lands at once or becomes a visible EnemyBullet, and
 * applies direct damage while cancelling the knockback it causes. Damage is turned into a bullet
 * only in a server level and only when some player within 100 blocks of the target has
 * NewSandevistanRuntime active. slowShots intercepts incoming damage at the highest priority and
 * re-fires gun-mob shots as bullets. The active flag and EnemyBullet.HITTING keep it from
 * intercepting damage that is already a bullet hit or a direct hit.
 */
package jp.valrotix.sandevistan;

import jp.valrotix.nf.bus.api.EventPriority;
import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.entity.living.LivingIncomingDamageEvent;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

// 敵の射撃ダメージ: サンデ発動中のプレイヤーが近くにいれば見える弾に置き換える。
@EventBusSubscriber(modid = "sandevistan")
public final class EnemyGunHit {
    /**
     * True while hurtDirect is applying damage; the previous value is restored, so nested calls
     * keep it true until the outermost call finishes.
     */
    public static boolean active;
    /**
     * Counts how deeply gunHurt and hurtDirect calls are nested.
     */
    public static int gunDepth;

    private EnemyGunHit() {}

    /**
     * Returns false when the damage is turned into a bullet, since nothing is dealt yet.
     */
    public static boolean hurt(LivingEntity target, DamageSource src, float amount) {
        if (src.getEntity() instanceof LivingEntity shooter && !(shooter instanceof Player)
                && target.level() instanceof ServerLevel sl && sandevistanNear(sl, target)) {
            EnemyBullet.fire(sl, shooter, target, amount);
            return false;
        }
        return hurtDirect(target, src, amount);
    }

    // 銃持ちモブの射撃ダメはキャンセルして弾として撃ち直す
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void slowShots(LivingIncomingDamageEvent e) {
        // Re-entry guard: damage from a bullet hit or from hurtDirect is never turned into another
        // bullet.
        if (EnemyBullet.HITTING || active) return;
        LivingEntity target = e.getEntity();
        if (!(e.getSource().getEntity() instanceof Mob mob) || !(target.level() instanceof ServerLevel sl)) return;
        // A gun shot is either one that MobGunDamage reports as being applied, or a hit from a
        // scavenger with a gun more than 4 blocks away (16 is 4 squared) that the mob itself
        // delivered directly.
        boolean gunShot = MobGunDamage.isApplying(mob)
                || (mob instanceof ScavengerEntity scav && scav.hasGun() && mob.distanceToSqr(target) > 16.0
                        && e.getSource().getDirectEntity() == mob);
        if (gunShot && sandevistanNear(sl, target)) {
            // Cancelling leaves the original hit at zero. Running at HIGHEST, the bullet carries
            // the amount before other listeners change it.
            e.setCanceled(true);
            EnemyBullet.fire(sl, mob, target, e.getAmount());
        }
    }

    // 100ブロック以内にサンデ発動中のプレイヤーがいるか
    static boolean sandevistanNear(ServerLevel level, LivingEntity target) {
        for (ServerPlayer player : level.players()) {
            // Compares squared distances: 10000 is 100 squared.
            if (NewSandevistanRuntime.active(player) && player.distanceToSqr(target) < 10000.0) return true;
        }
        return false;
    }

    public static boolean gunHurt(Entity target, DamageSource src, float amount) {
        // Velocity is captured before hurt so settle can undo any knockback.
        Vec3 motion = target.getDeltaMovement();
        gunDepth++;
        try {
            return target.hurt(src, amount);
        } finally {
            gunDepth--;
            // Runs in finally, so knockback is undone even if hurt throws.
            settle(target, motion);
        }
    }

    // ノックバックを打ち消す（プレイヤーは速度同期を止め、他は元の速度に戻す）
    static void settle(Entity target, Vec3 motion) {
        if (target instanceof Player) {
            // Clearing hurtMarked stops the server from sending the knockback velocity to the
            // player.
            target.hurtMarked = false;
        } else {
            target.setDeltaMovement(motion);
        }
    }

    public static boolean hurtDirect(LivingEntity target, DamageSource src, float amount) {
        Vec3 motion = target.getDeltaMovement();
        // Saved so that a nested call restores the outer value instead of resetting it to false.
        boolean wasActive = active;
        active = true;
        gunDepth++;
        try {
            return target.hurt(src, amount);
        } finally {
            active = wasActive;
            gunDepth--;
            settle(target, motion);
        }
    }
}
