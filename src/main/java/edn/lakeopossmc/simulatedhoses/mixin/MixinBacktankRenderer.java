/*
 * Redirects the cogs and shaft model lookups of Create's backtank renderer for fluid backtanks.
 * Each injector checks the state's block at the head of the lookup and, for a fluid backtank,
 * returns the model the renderer picks for the matching plain backtank state built by plain. Any
 * other block falls through to the normal lookup.
 */
package edn.lakeopossmc.simulatedhoses.mixin;

import com.simibubi.create.content.equipment.armor.BacktankBlock;
import com.simibubi.create.content.equipment.armor.BacktankRenderer;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import edn.lakeopossmc.simulatedhoses.backtank.FluidBacktankBlock;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Makes fluid backtanks use the cogs and shaft models of their plain backtank counterpart,
 * keeping the facing of the rendered state.
 */
@Mixin(value = BacktankRenderer.class, remap = false)
public abstract class MixinBacktankRenderer {

    @Inject(method = "getCogsModel", at = @At("HEAD"), cancellable = true)
    private static void simulatedhoses$fluidBacktankCogs(BlockState state, CallbackInfoReturnable<PartialModel> cir) {
        if (state.getBlock() instanceof FluidBacktankBlock block) {
            // The same static lookup is called again with the plain state, so it re-enters this
            // injector; the plain state's block then decides which model comes back.
            cir.setReturnValue(BacktankRenderer.getCogsModel(plain(block, state)));
        }
    }

    @Inject(method = "getShaftModel", at = @At("HEAD"), cancellable = true)
    private static void simulatedhoses$fluidBacktankShaft(BlockState state, CallbackInfoReturnable<PartialModel> cir) {
        if (state.getBlock() instanceof FluidBacktankBlock block) {
            cir.setReturnValue(BacktankRenderer.getShaftModel(plain(block, state)));
        }
    }

    /**
     * Only the horizontal facing is carried over, and every other property takes the plain block's
     * default; for example, a fluid backtank facing east becomes the plain default state facing
     * east.
     */
    private static BlockState plain(FluidBacktankBlock block, BlockState state) {
        return block.plain().defaultBlockState().setValue(BacktankBlock.HORIZONTAL_FACING,
                state.getValue(BacktankBlock.HORIZONTAL_FACING));
    }
}
