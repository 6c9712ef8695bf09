/*
 * Draws the soaker in layers: the dyed base model, the tank fluid, the backtank hose piece, then
 * the cog, rubber and tip. Each moving part gets its own pushed pose so its transform doesn't leak
 * into the next. The matrix is passed to SuperSoakerClient first, so the third-person nozzle tip
 * is recorded before any part moves. Animation comes from the per-hand state SuperSoakerClient
 * ticks; with no match, only the idle cog spin applies.
 */
package edn.lakeopossmc.simulatedhoses.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.simibubi.create.foundation.item.render.CustomRenderedItemModel;
import com.simibubi.create.foundation.item.render.CustomRenderedItemModelRenderer;
import com.simibubi.create.foundation.item.render.PartialItemModelRenderer;

import net.createmod.catnip.animation.AnimationTickHolder;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class SuperSoakerItemRenderer extends CustomRenderedItemModelRenderer {

    /** The cog's idle spin per render tick, in degrees. */
    private static final float IDLE_SPIN = -2.5f;
    /**
     * The cog's pivot height, in model units.
     */
    private static final float COG_CENTER = 2f / 64f;

    @Override
    protected void render(ItemStack stack, CustomRenderedItemModel model,
                          PartialItemModelRenderer renderer,
                          ItemDisplayContext transformType, PoseStack ms,
                          MultiBufferSource buffer, int light, int overlay) {
        renderer.render(HoseDyedParts.dye(model.getOriginalModel(), stack), light);

        SuperSoakerFluidRenderer.render(stack, ms, buffer, light);

        BacktankHoseRenderer.soakerDrawn(stack, transformType, ms, buffer, light);

        // Records the nozzle tip on the matrix the item is drawn with.
        SuperSoakerClient.tipDrawn(stack, transformType, ms);

        float pt = AnimationTickHolder.getPartialTicks();
        SuperSoakerClient.Animation anim = SuperSoakerClient.animationFor(stack, transformType);
        // IDLE_SPIN is negative, and subtracting the animated spin turns the cog the same way; at
        // render time 100 the idle part alone is -250 degrees.
        float spinAngle = AnimationTickHolder.getRenderTime() * IDLE_SPIN;
        float rubberOffset = 0f;
        float tipOffset = 0f;
        if (anim != null) {
            spinAngle -= anim.getSpin(pt);
            rubberOffset = anim.getRubber(pt);
            tipOffset = anim.getTip(pt);
        }
        // Keeps the angle within one turn; an idle -500 becomes -140.
        spinAngle %= 360f;

        ms.pushPose();
        // Rotates about the cog's pivot height, not the model origin.
        ms.translate(0f, COG_CENTER, 0f);
        ms.mulPose(Axis.ZP.rotationDegrees(spinAngle));
        ms.translate(0f, -COG_CENTER, 0f);
        renderer.render(
            HoseDyedParts.dye(HosePartialModels.SUPER_SOAKER_COG.get(), stack), light);
        ms.popPose();

        ms.pushPose();
        // Offsets are in model pixels, so dividing by 16 gives model units; a press of 0.5 moves
        // the rubber 1/32.
        ms.translate(0f, 0f, rubberOffset / 16f);
        renderer.render(
            HoseDyedParts.dye(HosePartialModels.SUPER_SOAKER_RUBBER.get(), stack), light);
        ms.popPose();

        ms.pushPose();
        ms.translate(0f, 0f, tipOffset / 16f);
        renderer.render(
            HoseDyedParts.dye(HosePartialModels.SUPER_SOAKER_TIP.get(), stack), light);
        ms.popPose();
    }

}
