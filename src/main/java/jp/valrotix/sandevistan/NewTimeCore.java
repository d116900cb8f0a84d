/*
 * Times per-player slow-motion windows and sets the server tick rate from them. Two static maps
 * hold each player's System.nanoTime deadline and clamped scale. begin, beginMillis and end
 * reapply the rate at once, while extend moves only the deadline. The rate is 20 TPS times the
 * smallest stored scale, or 20 when no scale is stored. A passed deadline takes effect only when
 * clearIfIdle or end prunes it, and forceNormal drops every window.
 */
package jp.valrotix.sandevistan;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class NewTimeCore {
    public static final double SCALE = 0.15D;
    private static final float NORMAL_TPS = 20.0F;
    private static final Map<UUID, Long> ENDS = new HashMap<>();
    private static final Map<UUID, Double> SCALES = new HashMap<>();

    private NewTimeCore() {}

    public static void begin(ServerPlayer player, long ticks) {
        // Converts ticks at 20 per second into milliseconds, e.g. 60 ticks becomes 3000 ms.
        beginMillis(player, ticks * 50L);
    }

    public static void beginMillis(ServerPlayer player, long durationMillis) {
        beginMillis(player, durationMillis, SCALE);
    }

    public static void beginMillis(ServerPlayer player, long durationMillis, double scale) {
        ENDS.put(player.getUUID(), System.nanoTime() + durationMillis * 1_000_000L);
        // The scale is clamped to 0.05 through 1.0, so the default 0.15 gives 3 TPS while it is
        // the lowest stored scale.
        SCALES.put(player.getUUID(), Math.max(0.05D, Math.min(1.0D, scale)));
        applyEffectiveRate(player.getServer());
    }

    public static boolean active(ServerPlayer player) {
        return ENDS.getOrDefault(player.getUUID(), 0L) > System.nanoTime();
    }

    public static long remainingMillis(ServerPlayer player) {
        return Math.max(0L, (ENDS.getOrDefault(player.getUUID(), 0L) - System.nanoTime()) / 1_000_000L);
    }

    public static double scaleFor(ServerPlayer player) {
        return SCALES.getOrDefault(player.getUUID(), SCALE);
    }

    public static void extend(ServerPlayer player, long millis, long maximumMillis) {
        long now = System.nanoTime();
        // An expired or missing deadline counts as now. Extending by 1000 ms with a 4000 ms cap on
        // a window that ends in 3500 ms gives min(now+4000, now+4500), so 4000 ms are left.
        long stretched = Math.max(now, ENDS.getOrDefault(player.getUUID(), now)) + millis * 1_000_000L;
        long limit = now + maximumMillis * 1_000_000L;
        ENDS.put(player.getUUID(), Math.min(limit, stretched));
    }

    public static void end(ServerPlayer player) {
        ENDS.remove(player.getUUID());
        SCALES.remove(player.getUUID());
        clearIfIdle(player);
    }

    public static void clearIfIdle(ServerPlayer player) {
        ENDS.entrySet().removeIf(entry -> entry.getValue() <= System.nanoTime());
        SCALES.keySet().retainAll(ENDS.keySet());
        applyEffectiveRate(player.getServer());
    }

    public static void forceNormal(MinecraftServer server) {
        ENDS.clear();
        SCALES.clear();
        setRate(server, NORMAL_TPS);
    }

    private static void applyEffectiveRate(MinecraftServer server) {
        double scale = SCALES.values().stream().mapToDouble(Double::doubleValue).min().orElse(1.0D);
        setRate(server, (float) (NORMAL_TPS * scale));
    }

    private static void setRate(MinecraftServer server, float rate) {
        if (server != null) server.tickRateManager().setTickRate(rate);
    }
}
