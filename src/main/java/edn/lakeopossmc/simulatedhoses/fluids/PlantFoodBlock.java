/*
 * Declares the plant food liquid block as a plain LiquidBlock over the given flowing fluid, adding
 * no behaviour of its own.
 */
package edn.lakeopossmc.simulatedhoses.fluids;

import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.FlowingFluid;

/**
 * The liquid block of plant food. Its effects on entities live in PlantFoodCoating and
 * PlantFoodSounds, keyed on the fluid type, so the block itself adds nothing.
 */
public class PlantFoodBlock extends LiquidBlock {
    public PlantFoodBlock(FlowingFluid fluid, BlockBehaviour.Properties properties) {
        super(fluid, properties);
    }
}
