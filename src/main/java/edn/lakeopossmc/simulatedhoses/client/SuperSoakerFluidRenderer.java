package edn.lakeopossmc.simulatedhoses.client;

import com.mojang.blaze3d.vertex.PoseStack;

import edn.lakeopossmc.simulatedhoses.items.SuperSoakerItem;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemStack;

/**
 * Draws the soaker's fluid in its tank window.
 */
public final class SuperSoakerFluidRenderer {

    /** How far the fluid box sits inside the window, in model pixels. */
    private static final float INSET = 0.02f;

    /** The fluid box, in model pixels, already inset. */
    private static final float X0 = 6.02f, X1 = 9.98f, Y0 = 6.52f, Y1 = 10.48f, Z0 = 9.52f, Z1 = 15.48f;

    private static final float MIN_HEIGHT = 0.5f;
    private static final float TILE = 8f;

    public static void render(ItemStack stack, PoseStack ms, MultiBufferSource buffer, int light) {
        ms.pushPose();
        // Moves from centered item space to the model's corner, where the pixel bounds are
        // measured.
        ms.translate(-.5f, -.5f, -.5f);
        WindowFluidRenderer.render(
            SuperSoakerItem.getFluid(stack), SuperSoakerItem.CAPACITY,
            X0, Y0, Z0, X1, Y1, Z1,
            MIN_HEIGHT, TILE, ms, buffer, light);
        ms.popPose();
    }

    private SuperSoakerFluidRenderer() {
    }
}
