package net.minecraft.client;

/** Stand-in for Minecraft's {@code DeltaTracker}: the partial tick of the frame being drawn. */
public interface DeltaTracker {
    /** A tracker at the end of a tick (partial tick 1). */
    DeltaTracker ONE = runsNormally -> 1.0F;

    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
