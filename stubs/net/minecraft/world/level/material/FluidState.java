// Stand-in for Minecraft's FluidState: the fluid held in a block cell and its amount (1..8, 8 = full).
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

public final class FluidState {
    private final Fluid fluid;
    private final int amount;

    FluidState(Fluid fluid, int amount) {
        this.fluid = fluid;
        this.amount = amount;
    }

    public Fluid getType() {
        return fluid;
    }

    public boolean isSource() {
        return fluid.isSource(this);
    }

    public boolean isEmpty() {
        return fluid == Fluids.EMPTY;
    }

    public int getAmount() {
        return isEmpty() ? 0 : amount;
    }

    public float getOwnHeight() {
        return getAmount() / 9.0F;
    }

    /** Full when the same fluid sits above, else the own height. */
    public float getHeight(BlockGetter level, BlockPos pos) {
        return fluid.isSame(level.getFluidState(pos.above()).getType()) ? 1.0F : getOwnHeight();
    }

    public boolean is(Fluid other) {
        return fluid == other;
    }

    public boolean is(TagKey<Fluid> tag) {
        return fluid.is(tag);
    }

    public BlockState createLegacyBlock() {
        return fluid.createLegacyBlock(this);
    }

    @Override
    public String toString() {
        return "FluidState{" + fluid + ", amount=" + getAmount() + "}";
    }
}
