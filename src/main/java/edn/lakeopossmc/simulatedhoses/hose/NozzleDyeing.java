package edn.lakeopossmc.simulatedhoses.hose;

import edn.lakeopossmc.simulatedhoses.fluids.Dyeing;
import edn.lakeopossmc.simulatedhoses.fluids.PaintColors;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.fluids.FluidStack;

/** Pressure nozzle dyeing: dyes the entity that was hit, or paints a block patch whose radius grows with flow. */
public final class NozzleDyeing {

    /** Below this fraction of full flow the patch does not spread. */
    private static final double NO_SPREAD_BELOW = 0.15;
    /** Largest patch radius. */
    private static final int MAX_RADIUS = 3;

    public static void apply(final ServerLevel level, final NozzleJet.Impact impact, final FluidStack fluid, final int flow) {
        final DyeColor color = PaintColors.of(fluid);
        if (color == null) {
            return;
        }
        if (impact.entity() != null) {
            // An entity hit dyes only the entity; no block patch is painted.
            Dyeing.dyeEntity(impact.entity(), color);
            return;
        }
        final BlockHitResult block = impact.block();
        if (block != null) {
            Dyeing.dyePatch(level, block.getBlockPos(), block.getDirection(), radius(flow), color);
        }
    }

    /**
     * Maps flow (0 to 250 mB) to a patch radius in [0, MAX_RADIUS]; 0 below NO_SPREAD_BELOW.
     */
    public static int radius(final int flow) {
        // Float division. For example, 100 mB gives 0.4 and ceil(1.2) = 2; 30 mB gives 0.12, under
        // 0.15, so 0. Flow over 250 is clamped to radius 3.
        final double fraction = Mth.clamp(flow / 250.0F, 0.0, 1.0);
        return fraction < NO_SPREAD_BELOW ? 0 : Math.min(MAX_RADIUS, Mth.ceil(fraction * MAX_RADIUS));
    }

    private NozzleDyeing() {
    }

}
