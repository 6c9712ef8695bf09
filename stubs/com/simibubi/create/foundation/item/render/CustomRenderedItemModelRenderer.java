// Stand-in for Create's CustomRenderedItemModelRenderer: an item renderer that draws around the item's own model.
package com.simibubi.create.foundation.item.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public abstract class CustomRenderedItemModelRenderer {

    public void renderByItem(ItemStack stack, BakedModel original, ItemDisplayContext transformType, PoseStack ms,
                             MultiBufferSource buffer, int light, int overlay) {
        ms.pushPose();
        ms.translate(0.5F, 0.5F, 0.5F);
        // The PartialItemModelRenderer made here only records models and draws nothing, unlike
        // Create's, which draws the item's models into the buffer.
        render(stack, new CustomRenderedItemModel(original), new PartialItemModelRenderer(), transformType, ms, buffer, light, overlay);
        ms.popPose();
    }

    protected abstract void render(ItemStack stack, CustomRenderedItemModel model, PartialItemModelRenderer renderer,
                                   ItemDisplayContext transformType, PoseStack ms, MultiBufferSource buffer, int light, int overlay);
}
