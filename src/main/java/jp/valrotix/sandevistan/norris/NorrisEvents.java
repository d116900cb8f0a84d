/*
 * Makes the boss's projectiles explode on the server. On each impact, a projectile found in
 * JamesNorrisEntity.LAUNCHED explodes at the hit point with strength 2.4 and no block interaction.
 */
package jp.valrotix.sandevistan.norris;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.entity.ProjectileImpactEvent;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

@EventBusSubscriber(modid = "sandevistan")
public final class NorrisEvents {

    private NorrisEvents() {}

    /** 諾里斯發射的投射物命中時（僅 server），在命中點造成不破壞方塊的小型爆炸。 */
    @SubscribeEvent
    public static void impact(ProjectileImpactEvent event) {
        Entity proj = event.getProjectile();
        if (proj.level().isClientSide) return;
        // The entry is removed rather than just read, so each tracked projectile explodes at most
        // once and its entry does not linger.
        if (JamesNorrisEntity.LAUNCHED.remove(proj) == null) return;
        if (proj.level() instanceof ServerLevel sl) {
            Vec3 hit = event.getRayTraceResult().getLocation();
            sl.explode(proj, hit.x, hit.y, hit.z, 2.4F, Level.ExplosionInteraction.NONE);
        }
    }
}
