// Stand-in for Create's NetheriteBacktankFirstPersonRenderer: whether the first-person netherite arm is drawn, set each client tick.
package com.simibubi.create.content.equipment.armor;

import com.simibubi.create.AllItems;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.EquipmentSlot;

public class NetheriteBacktankFirstPersonRenderer {

    private static boolean rendererActive = false;

    public static void clientTick() {
        Minecraft mc = Minecraft.getInstance();
        // Nothing here draws the arm, unlike Create's renderer.
        rendererActive = mc.player != null && AllItems.NETHERITE_BACKTANK.isIn(mc.player.getItemBySlot(EquipmentSlot.CHEST));
    }
}
