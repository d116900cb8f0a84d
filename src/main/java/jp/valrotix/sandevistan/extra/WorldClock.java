package jp.valrotix.sandevistan.extra;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.TickRateManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ServerLevelData;
import jp.valrotix.nf.bus.api.EventPriority;
import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.EventHooks;
import jp.valrotix.nf.neoforge.event.tick.LevelTickEvent;
import jp.valrotix.nf.neoforge.event.tick.ServerTickEvent;

/**
 * Slows the world while a sandevistan is active.
 *
 * Each game tick the lowest world scale of all active users is added to an
 * accumulator; ticks that do not complete a whole step are skipped by
 * switching off the TickRateManager's game elements for the level tick.
 *
 * After a skipped level tick, the overworld game time still advances,
 * living non-exempt entities count down their hurt cooldowns, and other
 * non-exempt, non-passenger entities in ticking chunks get one tick via
 * {@link #tickScaled}. Game elements are switched back on at the end of
 * the server tick.
 *
 * Other systems can compensate for skipped ticks via {@link #scale()}.
 */
@EventBusSubscriber(modid = "sandevistan")
public final class WorldClock {
    private WorldClock() {}

    /**
     * This state is static and shared by all levels, because the TickRateManager belongs to the
     * server.
     */
    private static double scale = 1.0;
    private static double acc = 0.0;
    private static boolean skipping = false;
    private static boolean held = false;
    /**
     * MIN_VALUE never matches a real tick count, so the first tick always decides.
     */
    private static int decided = Integer.MIN_VALUE;
    private static java.lang.reflect.Field runField;

    /** time scale this game tick: 1.0 normal, lower while a sandevistan is active */
    public static double scale() { return scale; }
    public static boolean active() { return scale < 1.0; }
    public static boolean skipping() { return skipping; }

    /** Players and anything carrying a player keep real time. */
    public static boolean exempt(Entity e) {
        return e instanceof Player || e.countPlayerPassengers() > 0;
    }

    /** The lowest world scale among active sandevistan users, at least 0.001. */
    public static double target(net.minecraft.server.MinecraftServer server) {
        double s = 1.0;
        if (!jp.valrotix.sandevistan.NewSandevistanRuntime.hasAnyActive()) {
            // fast path: with nobody switching the world keeps NORMAL
            return s;
        }
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (jp.valrotix.sandevistan.NewSandevistanRuntime.active(p))
                s = Math.min(s, jp.valrotix.sandevistan.NewSandevistanRuntime.selectiveWorldScale(p));
        }
        // The floor of 0.001 means the world steps at least once every 1000 game ticks.
        return Math.max(0.001, s);
    }

    /** one decision per game tick, shared by all level hooks of this tick */
    static void decide(net.minecraft.server.MinecraftServer server) {
        int t = server.getTickCount();
        // Every level fires its own pre tick, so only the first level in a server tick decides and
        // the rest reuse that result.
        if (t == decided) return;
        decided = t;
        scale = target(server);
        skipping = false;
        if (scale < 1.0) {
            acc += scale;
            // Example at scale 0.25: acc goes 0.25, 0.5, 0.75 (skipped), then 1.0 (ticks, back to
            // 0), so one tick in four runs. The 1e-9 margin absorbs rounding, such as ten
            // additions of 0.1 summing just below 1.
            if (acc >= 1.0 - 1e-9) acc -= 1.0;
            else skipping = true; // this game tick does not tick the world
        } else acc = 0.0;
    }

    private static java.lang.reflect.Field run() throws ReflectiveOperationException {
        if (runField == null) {
            // TickRateManager's runGameElements by name, else its first
            // non-static boolean field
            java.lang.reflect.Field f = null;
            try {
                f = TickRateManager.class.getDeclaredField("runGameElements");
            } catch (NoSuchFieldException ignored) {
                for (java.lang.reflect.Field c : TickRateManager.class.getDeclaredFields()) {
                    if (c.getType() == boolean.class && !java.lang.reflect.Modifier.isStatic(c.getModifiers())) {
                        f = c;
                        break;
                    }
                }
                // The NoSuchFieldException is rethrown and then swallowed by setRuns, which leaves
                // the world running.
                if (f == null) throw ignored;
            }
            f.setAccessible(true);
            runField = f;
        }
        return runField;
    }

    static void setRuns(TickRateManager trm, boolean runs) {
        try {
            run().setBoolean(trm, runs);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // never let reflection trouble take the server tick down
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void levelPre(LevelTickEvent.Pre e) {
        if (!(e.getLevel() instanceof ServerLevel level)) return;
        MinecraftServer server = level.getServer();
        decide(server);
        TickRateManager trm = server.tickRateManager();
        // a tick manager that is not running normally (e.g. /tick freeze) is left alone
        if (!skipping || held || !trm.runsNormally()) return;
        setRuns(trm, false);
        held = true;
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void levelPost(LevelTickEvent.Post e) {
        if (!held || !(e.getLevel() instanceof ServerLevel level)) return;
        // game time keeps running on skipped ticks
        if (level.dimension() == Level.OVERWORLD && level.getLevelData() instanceof ServerLevelData data) {
            // Game time is advanced once per skipped tick, and only from the overworld's post
            // tick.
            data.setGameTime(data.getGameTime() + 1);
        }
        // Entities are copied into a list first, so ones spawned or removed by tickScaled do not
        // disturb the iteration.
        List<Entity> live = new ArrayList<>();
        for (Entity en : level.getAllEntities()) {
            if (en != null && !en.isRemoved() && !exempt(en)) live.add(en);
        }
        for (Entity en : live) {
            // An entity may have been removed by one ticked earlier in this loop.
            if (en.isRemoved()) continue;
            if (en instanceof LivingEntity le) {
                // living entities only count down their hurt cooldowns
                if (le.invulnerableTime > 0) le.invulnerableTime--;
                if (le.hurtTime > 0) le.hurtTime--;
            } else if (en.getVehicle() == null && level.isPositionEntityTicking(en.blockPosition())) {
                tickScaled(en);
            }
        }
    }

    /** Ticks a single entity, firing the NeoForge entity tick events. */
    static void tickScaled(Entity en) {
        try {
            // The old position is saved before the tick, as a normal level tick does, so movement
            // interpolates from the right place.
            en.setOldPosAndRot();
            en.tickCount++;
            // A cancelled pre event skips both the tick and the post event.
            if (EventHooks.fireEntityTickPre(en).isCanceled()) return;
            en.tick();
            EventHooks.fireEntityTickPost(en);
        } catch (RuntimeException ignored) {
            // one broken entity must not abort the level tick
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void serverPost(ServerTickEvent.Post e) {
        // LOWEST priority puts the restore after other post handlers, and it happens only if this
        // tick switched the elements off.
        if (!held) return;
        // switch the game elements back on for the next tick
        held = false;
        setRuns(e.getServer().tickRateManager(), true);
    }
}
