// Stand-in for Minecraft's FeatureFlags: only the members this mod calls.
package net.minecraft.world.flag;

public final class FeatureFlags {
    public static final FeatureFlagSet DEFAULT_FLAGS = FeatureFlagSet.of();
    public static final FeatureFlagSet VANILLA_SET = FeatureFlagSet.of();

    private FeatureFlags() {
    }
}
