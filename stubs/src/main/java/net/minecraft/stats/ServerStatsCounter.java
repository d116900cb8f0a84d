package net.minecraft.stats;

/** Stand-in for Minecraft's {@code ServerStatsCounter}: a player's statistics on the server (not saved). */
public class ServerStatsCounter extends StatsCounter {
}
