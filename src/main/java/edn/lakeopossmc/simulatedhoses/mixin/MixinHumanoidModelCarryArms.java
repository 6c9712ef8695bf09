/*
 * Runs after every HumanoidModel.setupAnim call and hands the entity and the model to
 * HoseCarryArms.pose, so its arm rotations replace the ones just set. The injection never cancels,
 * and the static helper filters out entities that are not players.
 */
package edn.lakeopossmc.simulatedhoses.mixin;

import edn.lakeopossmc.simulatedhoses.client.HoseCarryArms;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Applies the hose carry and dual soaker arm poses after the humanoid arms are set up.
 */
@Mixin(value = HumanoidModel.class, remap = false)
public abstract class MixinHumanoidModelCarryArms {

    /**
     * At TAIL the vanilla arm poses are set; a player model copies the arms to its sleeves after
     * this returns.
     */
    @Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V", at = @At("TAIL"))
    private void simulatedhoses$carryArms(LivingEntity entity, float limbSwing, float limbSwingAmount,
                                          float ageInTicks, float netHeadYaw, float headPitch, CallbackInfo ci) {
        // A mixin class is not a HumanoidModel to javac, so the cast goes through Object.
        simulatedhoses$pose(entity, (HumanoidModel<?>) (Object) this);
    }

    /**
     * Called after the vanilla arm rotations are in place, so whatever HoseCarryArms.pose writes
     * is what gets rendered.
     */
    private static void simulatedhoses$pose(LivingEntity entity, HumanoidModel<?> model) {
        // Only players carry hoses or hold soakers; other humanoids keep their arms.
        if (entity instanceof Player player) {
            // Runs on every animation setup of a player's model, so the pose is applied anew each
            // time the arms are set up.
            HoseCarryArms.pose(player, model);
        }
    }
}
