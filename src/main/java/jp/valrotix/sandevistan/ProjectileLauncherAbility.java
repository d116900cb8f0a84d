/*
 * Fires fire-charge projectiles from a player's launcher cyberware on the server. fire() checks
 * that the cyberware is installed, spends launcher ammo, adds cyberpsychosis load and returns if
 * the player is no longer alive. It then spawns a fan of shots from a muzzle point offset from the
 * eyes. The perk-driven shot count and spread shape the fan, and each shot is recorded in
 * JamesNorrisEntity.LAUNCHED. Sound, smoke and an arm swing follow once all shots are spawned.
 */
package jp.valrotix.sandevistan;

import jp.valrotix.sandevistan.norris.JamesNorrisEntity;
import jp.valrotix.sandevistan.progress.PerkEffects;
import jp.valrotix.sandevistan.progress.PerkGear;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.Vec3;

public final class ProjectileLauncherAbility {
    /** 発射口の相対位置 (前方/右/下)。 */
    static final double MUZZLE_FORWARD = 0.95;
    static final double MUZZLE_RIGHT = 0.34;
    static final double MUZZLE_DOWN = 0.42;

    private ProjectileLauncherAbility() {
    }

    /** 右腕上げの要求。サーバ側では何もしない。 */
    public static void raiseRightArm(ServerPlayer player) {
        if (!CyberwareData.installed(player, CyberwareData.Type.PROJECTILE_LAUNCHER)) return;
    }

    /** 発射: 弾薬を消費し、負荷を加えて弾を撃ち出す。 */
    public static void fire(ServerPlayer player) {
        if (!CyberwareData.installed(player, CyberwareData.Type.PROJECTILE_LAUNCHER)) return;
        // With no launcher ammo nothing else happens, including the load and the sound.
        if (!PerkGear.consumeLauncher(player)) return;
        CyberpsychosisManager.onCyberwareUsed(player, CyberwareData.Type.PROJECTILE_LAUNCHER, 3.0f);
        // Returns if the player is no longer alive after the load step.
        if (!player.isAlive()) return;
        Vec3 forward = player.getLookAngle().normalize();
        // 視線を水平化した右方向
        Vec3 right = new Vec3(-forward.z, 0, forward.x).normalize();
        // The muzzle sits 0.95 ahead of the eyes, 0.34 to the side and 0.42 lower.
        Vec3 muzzle = player.getEyePosition()
            .add(forward.scale(MUZZLE_FORWARD))
            .add(right.scale(MUZZLE_RIGHT))
            .add(0, -MUZZLE_DOWN, 0);
        int total = PerkEffects.launcherShots(player);
        double spread = PerkEffects.launcherSpread(player);
        for (int i = 0; i < total; i++) {
            Vec3 d = forward;
            if (i > 0) {
                // 0は直進、以降は交互に左右へ広げ、上下は少しランダムにずらす。
                double yaw = (i % 2 == 1 ? 1 : -1) * spread * ((i + 1) / 2);
                double pitch = (player.getRandom().nextDouble() - 0.5) * spread * 0.6;
                d = NekomataLogic.turn(forward, yaw, pitch);
            }
            ProjectileLauncherFireChargeEntity shot =
                new ProjectileLauncherFireChargeEntity(player.level(), player, d);
            shot.setPos(muzzle.x, muzzle.y, muzzle.z);
            // Each shot is added to the world before it is recorded in the shared map.
            player.level().addFreshEntity(shot);
            // 発射済みの弾としてJamesNorrisEntityの一覧に登録する。
            JamesNorrisEntity.LAUNCHED.put(shot, Boolean.TRUE);
        }
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
            SandevistanMod.PROJECTILE_LAUNCHER_FIRE.get(), SoundSource.PLAYERS, 1.4f, 0.9f);
        if (player.level() instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.LARGE_SMOKE, muzzle.x, muzzle.y, muzzle.z,
                6, 0.1, 0.1, 0.1, 0.03);
        }
        player.swing(InteractionHand.MAIN_HAND, true);
    }
}
