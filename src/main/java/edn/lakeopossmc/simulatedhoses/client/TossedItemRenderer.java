/*
 * Draws a tossed item entity that is tumbling as one item model that turns to face the camera and
 * spins; any other item entity, or a tossed one that is not tumbling, goes to the ground-item
 * renderer it extends. The model is lifted to mid-box height, turned toward the viewer's eye by
 * yaw and pitch, and then spun about Z and X at rates that depend on the tick count and a
 * per-instance value.
 */
package edn.lakeopossmc.simulatedhoses.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import edn.lakeopossmc.simulatedhoses.auger.TossedItemEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public class TossedItemRenderer extends ItemEntityRenderer {
    public TossedItemRenderer(EntityRendererProvider.Context context) { super(context); }

    @Override
    public void render(ItemEntity item, float entityYaw, float partialTicks, PoseStack pose, MultiBufferSource buffers, int packedLight) {
        // Non-tumbling items keep the ground-item look and bobbing of the parent renderer.
        if (!(item instanceof TossedItemEntity tossed) || !tossed.isTumbling()) {
            super.render(item, entityYaw, partialTicks, pose, buffers, packedLight);
            return;
        }
        ItemStack stack = item.getItem();
        if (stack.isEmpty()) return;
        pose.pushPose();
        pose.translate(0.0D, item.getBoundingBox().getYsize() / 2.0D - 0.125D, 0.0D);
        Entity camera = Minecraft.getInstance().getCameraEntity();
        if (camera != null) {
            Vec3 toEntity = item.getBoundingBox().getCenter().subtract(camera.getEyePosition(partialTicks));
            // Yaw from the horizontal offset, plus 180 so the model faces back toward the viewer;
            // an entity straight along +z from the camera gives atan2(0, 1) = 0, so it turns 180
            // degrees.
            pose.mulPose(Axis.YP.rotationDegrees((float) Math.toDegrees(Mth.atan2(toEntity.x, toEntity.z)) + 180.0F));
            // Pitch is the vertical offset against the horizontal distance, so the item also tilts
            // toward a camera above or below it.
            pose.mulPose(Axis.XP.rotationDegrees((float) Math.toDegrees(Mth.atan2(toEntity.y, Math.sqrt(toEntity.x * toEntity.x + toEntity.z * toEntity.z)))));
        }
        float spin = item.tickCount + partialTicks;
        // Spin in degrees per tick: Z turns at twice entityRandom(item, 16) and X at
        // entityRandom(item, 32); a negative value reverses the direction and zero stops that
        // axis.
        pose.mulPose(Axis.ZP.rotationDegrees(spin * 2.0F * entityRandom(item, 16)));
        pose.mulPose(Axis.XP.rotationDegrees(spin * entityRandom(item, 32)));
        Minecraft.getInstance().getItemRenderer().renderStatic(stack, ItemDisplayContext.GROUND, packedLight,
                OverlayTexture.NO_OVERLAY, pose, buffers, item.level(), 0);
        pose.popPose();
    }

    /** Per-entity-instance value derived from its identity hash; may be negative. */
    private static int entityRandom(Entity entity, int range) {
        // The product can overflow int, and Java's % keeps the sign of the dividend, so the result
        // lies strictly between -range and range.
        return System.identityHashCode(entity) * 31 % range;
    }
}
