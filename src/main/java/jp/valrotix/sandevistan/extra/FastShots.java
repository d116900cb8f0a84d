package jp.valrotix.sandevistan.extra;

import java.util.Map;
import java.util.WeakHashMap;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.tick.EntityTickEvent;
import jp.valrotix.sandevistan.AdamBeamCubeEntity;
import jp.valrotix.sandevistan.AdamHomingMissileEntity;
import jp.valrotix.sandevistan.hack.TimeSkip;

import net.minecraft.world.entity.Entity;

/**
 * Speeds up Adam Smasher's projectiles (homing missile, beam cube) on the server by
 * running their own {@code tick()} extra times. The extra ticks re-enter this handler,
 * so a guard prevents recursion and {@code ACC} only advances on real ticks.
 * Nothing happens while the projectile's time scale is slowed.
 */
@EventBusSubscriber(modid = "sandevistan")
public final class FastShots {
    private FastShots() {}

    /** Extra (fractional) ticks per normal tick. 0.5 → +1 whole extra tick every 2 real ticks. */
    public static final double EXTRA = 0.5;

    /**
     * Holds the fractional extra-tick balance per projectile. Weak keys let the entries of
     * discarded projectiles be collected.
     */
    private static final Map<Entity, double[]> ACC = new WeakHashMap<>();
    /** Re-entrancy guard for the synthetic extra ticks. */
    private static boolean stepping;

    @SubscribeEvent
    public static void tick(EntityTickEvent.Post event) {
        Entity entity = event.getEntity();
        // The synthetic tick() calls fire this event again. The stepping check makes those calls
        // return at once, before they can add to ACC.
        if (stepping || entity.level().isClientSide) return;
        if (!(entity instanceof AdamHomingMissileEntity) && !(entity instanceof AdamBeamCubeEntity)) return;
        // Slowed or frozen projectiles don't accumulate extra ticks.
        if (TimeSkip.scaleOf(entity) < 0.999) return;

        stepping = true;
        try {
            double[] acc = ACC.computeIfAbsent(entity, e -> new double[1]);
            // With EXTRA = 0.5 the balance goes 0.5, then 1.0, which runs one extra tick and drops
            // back to 0.0. So one extra tick runs on every second real tick.
            acc[0] += EXTRA;
            // Stops once an extra tick kills or removes the projectile.
            while (acc[0] >= 1.0 && entity.isAlive() && !entity.isRemoved()) {
                // Make prev == pos before the extra tick.
                entity.xo = entity.getX();
                entity.yo = entity.getY();
                entity.zo = entity.getZ();
                entity.tick();
                acc[0] -= 1.0;
            }
        } finally {
            stepping = false;
        }
    }
}
