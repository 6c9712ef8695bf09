/*
 * Hooks the start of Create's backtank armor layer render. The injector reads the layer's parent
 * model and passes it, with the wearer, to a static helper. The helper asks
 * FluidBacktankRendering.renderWornDyed to draw the dyed body. When that call reports it drew, the
 * original render is cancelled. remap=false means the target method is named exactly as given.
 */
package edn.lakeopossmc.simulatedhoses.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.content.equipment.armor.BacktankArmorLayer;

import edn.lakeopossmc.simulatedhoses.client.FluidBacktankRendering;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Draws a dyed backtank worn on the body in its colour, in place of Create's undyed one.
 */
@Mixin(value = BacktankArmorLayer.class, remap = false)
public abstract class MixinBacktankArmorLayer {

    /**
     * At HEAD with cancellable: when the dyed body is drawn, Create's body is skipped; undyed
     * backtanks fall through to it unchanged.
     */
    @Inject(method = "render(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;ILnet/minecraft/world/entity/LivingEntity;FFFFFF)V",
            at = @At("HEAD"), cancellable = true)
    private void simulatedhoses$dyedBacktank(PoseStack ms, MultiBufferSource buffer, int light, LivingEntity entity,
                                             float limbSwing, float limbSwingAmount, float partialTicks,
                                             float ageInTicks, float netHeadYaw, float headPitch, CallbackInfo ci) {
        // A mixin class is not a RenderLayer to javac, so the cast goes through Object.
        simulatedhoses$renderDyed(ms, buffer, light, entity, ((RenderLayer<?, ?>) (Object) this).getParentModel(), ci);
    }

    /**
     * Only renderWornDyed's true result cancels; false, or a sleeping pose, lets Create's render
     * run as usual.
     */
    private static void simulatedhoses$renderDyed(PoseStack ms, MultiBufferSource buffer, int light,
                                                  LivingEntity entity, EntityModel<?> parent, CallbackInfo ci) {
        // A sleeping wearer falls through to Create's layer, which draws no backtank then.
        if (entity.getPose() != Pose.SLEEPING && FluidBacktankRendering.renderWornDyed(ms, buffer, light, entity, parent)) {
            // Cancelling at HEAD stops the rest of Create's render, so the backtank body is not
            // drawn a second time over the dyed one.
            ci.cancel();
        }
    }
}
