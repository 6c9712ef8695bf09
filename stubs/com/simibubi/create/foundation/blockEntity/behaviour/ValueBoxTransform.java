// Stand-in for Create's ValueBoxTransform: where a block's value slot (e.g. a filter) sits.
package com.simibubi.create.foundation.blockEntity.behaviour;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public abstract class ValueBoxTransform {

    public abstract Vec3 getLocalOffset(LevelAccessor level, BlockPos pos, BlockState state);

    public float getScale() {
        return .5f;
    }

    public boolean shouldRender(LevelAccessor level, BlockPos pos, BlockState state) {
        return !state.isAir();
    }

    /** A slot on one side of the block; the south-side location is turned to the current side. */
    public abstract static class Sided extends ValueBoxTransform {

        protected Direction direction = Direction.UP;

        public Direction getSide() {
            return direction;
        }

        @Override
        public Vec3 getLocalOffset(LevelAccessor level, BlockPos pos, BlockState state) {
            Vec3 south = getSouthLocation().subtract(.5, .5, .5);
            Vec3 turned = switch (direction) {
                case SOUTH -> south;
                case NORTH -> new Vec3(-south.x, south.y, -south.z);
                case EAST -> new Vec3(south.z, south.y, -south.x);
                case WEST -> new Vec3(-south.z, south.y, south.x);
                case UP -> new Vec3(south.x, south.z, -south.y);
                case DOWN -> new Vec3(south.x, -south.z, south.y);
            };
            return turned.add(.5, .5, .5);
        }

        @Override
        public boolean shouldRender(LevelAccessor level, BlockPos pos, BlockState state) {
            return super.shouldRender(level, pos, state) && isSideActive(state, getSide());
        }

        protected boolean isSideActive(BlockState state, Direction direction) {
            return true;
        }

        protected abstract Vec3 getSouthLocation();
    }
}
