/*
 * Slows nearby projectiles on the client while the local player's Sandevistan is active. Each
 * projectile's unscaled velocity is kept in an identity map, and the entity itself only ever
 * carries a scaled copy. Before an entity ticks, pre records the base velocity (or re-derives it)
 * and writes base times the scale. After the tick, post advances the base by a scaled fraction of
 * drag and gravity and writes the scaled result again. clientTick gives every projectile back its
 * base velocity and empties the map once the player, the level or the active Sandevistan is gone.
 */
package jp.valrotix.sandevistan.client;

import java.util.IdentityHashMap;
import java.util.Map;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.client.event.ClientTickEvent;
import jp.valrotix.nf.neoforge.event.tick.EntityTickEvent;
import jp.valrotix.sandevistan.CyberwareData;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ThrowableProjectile;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;

@EventBusSubscriber(modid = "sandevistan", value = Dist.CLIENT)
public final class SmoothProjectileDilation {
    /**
     * The range is 100 blocks, squared because it is compared against distanceToSqr.
     */
    private static final double RANGE_SQR = 100.0D * 100.0D;

    /**
     * baseVelocity is the unscaled velocity; it is re-derived when the projectile changes course and
     * otherwise advanced by drag and gravity.
     */
    private static final class State {
        Vec3 baseVelocity;

        State(Vec3 base) {
            this.baseVelocity = base;
        }
    }

    /**
     * The map is keyed by reference and is shared by all three handlers. An entry exists only
     * while its projectile is being slowed.
     */
    private static final Map<Projectile, State> ACTIVE = new IdentityHashMap<>();

    private SmoothProjectileDilation() {
    }

    @SubscribeEvent
    public static void clientTick(ClientTickEvent.Post event) {
        if (ACTIVE.isEmpty())
            return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null || !SandevistanHud.isSandevistanActive(mc.player)) {
            // Writing the base velocity back lets projectiles resume full speed instead of staying
            // frozen at the slowed speed.
            for (Map.Entry<Projectile, State> e : ACTIVE.entrySet())
                e.getKey().setDeltaMovement(e.getValue().baseVelocity);
            ACTIVE.clear(); // world left / boost ended: drop session state
        }
    }

    @SubscribeEvent
    public static void pre(EntityTickEvent.Pre event) {
        Entity entity = event.getEntity();
        if (!(entity.level() instanceof ClientLevel) || !(entity instanceof Projectile projectile))
            return;

        LocalPlayer player = Minecraft.getInstance().player;
        // Projectiles owned by the player, farther than 100 blocks away, or seen while the boost
        // is off are not slowed. One that stops qualifying gets its base velocity back.
        if (player == null || !SandevistanHud.isSandevistanActive(player)
                || player.distanceToSqr(entity) > RANGE_SQR
                || projectile.getOwner() == player) {
            // not slowed: drop any state
            State dropped = ACTIVE.remove(projectile);
            if (dropped != null)
                entity.setDeltaMovement(dropped.baseVelocity);
            return;
        }

        State state = ACTIVE.get(projectile);
        if (state == null) {
            // On first sight the motion has not been scaled yet, so it becomes the base as is.
            state = new State(entity.getDeltaMovement());
            ACTIVE.put(projectile, state);
        }

        double s = timeScale(player);
        Vec3 scaled = state.baseVelocity.scale(s);
        // A motion that no longer matches the scaled base was changed by something else, so it is
        // treated as already scaled and divided by s. For example, with s = 0.1 a held motion of
        // (0, 0, -0.2) gives a new base of (0, 0, -2).
        if (isCourseCorrection(entity.getDeltaMovement(), scaled)) {
            state.baseVelocity = entity.getDeltaMovement().scale(1.0D / s);
            scaled = state.baseVelocity.scale(s);
        }
        entity.setDeltaMovement(scaled);
    }

    @SubscribeEvent
    public static void post(EntityTickEvent.Post event) {
        if (ACTIVE.isEmpty())
            return;
        Entity entity = event.getEntity();
        if (!(entity.level() instanceof ClientLevel) || !(entity instanceof Projectile projectile))
            return;
        State state = ACTIVE.get(projectile);
        if (state == null)
            return; // un-slowed entities never have state

        // Removed or grounded projectiles drop their state without a velocity restore.
        if (entity.isRemoved() || projectile.onGround()) {
            ACTIVE.remove(projectile); // impact / despawn
            return;
        }

        LocalPlayer player = Minecraft.getInstance().player;
        // 0.15 is used as the scale only when there is no local player.
        double s = player != null ? timeScale(player) : 0.15D;
        state.baseVelocity = advance(state.baseVelocity, gravity(projectile), s);
        entity.setDeltaMovement(state.baseVelocity.scale(s));
    }

    /**
     * Tiers are checked strongest first, so DEBUG wins over the others. pre divides by the result,
     * and every value returned is non-zero.
     */
    private static double timeScale(LocalPlayer player) {
        if (CyberwareData.clientInstalled(player, CyberwareData.Type.DEBUG_SANDEVISTAN))
            return 0.01D;
        if (CyberwareData.clientInstalled(player, CyberwareData.Type.DAVID_SANDEVISTAN))
            return 0.1D;
        if (CyberwareData.clientInstalled(player, CyberwareData.Type.SANDEVISTAN))
            return 0.3D;
        return 1.0D;
    }

    /** Advances the unscaled velocity by a fraction s of a tick of drag and gravity. */
    private static Vec3 advance(Vec3 velocity, double gravity, double s) {
        // Drag is 0.99 per full tick, raised to the power s so that 1/s slowed ticks compound to
        // one full tick of drag. With s = 0.1, ten steps of 0.99^0.1 give 0.99.
        double drag = Math.pow(0.99D, s);
        return new Vec3(velocity.x * drag,
                        (velocity.y - gravity * s) * drag,
                        velocity.z * drag);
    }

    /**
     * A velocity pointing well away from the held one (cosine below 0.65) that also differs noticeably
     * counts as a new course.
     */
    private static boolean isCourseCorrection(Vec3 held, Vec3 expected) {
        double heldLen = held.length();
        double baseLen = expected.length();
        if (heldLen < 0.05D || baseLen < 0.05D)
            return false; // directions are meaningless at this length
        // Example: held (0, 0, 1) and expected (1, 0, 0) give a cosine of 0 and a gap of 2, which
        // is above 0.0036, so this counts as a new course.
        double cosine = held.dot(expected) / (heldLen * baseLen);
        double gap = held.subtract(expected).lengthSqr();
        return cosine < 0.65D && gap > 0.0036D;
    }

    /**
     * Gravity per full tick, applied to the unscaled velocity and scaled by s in advance.
     */
    private static double gravity(Projectile projectile) {
        if (projectile.isNoGravity())
            return 0.0D;
        if (projectile instanceof AbstractArrow)
            return 0.05D;
        if (projectile instanceof ThrowableProjectile)
            return 0.03D;
        return 0.04D;
    }
}
