package jp.valrotix.sandevistan.client;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.client.event.ClientTickEvent;
import jp.valrotix.nf.neoforge.event.tick.EntityTickEvent;
import jp.valrotix.sandevistan.EnemyBullet;
import jp.valrotix.sandevistan.hack.TimeSkipAccess;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;

/** Client side of the slow-mo: scales the tick motion of slowed non-living
 * entities and of the local player, and stretches the position
 * interpolation of slowed mobs. */
@EventBusSubscriber(value = Dist.CLIENT, modid = "sandevistan")
public final class TimeSkipClient {
    private TimeSkipClient() {
    }

    // entity id -> [scale, lastTick]
    private static final Map<Integer, double[]> SCALES = new HashMap<>();
    /**
     * Weak keys, so entities that are gone do not stay referenced through these maps.
     */
    private static final Map<Entity, double[]> PRE = new WeakHashMap<>();
    private static final Map<Entity, double[]> STRETCHED = new WeakHashMap<>();
    /**
     * Counts client ticks. It is the clock for the expiry values kept in SCALES.
     */
    private static long clientTicks;
    private static java.lang.reflect.Field lerpSteps, lerpX, lerpY, lerpZ,
            lerpHeadSteps;

    /**
     * Scales arrive in thousandths, so 250 means 0.25. Each entry stays in force for 8 client
     * ticks after arrival. With lists of unequal length, the extra items are ignored.
     */
    public static void apply(List<Integer> ids, List<Integer> scaleMilli) {
        for (int i = 0; i < ids.size() && i < scaleMilli.size(); i++) {
            SCALES.put(ids.get(i),
                    new double[] { scaleMilli.get(i) / 1000.0, clientTicks + 8 });
        }
    }

    /**
     * Returns 1 when there is no entry or it has expired. Remote players are always 1.
     */
    private static double scaleOf(Entity e) {
        double[] sl = SCALES.get(e.getId());
        if (sl == null || sl[1] < clientTicks)
            return 1;
        // of all players only the local one is scaled
        if (e instanceof net.minecraft.world.entity.player.Player)
            return e == net.minecraft.client.Minecraft.getInstance().player
                    ? sl[0]
                    : 1;
        return sl[0];
    }

    /** world() of the current client tick, and that tick; world() runs once per particle. */
    private static double world = 1;
    private static long worldTick = -1;

    /**
     * How fast the world runs around the local player: the lowest live scale of any entity other
     * than the local player (nearby targets of a slow-mo), or 1 when nothing is slowed.
     */
    public static double world() {
        if (worldTick == clientTicks) return world;
        worldTick = clientTicks;
        var player = Minecraft.getInstance().player;
        world = 1;
        for (Map.Entry<Integer, double[]> en : SCALES.entrySet()) {
            if (en.getValue()[1] >= clientTicks && (player == null || en.getKey() != player.getId()))
                world = Math.min(world, en.getValue()[0]);
        }
        return world;
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post e) {
        clientTicks++;
        // Expired entries stay up to 40 ticks before removal. Meanwhile scaleOf already treats
        // them as 1.
        if (SCALES.isEmpty())
            return;
        // drop long-expired scales
        SCALES.values().removeIf(sl -> sl[1] < clientTicks - 40);
        // buffer slowed mobs: raise the position lerp step count so their
        // server updates are spread over many ticks instead of jumping per
        // packet. Players excluded.
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null)
            return;
        try {
            // The fields are resolved on first use. Any reflection or runtime failure ends this
            // tick's pass silently.
            if (lerpSteps == null) {
                lerpSteps = field("lerpSteps");
                lerpX = field("lerpX");
                lerpY = field("lerpY");
                lerpZ = field("lerpZ");
                lerpHeadSteps = field("lerpHeadSteps");
            }
            for (java.util.Map.Entry<Integer, double[]> en : SCALES.entrySet()) {
                if (en.getValue()[1] < clientTicks)
                    continue;
                Entity ent = mc.level.getEntity(en.getKey());
                if (!(ent instanceof net.minecraft.world.entity.LivingEntity) || ent instanceof net.minecraft.world.entity.player.Player)
                    continue;
                // The 0.02 floor bounds 1/s at 50. For example, s 0.25 gives want = 5, and s 0.02
                // gives 51.
                double s = Math.max(0.02, en.getValue()[0]);
                LivingEntity le = (LivingEntity) ent;
                int st = lerpSteps.getInt(le);
                double lx = lerpX.getDouble(le), ly = lerpY.getDouble(le),
                        lz = lerpZ.getDouble(le);
                // only a running lerp towards a new target raises the budget
                double[] prev = STRETCHED.get(le);
                // A lerp is only raised once per new target. Raising it again every tick would
                // keep resetting a countdown so the mob never arrived.
                if (st > 0 && (prev == null || prev[0] != lx
                        || prev[1] != ly || prev[2] != lz)) {
                    int want = (int)Math.min(80, Math.ceil(1.0 / s) + 1);
                    // An existing larger step count is never lowered. Head steps are raised only
                    // while a head lerp is running.
                    lerpSteps.setInt(le, Math.max(st, want));
                    int hs = lerpHeadSteps.getInt(le);
                    if (hs > 0) lerpHeadSteps.setInt(le, Math.max(hs, want));
                    STRETCHED.put(le, new double[] { lx, ly, lz });
                }
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
    }

    private static java.lang.reflect.Field field(String n)
            throws NoSuchFieldException {
        java.lang.reflect.Field f = net.minecraft.world.entity.LivingEntity.class
                .getDeclaredField(n);
        f.setAccessible(true);
        return f;
    }

    /**
     * HIGHEST priority takes the snapshot before other listeners move the entity. Mobs other than
     * the local player are handled by the lerp stretch instead.
     */
    @SubscribeEvent(priority = jp.valrotix.nf.bus.api.EventPriority.HIGHEST)
    public static void entityPre(EntityTickEvent.Pre e) {
        Entity ent = e.getEntity();
        if (ent instanceof EnemyBullet)
            return;
        if (!ent.level().isClientSide || SCALES.isEmpty()
                || ent instanceof LivingEntity
                        && ent != net.minecraft.client.Minecraft.getInstance().player)
            return;
        double sc = scaleOf(ent);
        if (sc < 1.0)
            TimeSkipAccess.savePre(PRE, ent);
        // full-speed entities run the vanilla tick untouched
    }

    /**
     * LOWEST priority scales the motion after every other listener has run. It only works on a
     * snapshot taken in entityPre.
     */
    @SubscribeEvent(priority = jp.valrotix.nf.bus.api.EventPriority.LOWEST)
    public static void entityPost(EntityTickEvent.Post e) {
        Entity ent = e.getEntity();
        if (ent instanceof EnemyBullet)
            return;
        if (!ent.level().isClientSide || PRE.isEmpty() || ent instanceof LivingEntity
                        && ent != net.minecraft.client.Minecraft.getInstance().player)
            return;
        double s = scaleOf(ent);
        if (s < 1.0)
            TimeSkipAccess.applyScaled(PRE, ent, s);
        else
            PRE.remove(ent); // recovered: leave as the vanilla tick left it
    }
}
