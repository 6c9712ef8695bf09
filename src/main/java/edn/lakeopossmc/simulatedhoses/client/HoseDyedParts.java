/*
 * Gives rendering code one entry point for painting fittings, soakers and backtanks in a dye
 * colour. Most methods check HoseDyeing.isLoaded() and a non-null colour, then either forward to
 * the Bits & Dyes client classes or return the model or buffer untouched. Callers can therefore
 * always route through here, whether or not that integration is present.
 */
package edn.lakeopossmc.simulatedhoses.client;

import edn.lakeopossmc.simulatedhoses.HoseDataComponents;
import edn.lakeopossmc.simulatedhoses.HoseItems;
import edn.lakeopossmc.simulatedhoses.SimulatedHosesMod;
import edn.lakeopossmc.simulatedhoses.compat.HoseDyeing;
import edn.lakeopossmc.simulatedhoses.compat.bitsndyes.BitsnDyesBacktankClient;
import edn.lakeopossmc.simulatedhoses.compat.bitsndyes.BitsnDyesClient;
import edn.lakeopossmc.simulatedhoses.compat.bitsndyes.BitsnDyesSoaker;

import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * The coloured fittings, as one surface: a part carries a colour only when the Bits & Dyes
 * bridge is loaded and can paint it; otherwise it is left unchanged.
 */
public final class HoseDyedParts {
    /**
     * Model locations for the dyeable parts; one is passed as the part argument of dye so the
     * bridge knows which model is being painted.
     */
    public static final ResourceLocation QUICK_CONNECT = SimulatedHosesMod.asResource("block/fluid_quick_connect/fluid_quick_connect");
    public static final ResourceLocation QUICK_CONNECT_POWERED = SimulatedHosesMod.asResource("block/fluid_quick_connect/fluid_quick_connect_powered");
    public static final ResourceLocation PRESSURE_NOZZLE = SimulatedHosesMod.asResource("block/pressure_nozzle/pressure_nozzle");

    /**
     * Returns the same buffer when the integration is absent, so callers can chain it either way.
     */
    public static SuperByteBuffer dye(SuperByteBuffer buffer, BlockEntity be, ResourceLocation part) {
        return HoseDyeing.isLoaded() ? BitsnDyesClient.dye(buffer, be, part) : buffer;
    }

    /**
     * The colour comes from the soaker item's SOAKER_COLOR component; an undyed soaker keeps its
     * base model.
     */
    public static BakedModel dye(BakedModel model, ItemStack soaker) {
        DyeColor color = soaker.get(HoseDataComponents.SOAKER_COLOR);
        return color == null || !HoseDyeing.isLoaded() ? model : BitsnDyesSoaker.dye(model, color);
    }

    /**
     * Only the copper fluid backtank item reports a colour; any other stack gives null, even if it
     * carries the component.
     */
    public static @Nullable DyeColor backtankColor(ItemStack stack) {
        return HoseDyeing.isLoaded() && stack.is(HoseItems.COPPER_FLUID_BACKTANK.get())
                ? stack.get(HoseDataComponents.BACKTANK_COLOR)
                : null;
    }

    /**
     * The block entity variant is resolved wholly by HoseDyeing.
     */
    public static @Nullable DyeColor backtankColor(BlockEntity be) {
        return HoseDyeing.backtankColor(be);
    }

    /**
     * A null colour or missing integration leaves the model as is; the buffer overload below
     * follows the same rule.
     */
    public static BakedModel dyeBacktank(BakedModel model, @Nullable DyeColor color) {
        return color == null || !HoseDyeing.isLoaded() ? model : BitsnDyesBacktankClient.dye(model, color);
    }

    public static SuperByteBuffer dyeBacktank(SuperByteBuffer buffer, @Nullable DyeColor color) {
        return color == null || !HoseDyeing.isLoaded() ? buffer : BitsnDyesBacktankClient.dye(buffer, color);
    }

    /**
     * Unlike the other methods, this one goes straight to the bridge, with no load check and no
     * null-colour check.
     */
    public static SuperByteBuffer dyedBacktankBody(BlockState state, DyeColor color) {
        return BitsnDyesBacktankClient.wornBody(state, color);
    }

    /**
     * Static-only holder; not meant to be instantiated.
     */
    private HoseDyedParts() {}
}
