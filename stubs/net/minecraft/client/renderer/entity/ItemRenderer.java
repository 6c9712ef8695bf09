// Stand-in for Minecraft's ItemRenderer: no item models are loaded, so it counts the stacks it is asked to draw.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class ItemRenderer {
    private int rendered;

    public void renderStatic(ItemStack stack, ItemDisplayContext displayContext, int packedLight, int packedOverlay,
                             PoseStack poseStack, MultiBufferSource buffer, @Nullable Level level, int seed) {
        // Draws nothing, while Minecraft's renderStatic renders the item's model.
        if (!stack.isEmpty()) rendered++;
    }

    public int renderedCount() {
        return rendered;
    }

    public static VertexConsumer getFoilBuffer(MultiBufferSource buffer, RenderType renderType, boolean isItem, boolean glint) {
        // The glint flag is ignored, while Minecraft layers a glint buffer over the given one.
        return buffer.getBuffer(renderType);
    }
}
