// Stand-in for Minecraft's HumanoidModel: head, body, arms and legs with the walk and look pose computed.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

public class HumanoidModel<T extends LivingEntity> extends EntityModel<T> {
    public final ModelPart head;
    public final ModelPart hat;
    public final ModelPart body;
    public final ModelPart rightArm;
    public final ModelPart leftArm;
    public final ModelPart rightLeg;
    public final ModelPart leftLeg;
    public ArmPose leftArmPose = ArmPose.EMPTY;
    public ArmPose rightArmPose = ArmPose.EMPTY;
    public boolean crouching;

    public HumanoidModel(ModelPart root) {
        this.head = root.getChild("head");
        this.hat = root.getChild("hat");
        this.body = root.getChild("body");
        this.rightArm = root.getChild("right_arm");
        this.leftArm = root.getChild("left_arm");
        this.rightLeg = root.getChild("right_leg");
        this.leftLeg = root.getChild("left_leg");
    }

    /** The part tree of a humanoid at its rest pivots (pixels), without cubes. */
    public static ModelPart createRoot() {
        Map<String, ModelPart> parts = new LinkedHashMap<>();
        parts.put("head", part(0, 0, 0));
        parts.put("hat", part(0, 0, 0));
        parts.put("body", part(0, 0, 0));
        parts.put("right_arm", part(-5, 2, 0));
        parts.put("left_arm", part(5, 2, 0));
        parts.put("right_leg", part(-1.9F, 12, 0));
        parts.put("left_leg", part(1.9F, 12, 0));
        return new ModelPart(parts);
    }

    private static ModelPart part(float x, float y, float z) {
        ModelPart part = new ModelPart(Map.of());
        part.setPos(x, y, z);
        return part;
    }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        head.yRot = (float) Math.toRadians(netHeadYaw);
        head.xRot = (float) Math.toRadians(headPitch);
        body.yRot = 0.0F;
        rightArm.xRot = Mth.cos(limbSwing * 0.6662F + Mth.PI) * 2.0F * limbSwingAmount * 0.5F;
        leftArm.xRot = Mth.cos(limbSwing * 0.6662F) * 2.0F * limbSwingAmount * 0.5F;
        rightArm.yRot = 0.0F;
        leftArm.yRot = 0.0F;
        rightArm.zRot = 0.0F;
        leftArm.zRot = 0.0F;
        rightLeg.xRot = Mth.cos(limbSwing * 0.6662F) * 1.4F * limbSwingAmount;
        leftLeg.xRot = Mth.cos(limbSwing * 0.6662F + Mth.PI) * 1.4F * limbSwingAmount;
        rightLeg.yRot = 0.0F;
        leftLeg.yRot = 0.0F;
        // Only CROSSBOW_HOLD moves the arms here; Minecraft also poses the other arm poses, the
        // attack swing from attackTime and the crouch, none of which this stub reads.
        if (rightArmPose == ArmPose.CROSSBOW_HOLD || leftArmPose == ArmPose.CROSSBOW_HOLD) {
            boolean rightHolds = rightArmPose == ArmPose.CROSSBOW_HOLD;
            ModelPart holding = rightHolds ? rightArm : leftArm;
            ModelPart other = rightHolds ? leftArm : rightArm;
            holding.yRot = (rightHolds ? -0.3F : 0.3F) + head.yRot;
            other.yRot = (rightHolds ? 0.6F : -0.6F) + head.yRot;
            holding.xRot = -Mth.HALF_PI + head.xRot + 0.1F;
            other.xRot = -1.5F + head.xRot;
        }
        hat.xRot = head.xRot;
        hat.yRot = head.yRot;
    }

    protected List<ModelPart> parts() {
        return List.of(head, hat, body, rightArm, leftArm, rightLeg, leftLeg);
    }

    @Override
    public void renderToBuffer(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, int color) {
        for (ModelPart part : parts()) part.render(poseStack, buffer, packedLight, packedOverlay, color);
    }

    public enum ArmPose {
        EMPTY,
        ITEM,
        BLOCK,
        BOW_AND_ARROW,
        THROW_SPEAR,
        CROSSBOW_CHARGE,
        CROSSBOW_HOLD,
        SPYGLASS,
        TOOT_HORN,
        BRUSH;
    }
}
