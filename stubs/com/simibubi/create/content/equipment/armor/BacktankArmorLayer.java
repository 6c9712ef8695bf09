// Stand-in for Create's BacktankArmorLayer: draws a worn backtank's block model (body, shaft, cogs) on the wearer's back.
package com.simibubi.create.content.equipment.armor;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.createmod.catnip.render.CachedBuffers;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public class BacktankArmorLayer<T extends LivingEntity, M extends EntityModel<T>> extends RenderLayer<T, M> {

    public BacktankArmorLayer(RenderLayerParent<T, M> renderer) {
        super(renderer);
    }

    @Override
    public void render(PoseStack ms, MultiBufferSource buffer, int light, T entity, float limbSwing, float limbSwingAmount,
                       float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
        if (entity.getPose() == Pose.SLEEPING) return;
        ItemStack worn = entity.getItemBySlot(EquipmentSlot.CHEST);
        if (!(worn.getItem() instanceof BacktankItem item)) return;
        BlockState state = item.getBlock().defaultBlockState().setValue(BacktankBlock.HORIZONTAL_FACING, Direction.SOUTH);
        VertexConsumer vc = buffer.getBuffer(Sheets.cutoutBlockSheet());
        // Nothing is moved, turned or scaled between push and pop, so the model is drawn at the
        // entity's origin; Create's layer follows the body model and spins the cogs.
        ms.pushPose();
        CachedBuffers.block(state).disableDiffuse().light(light).renderInto(ms, vc);
        CachedBuffers.partial(BacktankRenderer.getShaftModel(state), state).disableDiffuse().light(light).renderInto(ms, vc);
        CachedBuffers.partial(BacktankRenderer.getCogsModel(state), state).disableDiffuse().light(light).renderInto(ms, vc);
        ms.popPose();
    }
}
