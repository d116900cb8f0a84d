package net.minecraft.server;

import net.minecraft.world.TickRateManager;

/** Stand-in for Minecraft's {@code ServerTickRateManager}: holds the server's tick rate (20 by default). */
public class ServerTickRateManager extends TickRateManager {
    private float tickrate = 20.0F;

    public float tickrate() { return tickrate; }

    public void setTickRate(float rate) { this.tickrate = Math.max(rate, 1.0F); }
}
