// Stand-in for Minecraft's Fluids: the vanilla fluids (empty, water, lava), registered under minecraft:.
package net.minecraft.world.level.material;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.FluidType;

public final class Fluids {
    private static final FluidType EMPTY_TYPE = new FluidType(FluidType.Properties.create().descriptionId("block.minecraft.air"));
    /**
     * Water's type here omits canConvertToSource, which NeoForge sets to true for water.
     */
    private static final FluidType WATER_TYPE = new FluidType(FluidType.Properties.create().descriptionId("block.minecraft.water").canExtinguish(true).canHydrate(true).canSwim(true).canDrown(true).supportsBoating(true));
    /**
     * Only light, density and viscosity are set for lava here, whereas NeoForge's lava type also
     * sets a temperature of 1300, among others.
     */
    private static final FluidType LAVA_TYPE = new FluidType(FluidType.Properties.create().descriptionId("block.minecraft.lava").lightLevel(15).density(3000).viscosity(6000));

    public static final Fluid EMPTY = register("empty", new Fluid() {
        @Override
        public Item getBucket() {
            return Items.AIR;
        }

        @Override
        protected BlockState createLegacyBlock(FluidState state) {
            return Blocks.AIR.defaultBlockState();
        }

        @Override
        public FluidType getFluidType() {
            return EMPTY_TYPE;
        }
    });
    public static final FlowingFluid FLOWING_WATER = register("flowing_water", vanilla(false, true));
    public static final FlowingFluid WATER = register("water", vanilla(true, true));
    public static final FlowingFluid FLOWING_LAVA = register("flowing_lava", vanilla(false, false));
    public static final FlowingFluid LAVA = register("lava", vanilla(true, false));

    private Fluids() {
    }

    private static <T extends Fluid> T register(String name, T fluid) {
        return Registry.register(BuiltInRegistries.FLUID, ResourceLocation.withDefaultNamespace(name), fluid);
    }

    private static FlowingFluid vanilla(boolean source, boolean water) {
        return new FlowingFluid() {
            @Override
            public Fluid getFlowing() {
                return water ? FLOWING_WATER : FLOWING_LAVA;
            }

            @Override
            public Fluid getSource() {
                return water ? WATER : LAVA;
            }

            @Override
            public boolean isSource(FluidState state) {
                return source;
            }

            @Override
            public Item getBucket() {
                return water ? Items.WATER_BUCKET : Items.LAVA_BUCKET;
            }

            @Override
            protected BlockState createLegacyBlock(FluidState state) {
                // Always the default block state here, ignoring the fluid amount, whereas
                // Minecraft sets the liquid block's level from it.
                return (water ? Blocks.WATER : Blocks.LAVA).defaultBlockState();
            }

            @Override
            public FluidType getFluidType() {
                return water ? WATER_TYPE : LAVA_TYPE;
            }

            @Override
            public boolean isSame(Fluid fluid) {
                return fluid == getSource() || fluid == getFlowing();
            }
        };
    }
}
