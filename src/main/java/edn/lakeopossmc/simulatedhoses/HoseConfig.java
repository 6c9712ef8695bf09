/*
 * Builds the mod's config spec, which holds one boolean deciding whether placed hose and flexible
 * auger connectors become their own physics object, true by default.
 */
package edn.lakeopossmc.simulatedhoses;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class HoseConfig {
    public static final ModConfigSpec SPEC;
    public static final ModConfigSpec.BooleanValue CONNECTOR_SELF_ASSEMBLY;

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        CONNECTOR_SELF_ASSEMBLY = builder
            .comment("Hose connectors and flexible auger connectors turn into their own physics object when placed.",
                "Disable to have them stay attached to whatever they were placed on.")
            .define("connectorSelfAssembly", true);
        // Build only after every value is defined, because the spec captures what the builder
        // holds at this point.
        SPEC = builder.build();
    }
    private HoseConfig() {
    }
}
