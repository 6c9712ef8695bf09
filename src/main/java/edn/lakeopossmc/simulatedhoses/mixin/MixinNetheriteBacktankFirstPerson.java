/*
 * Hooks the end of Create's netherite backtank first-person client tick so that its shadowed
 * static renderer flag is also set when the local player's chest slot holds a netherite fluid
 * backtank. Create's own tick logic runs first, and this check only adds a further case in which
 * the flag is set.
 */
package edn.lakeopossmc.simulatedhoses.mixin;

import com.simibubi.create.content.equipment.armor.NetheriteBacktankFirstPersonRenderer;

import edn.lakeopossmc.simulatedhoses.backtank.FluidBacktankItem;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.EquipmentSlot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Activates Create's netherite backtank first-person renderer when the local player wears a
 * netherite fluid backtank in the chest slot.
 */
@Mixin(value = NetheriteBacktankFirstPersonRenderer.class, remap = false)
public abstract class MixinNetheriteBacktankFirstPerson {

    @Shadow
    private static boolean rendererActive;

    @Inject(method = "clientTick", at = @At("TAIL"))
    private static void simulatedhoses$netheriteFluidBacktank(CallbackInfo ci) {
        Minecraft mc = Minecraft.getInstance();
        // This only sets the flag and never clears it, and it skips the work when the flag is
        // already true. A null player, as when no world is loaded, skips the slot check.
        if (!rendererActive && mc.player != null && mc.player.getItemBySlot(EquipmentSlot.CHEST).getItem() instanceof FluidBacktankItem.Netherite) {
            rendererActive = true;
        }
    }
}
