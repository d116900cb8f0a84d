package net.minecraft.world.flag;

import java.util.Set;

/** Stand-in for Minecraft's {@code FeatureFlagSet}: a set of enabled feature names. */
public final class FeatureFlagSet {
    /**
     * Plain names here, while Minecraft keeps a bitmask over a flag universe.
     */
    private final Set<String> flags;

    private FeatureFlagSet(Set<String> flags) { this.flags = Set.copyOf(flags); }

    public static FeatureFlagSet of(String... flags) { return new FeatureFlagSet(Set.of(flags)); }

    @Override public boolean equals(Object o) { return o instanceof FeatureFlagSet f && f.flags.equals(flags); }
    @Override public int hashCode() { return flags.hashCode(); }
    @Override public String toString() { return "FeatureFlagSet" + flags; }
}
