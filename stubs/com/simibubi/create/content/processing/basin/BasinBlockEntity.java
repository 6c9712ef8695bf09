// Stand-in for Create's BasinBlockEntity: a basin with two input fluid tanks (exposed as one handler).
package com.simibubi.create.content.processing.basin;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;

public class BasinBlockEntity extends SmartBlockEntity {

    public static final int TANK_CAPACITY = 1000;

    /**
     * This stub has only the two input tanks; Create's basin also has two output tanks, which its
     * handler can drain but never fill.
     */
    private final FluidTank[] inputTanks = {tank(), tank()};
    private final IFluidHandler fluidHandler = new InputHandler();

    public BasinBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    private FluidTank tank() {
        return new FluidTank(TANK_CAPACITY) {
            @Override
            protected void onContentsChanged() {
                notifyUpdate();
            }
        };
    }

    /**
     * This stub adds no behaviours; Create's basin registers its tank, inventory, filtering and
     * other behaviours here.
     */
    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    public IFluidHandler getFluidHandler() {
        return fluidHandler;
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        for (int i = 0; i < inputTanks.length; i++) tag.put("InputTank" + i, inputTanks[i].writeToNBT(registries, new CompoundTag()));
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        for (int i = 0; i < inputTanks.length; i++) inputTanks[i].readFromNBT(registries, tag.getCompound("InputTank" + i));
    }

    /** Fills a tank already holding the fluid first, then an empty one; drains from the first tank that has fluid. */
    private class InputHandler implements IFluidHandler {
        @Override
        public int getTanks() {
            return inputTanks.length;
        }

        @Override
        public FluidStack getFluidInTank(int tank) {
            return inputTanks[tank].getFluid();
        }

        @Override
        public int getTankCapacity(int tank) {
            return TANK_CAPACITY;
        }

        @Override
        public boolean isFluidValid(int tank, FluidStack stack) {
            return true;
        }

        @Override
        public int fill(FluidStack resource, FluidAction action) {
            for (FluidTank tank : inputTanks)
                if (FluidStack.isSameFluidSameComponents(tank.getFluid(), resource)) return tank.fill(resource, action);
            for (FluidTank tank : inputTanks)
                if (tank.getFluid().isEmpty()) return tank.fill(resource, action);
            return 0;
        }

        @Override
        public FluidStack drain(FluidStack resource, FluidAction action) {
            for (FluidTank tank : inputTanks)
                if (FluidStack.isSameFluidSameComponents(tank.getFluid(), resource)) return tank.drain(resource, action);
            return FluidStack.EMPTY;
        }

        @Override
        public FluidStack drain(int maxDrain, FluidAction action) {
            for (FluidTank tank : inputTanks)
                if (!tank.getFluid().isEmpty()) return tank.drain(maxDrain, action);
            return FluidStack.EMPTY;
        }
    }
}
