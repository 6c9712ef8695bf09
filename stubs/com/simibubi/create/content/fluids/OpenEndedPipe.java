// Stand-in for Create's OpenEndedPipe: an open pipe face that places fluid into / picks source fluid from the block in front.
package com.simibubi.create.content.fluids;

import com.simibubi.create.api.effect.OpenPipeEffectHandler;
import com.simibubi.create.foundation.ICapabilityProvider;

import net.createmod.catnip.math.BlockFace;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;

import org.jetbrains.annotations.Nullable;

public class OpenEndedPipe {

    private static final int SOURCE_AMOUNT = 1000;

    private final BlockPos pos;
    private final BlockPos outputPos;
    private final OpenEndFluidHandler fluidHandler = new OpenEndFluidHandler();
    private @Nullable Level world;

    public OpenEndedPipe(BlockFace face) {
        this.pos = face.getPos();
        this.outputPos = face.getConnectedPos();
    }

    public ICapabilityProvider<IFluidHandler> provideHandler() {
        return () -> fluidHandler;
    }

    public void manageSource(Level world, BlockEntity be) {
        this.world = world;
    }

    public Level getWorld() {
        return world;
    }

    public BlockPos getPos() {
        return pos;
    }

    private AABB getAOE() {
        return new AABB(outputPos).inflate(2);
    }

    /** A buffer of up to one source block; full buffers become a source block in front, empty ones pick one up. */
    private class OpenEndFluidHandler extends FluidTank {

        OpenEndFluidHandler() {
            super(SOURCE_AMOUNT);
        }

        @Override
        public int fill(FluidStack resource, FluidAction action) {
            if (world == null || resource.isEmpty()) return 0;
            OpenPipeEffectHandler effect = OpenPipeEffectHandler.REGISTRY.get(resource.getFluid());
            BlockState placed = resource.getFluid().defaultFluidState().createLegacyBlock();
            if (effect != null && placed.isAir()) {
                if (action.execute()) effect.apply(world, getAOE(), resource.copy());
                return resource.getAmount();
            }
            // Non-replaceable waterloggable blocks refuse fluid here, and water is placed even in
            // ultrawarm dimensions; Create's pipe waterlogs such blocks and evaporates water in
            // ultrawarm ones.
            if (placed.isAir() || !world.getBlockState(outputPos).canBeReplaced()) return 0;
            int filled = super.fill(resource, action);
            // A fluid that is placed as a block (water) also has its effect on the area.
            if (effect != null && filled > 0 && action.execute()) effect.apply(world, getAOE(), resource.copyWithAmount(filled));
            if (action.execute() && getFluid().getAmount() >= SOURCE_AMOUNT) {
                world.setBlock(outputPos, placed, Block.UPDATE_ALL);
                setFluid(FluidStack.EMPTY);
            }
            return filled;
        }

        @Override
        public FluidStack drain(int maxDrain, FluidAction action) {
            if (getFluid().isEmpty() && !pickUpSource(action)) return sourceInFront().copyWithAmount(Math.min(maxDrain, sourceInFront().getAmount()));
            return super.drain(maxDrain, action);
        }

        @Override
        public FluidStack drain(FluidStack resource, FluidAction action) {
            if (getFluid().isEmpty() && !pickUpSource(action)) {
                FluidStack front = sourceInFront();
                return FluidStack.isSameFluidSameComponents(front, resource) ? front.copyWithAmount(Math.min(resource.getAmount(), front.getAmount())) : FluidStack.EMPTY;
            }
            return super.drain(resource, action);
        }

        private FluidStack sourceInFront() {
            if (world == null) return FluidStack.EMPTY;
            FluidState state = world.getFluidState(outputPos);
            return state.isSource() ? new FluidStack(state.getType(), SOURCE_AMOUNT) : FluidStack.EMPTY;
        }

        /** Only when executing: takes the source block in front into the buffer. */
        private boolean pickUpSource(FluidAction action) {
            if (!action.execute()) return false;
            FluidStack front = sourceInFront();
            if (front.isEmpty()) return false;
            // The source is always taken here; Create can leave bottomless fluid bodies in place,
            // depending on its config.
            world.setBlock(outputPos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            setFluid(front);
            return true;
        }
    }
}
