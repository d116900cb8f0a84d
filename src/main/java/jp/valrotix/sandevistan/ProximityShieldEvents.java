/*
 * Cuts damage taken by a server player who has the proximity shield installed, by up to 20%,
 * depending on how close the nearest living hostile mob is.
 */
package jp.valrotix.sandevistan;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.entity.living.LivingDamageEvent;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;

@EventBusSubscriber(modid = "sandevistan") public final class ProximityShieldEvents {
  private ProximityShieldEvents() {
  }

  @SubscribeEvent public static void onDamage(LivingDamageEvent.Pre event) {
    if (!(event.getEntity() instanceof ServerPlayer player) ||
        !CyberwareData.installed(player, CyberwareData.Type.PROXIMITY_SHIELD)) return;
    // Starting at 6 means no enemy in range gives zero reduction; the box corners can reach
    // farther than 6 blocks, but the min keeps the value capped.
    double nearest = 6D;
    for (Mob mob : player.level().getEntitiesOfClass(Mob.class,
        player.getBoundingBox().inflate(6D), entity -> entity instanceof Enemy && entity.isAlive()))
      nearest = Math.min(nearest, Math.sqrt(player.distanceToSqr(mob)));
    // Distance 6 or more gives 0; 4.5 gives (1.5 / 3) × 0.2 = 0.1, a 10% cut; 3 or closer hits the
    // 20% cap.
    float reduction = (float) (Math.max(0D, Math.min(1D, (6D - nearest) / 3D)) * 0.2D);
    if (reduction > 0F) event.setNewDamage(event.getNewDamage() * (1F - reduction));
  }
}
