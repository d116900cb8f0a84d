/*
 * On the client, catches block impacts of arrows and of the two round entities when they were
 * fired by the local player and that player has the ballistic coprocessor installed. Such a
 * projectile is reflected off the struck face, and its normal impact is skipped. Each projectile
 * bounces at most twice, counted in its persistent data. Slow projectiles, and ones not moving
 * into the surface, are left to the normal impact.
 */
package jp.valrotix.sandevistan.client;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.entity.ProjectileImpactEvent;
import jp.valrotix.sandevistan.AiasRoundEntity;
import jp.valrotix.sandevistan.CyberwareData;
import jp.valrotix.sandevistan.LexingtonRoundEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;

/**
 * Predicts the ballistic-coprocessor ricochet on the owning client so the
 * player sees the projectile bounce immediately.
 */
@EventBusSubscriber(modid = "sandevistan", value = Dist.CLIENT)
public final class BallisticArrowClientPrediction {
    /**
     * Persistent-data key for the bounce count; a missing key reads as 0, so a fresh projectile
     * starts with no bounces.
     */
    private static final String BOUNCES = "sandevistan.ballistic_bounces";
    private static final int MAX_BOUNCES = 2;
    private static final double SPEED_RETAINED = 0.97D;

    private BallisticArrowClientPrediction() {
    }

    @SubscribeEvent
    public static void predictRicochet(ProjectileImpactEvent event) {
        Projectile projectile = event.getProjectile();
        if (!isBallisticProjectile(projectile)
                || !(event.getRayTraceResult() instanceof BlockHitResult hit)) {
            return;
        }
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null || projectile.getOwner() != player
                || !CyberwareData.clientInstalled(player, CyberwareData.Type.BALLISTIC_COPROCESSOR)
                || projectile.getPersistentData().getInt(BOUNCES) >= MAX_BOUNCES) {
            return;
        }
        Vec3 velocity = projectile.getDeltaMovement();
        // 0.0225 is 0.15 squared, so projectiles slower than 0.15 blocks per tick take the normal
        // impact.
        if (velocity.lengthSqr() < 0.0225D) {
            return;
        }
        Vec3 normal = new Vec3(hit.getDirection().getStepX(), hit.getDirection().getStepY(),
                hit.getDirection().getStepZ());
        // A negative dot product means the projectile is moving into the face; the small tolerance
        // also skips grazing, near-parallel hits.
        double intoSurface = velocity.dot(normal);
        if (intoSurface >= -1.0E-6D) {
            return;
        }
        // Mirror reflection v - 2(v·n)n, then a 3% speed loss. Example: v = (1, -1, 0) on a top
        // face n = (0, 1, 0) gives a dot of -1 and a reflected velocity of (0.97, 0.97, 0).
        Vec3 reflected = velocity.subtract(normal.scale(2.0D * intoSurface)).scale(SPEED_RETAINED);
        // Moving 1/16 block off the surface keeps the next trace from striking the same face at
        // once.
        Vec3 position = hit.getLocation().add(normal.scale(0.0625D));
        projectile.setPos(position);
        projectile.setDeltaMovement(reflected);
        double horizontal = Math.sqrt(reflected.x * reflected.x + reflected.z * reflected.z);
        // Yaw and pitch are recomputed from the new velocity so the projectile's model points
        // along its new path.
        projectile.setYRot((float) (Math.atan2(reflected.x, reflected.z) * 180.0D / Math.PI));
        projectile.setXRot((float) (Math.atan2(reflected.y, horizontal) * 180.0D / Math.PI));
        projectile.hasImpulse = true;
        projectile.getPersistentData().putInt(BOUNCES, projectile.getPersistentData().getInt(BOUNCES) + 1);
        // Cancelling stops the normal impact handling, so the projectile keeps flying.
        event.setCanceled(true);
    }

    private static boolean isBallisticProjectile(Projectile projectile) {
        return projectile instanceof AbstractArrow
                || projectile instanceof AiasRoundEntity
                || projectile instanceof LexingtonRoundEntity;
    }
}
