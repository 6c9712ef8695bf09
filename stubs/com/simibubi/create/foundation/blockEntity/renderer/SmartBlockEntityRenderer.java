// Stand-in for Create's SmartBlockEntityRenderer: a safe renderer for smart block entities.
package com.simibubi.create.foundation.blockEntity.renderer;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;

public class SmartBlockEntityRenderer<T extends SmartBlockEntity> extends SafeBlockEntityRenderer<T> {

    public SmartBlockEntityRenderer(BlockEntityRendererProvider.Context context) {
    }

    /**
     * Draws nothing in this stub; Create's draws filter and link slots.
     */
    @Override
    protected void renderSafe(T blockEntity, float partialTicks, PoseStack ms, MultiBufferSource buffer, int light, int overlay) {
    }
}
