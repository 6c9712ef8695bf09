package edn.lakeopossmc.simulatedhoses.auger;

import com.simibubi.create.api.stress.BlockStressValues;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

/**
 * Auger stress impacts, read from the value Create's registry holds for Simulated's
 * auger shaft.
 */
public final class AugerStress {
    /** How much of Simulated's shaft cost one segment draws. */
    private static final double SEGMENT_SHARE = 2.0 / 3.0;

    private static final ResourceLocation AUGER_SHAFT = ResourceLocation.fromNamespaceAndPath("simulated", "auger_shaft");

    public static double augerShaft() {
        // Read on every call, so it follows whatever value Create holds for the shaft at that
        // moment.
        return BlockStressValues.getImpact(BuiltInRegistries.BLOCK.get(AUGER_SHAFT));
    }

    public static double segment() {
        // For example, a shaft impact of 3.0 gives 2.0 per segment.
        return augerShaft() * SEGMENT_SHARE;
    }

    private AugerStress() {}
}
