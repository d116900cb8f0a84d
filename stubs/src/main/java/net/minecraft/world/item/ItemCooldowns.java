package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for Minecraft's {@code ItemCooldowns}: per-item cooldowns counted in ticks. */
public class ItemCooldowns {
    private final Map<Item, int[]> cooldowns = new HashMap<>();
    private int tickCount;

    public boolean isOnCooldown(Item item) { return getCooldownPercent(item, 0f) > 0f; }

    /** Fraction of the cooldown still to run (0 when none). */
    public float getCooldownPercent(Item item, float partialTick) {
        int[] c = cooldowns.get(item);
        if (c == null) return 0f;
        float left = c[1] - (tickCount + partialTick);
        return left <= 0 ? 0f : Math.min(1f, left / (c[1] - c[0]));
    }

    /** Advances one tick and drops finished cooldowns (the owner's tick calls this). */
    public void tick() {
        tickCount++;
        cooldowns.values().removeIf(c -> c[1] <= tickCount);
    }

    public void addCooldown(Item item, int ticks) {
        if (ticks > 0) cooldowns.put(item, new int[] {tickCount, tickCount + ticks});
    }
}
