package net.minecraft.world.flag;

/** Stand-in for Minecraft's {@code FeatureFlags}: the default (vanilla) flag set. */
public final class FeatureFlags {
    public static final FeatureFlagSet VANILLA_SET = FeatureFlagSet.of("vanilla");
    public static final FeatureFlagSet DEFAULT_FLAGS = VANILLA_SET;

    private FeatureFlags() {}
}
