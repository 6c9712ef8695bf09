/*
 * Draws the hose strands for a hose connector block by handing its hose holder to the shared
 * strand renderer each frame, and turns off both off-screen and distance culling so strands stay
 * visible.
 */
package edn.lakeopossmc.simulatedhoses.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.foundation.blockEntity.renderer.SafeBlockEntityRenderer;

import edn.lakeopossmc.simulatedhoses.blocks.HoseConnectorBlockEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.phys.Vec3;

/**
 * Renders the hose strands held by a hose connector's block entity.
 */
public class HoseConnectorRenderer extends SafeBlockEntityRenderer<HoseConnectorBlockEntity> {

    /**
     * The provider context is not needed, since all drawing goes through static HoseStrandRenderer
     * calls.
     */
    public HoseConnectorRenderer(BlockEntityRendererProvider.Context ignored) {}

    /**
     * Returning true keeps the renderer running when the connector block itself is off screen, so
     * a strand that reaches into view is still drawn.
     */
    @Override
    public boolean shouldRenderOffScreen(HoseConnectorBlockEntity be) {
        return true;
    }

    @Override
    public boolean shouldRender(HoseConnectorBlockEntity be, Vec3 pos) {
        // Accepting every camera position means strands are not culled by distance from the block.
        return true;
    }

    @Override
    protected void renderSafe(
            HoseConnectorBlockEntity be, float partialTicks, PoseStack ms, MultiBufferSource buffer, int light, int overlay
    ) {
        // Both the block entity and its hose holder are passed, and partialTicks lets the strand
        // be interpolated between ticks.
        HoseStrandRenderer.render(be, be.getHoseHolder(), partialTicks, ms, buffer);
    }
}
