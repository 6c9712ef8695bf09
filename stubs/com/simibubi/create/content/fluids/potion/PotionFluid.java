// Stand-in for Create's PotionFluid: the fluid of poured potions, with its bottle type.
package com.simibubi.create.content.fluids.potion;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.neoforged.neoforge.fluids.FluidType;

public class PotionFluid extends Fluid {

    private final FluidType type;

    public PotionFluid(FluidType type) {
        this.type = type;
    }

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
        return type;
    }

    public enum BottleType {
        REGULAR, SPLASH, LINGERING
    }
}
