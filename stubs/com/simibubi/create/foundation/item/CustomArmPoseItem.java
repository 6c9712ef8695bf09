// Stand-in for Create's CustomArmPoseItem: an item that may pick the holder's arm pose.
package com.simibubi.create.foundation.item;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.InteractionHand;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public interface CustomArmPoseItem {

    default @Nullable HumanoidModel.ArmPose getArmPose(ItemStack stack, AbstractClientPlayer player, InteractionHand hand) {
        return null;
    }
}
