package edn.lakeopossmc.simulatedhoses.mixin;

import edn.lakeopossmc.simulatedhoses.fluids.PlantFoodCoating;
import edn.lakeopossmc.simulatedhoses.fluids.PlantFoodSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Adds the plant food footstep sound after an entity's regular step sound.
 */
@Mixin(value = Entity.class, remap = false)
public abstract class MixinEntityStepSound {

    /**
     * Plays the extra footstep only for entities coated in plant food.
     */
    @Inject(method = "playStepSound",
            at = @At("TAIL"))
    private void simulatedhoses$plantFoodStep(BlockPos pos, BlockState state, CallbackInfo ci) {
        // A mixin class is not an Entity to javac, so the cast to Entity goes through Object.
        Entity self = (Entity) (Object) this;
        // At TAIL the regular step sound has already played; entities without a coating get only
        // that sound.
        if (PlantFoodCoating.isCoated(self)) {
            PlantFoodSounds.footstep(self);
        }
    }
}
