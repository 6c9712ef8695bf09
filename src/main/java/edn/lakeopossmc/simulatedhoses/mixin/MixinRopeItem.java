/*
 * Runs after the rope item's attachment check and turns an accepted result into a rejection when
 * the block position has a hose holder behavior.
 */
package edn.lakeopossmc.simulatedhoses.mixin;

import dev.simulated_team.simulated.content.items.rope.RopeItem.RopeItem;

import edn.lakeopossmc.simulatedhoses.hose.HoseHolderBehavior;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Rejects rope attachment to any block that has a hose holder.
 */
@Mixin(value = RopeItem.class, remap = false)
public abstract class MixinRopeItem {

    @Inject(method = "isValidRopeAttachment", at = @At("RETURN"), cancellable = true)
    private static void simulatedhoses$rejectHoseHolders(Level level, BlockPos blockPos, CallbackInfoReturnable<Boolean> cir) {
        // A false result is left alone, so the hose holder lookup runs only for positions the
        // original check already accepted.
        if (cir.getReturnValueZ() && HoseHolderBehavior.get(level, blockPos) != null) {
            cir.setReturnValue(false);
        }
    }
}
