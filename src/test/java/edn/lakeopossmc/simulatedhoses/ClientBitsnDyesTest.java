/*
 * Checks, in a JVM of its own, that a red-dyed copper fluid backtank worn on the chest is drawn by
 * the mod's armor-layer hook in place of Create's layer when HoseDyeing.BITS_N_DYES is in the mod
 * list. The static block adds that entry before booting HOST, so the boot sees it. The test then
 * crafts the dyed tank, calls the private hook by reflection and counts draws through
 * SuperByteBuffer.renderCount.
 */
package edn.lakeopossmc.simulatedhoses;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;

import edn.lakeopossmc.simulatedhoses.backtank.FluidBacktankDyeingRecipe;
import edn.lakeopossmc.simulatedhoses.compat.HoseDyeing;
import edn.lakeopossmc.simulatedhoses.mixin.MixinBacktankArmorLayer;

import java.lang.reflect.Method;
import java.util.List;

import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.StandInLauncher;

import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** J40 with Bits'n'Dyes loaded on the client: its own JVM, since the mod reads the mod list while it starts. */
class ClientBitsnDyesTest {
    static final StandInLauncher HOST;

    static {
        ModList.get().add(HoseDyeing.BITS_N_DYES);
        HOST = StandInLauncher.boot(Dist.CLIENT);
    }

    @Test
    void j40_dyedWornBacktankDrawsInPlaceOfCreatesLayer() throws Exception {
        // A 2 by 1 grid holding the dye, then the tank; assemble returns the dyed tank that the
        // wearer then puts on.
        CraftingInput grid = CraftingInput.of(2, 1, List.of(new ItemStack(Items.RED_DYE), new ItemStack(HoseItems.COPPER_FLUID_BACKTANK.get())));
        ItemStack dyed = new FluidBacktankDyeingRecipe(CraftingBookCategory.EQUIPMENT).assemble(grid, HOST.level.registryAccess());
        LocalPlayer wearer = new LocalPlayer(new ClientLevel(), "Wearer");
        wearer.setItemSlot(EquipmentSlot.CHEST, dyed);
        // The hook is static (it is invoked with a null receiver) and private, so it is looked up
        // by its exact parameter list and opened with setAccessible.
        Method hook = MixinBacktankArmorLayer.class.getDeclaredMethod("simulatedhoses$renderDyed", PoseStack.class,
                MultiBufferSource.class, int.class, LivingEntity.class, EntityModel.class, CallbackInfo.class);
        hook.setAccessible(true);
        // The callback is cancellable, so a cancel by the hook shows up in isCancelled.
        CallbackInfo ci = new CallbackInfo("render", true);
        int before = SuperByteBuffer.renderCount;
        // 0xF000F0 is full-bright packed light.
        hook.invoke(null, new PoseStack(), MultiBufferSource.immediate(new ByteBufferBuilder(256)), 0xF000F0, wearer,
                new HumanoidModel<>(HumanoidModel.createRoot()), ci);
        assertTrue(ci.isCancelled(), "Create's undyed layer is skipped");
        // Exactly three draws, measured as the renderCount delta around the single hook call.
        assertEquals(before + 3, SuperByteBuffer.renderCount, "body, shaft and cogs are drawn");
    }
}
