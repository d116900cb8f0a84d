package net.minecraft.world.level.storage.loot.providers.number;

import net.minecraft.util.RandomSource;

/** Stand-in for Minecraft's {@code UniformGenerator}: a number drawn evenly between min and max. */
public record UniformGenerator(float min, float max) implements NumberProvider {
    public static UniformGenerator between(float min, float max) { return new UniformGenerator(min, max); }

    @Override public float getFloat(RandomSource random) { return min + random.nextFloat() * (max - min); }
    /** A whole number from min to max, both included. */
    @Override public int getInt(RandomSource random) {
        int lo = Math.round(min), hi = Math.round(max);
        return hi <= lo ? lo : lo + random.nextInt(hi - lo + 1);
    }
}
