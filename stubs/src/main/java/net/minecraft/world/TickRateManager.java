package net.minecraft.world;

/** Stand-in for Minecraft's {@code TickRateManager}: whether game elements run this tick. */
public class TickRateManager {
    protected boolean runGameElements = true;

    public boolean runsNormally() { return runGameElements; }
}
