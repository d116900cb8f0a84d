package net.minecraft.util;

import java.util.Random;

/** Stand-in for Minecraft's {@code RandomSource}, over {@link java.util.Random}. */
public interface RandomSource {
    static RandomSource create() { return new Impl(new Random()); }

    static RandomSource create(long seed) { return new Impl(new Random(seed)); }

    /**
     * Only these draws are offered; Minecraft's RandomSource also has setSeed, fork and range
     * helpers such as nextIntBetweenInclusive.
     */
    int nextInt();
    int nextInt(int bound);
    long nextLong();
    float nextFloat();
    double nextDouble();
    boolean nextBoolean();
    double nextGaussian();

    /** The stand-in's one implementation. */
    record Impl(Random random) implements RandomSource {
        @Override public int nextInt() { return random.nextInt(); }
        @Override public int nextInt(int bound) { return random.nextInt(bound); }
        @Override public long nextLong() { return random.nextLong(); }
        @Override public float nextFloat() { return random.nextFloat(); }
        @Override public double nextDouble() { return random.nextDouble(); }
        @Override public boolean nextBoolean() { return random.nextBoolean(); }
        @Override public double nextGaussian() { return random.nextGaussian(); }
    }
}
