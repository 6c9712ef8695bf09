// Stand-in for Minecraft's Fluid: a fluid kind with its default state, bucket and NeoForge fluid type.
package net.minecraft.world.level.material;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.FluidType;

public abstract class Fluid {
    private final FluidState defaultFluidState = new FluidState(this, 8);

    public final FluidState defaultFluidState() {
        return defaultFluidState;
    }

    public abstract Item getBucket();

    /**
     * Defaults to false here, whereas Minecraft makes every fluid define isSource.
     */
    public boolean isSource(FluidState state) {
        return false;
    }

    protected abstract BlockState createLegacyBlock(FluidState state);

    public abstract FluidType getFluidType();

    public boolean isSame(Fluid fluid) {
        return fluid == this;
    }

    public boolean is(TagKey<Fluid> tag) {
        return BuiltInRegistries.FLUID.wrapAsHolder(this).is(tag);
    }

    @Override
    public String toString() {
        return "Fluid{" + BuiltInRegistries.FLUID.getResourceKey(this).map(k -> k.location().toString()).orElse(getClass().getSimpleName()) + "}";
    }
}
