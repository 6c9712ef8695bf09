// Stand-in for Create's IRotate: a block that takes rotation on some faces, about one axis.
package com.simibubi.create.content.kinetics.base;

import com.simibubi.create.content.equipment.wrench.IWrenchable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;

public interface IRotate extends IWrenchable {

    enum SpeedLevel {
        NONE(0x888888, 0),
        SLOW(0x22FF22, 10),
        MEDIUM(0x0084FF, 20),
        FAST(0xFF55FF, 30);

        /** Speeds (rpm) from which a rotation counts as medium and fast. */
        public static final float MEDIUM_SPEED = 30;
        /**
         * Both thresholds are fixed here. In Create they come from the server config, so of and
         * getSpeedValue follow that setting.
         */
        public static final float FAST_SPEED = 100;

        private final int color;
        private final int particleSpeed;

        SpeedLevel(int color, int particleSpeed) {
            this.color = color;
            this.particleSpeed = particleSpeed;
        }

        public static SpeedLevel of(float speed) {
            speed = Math.abs(speed);
            if (speed >= FAST_SPEED) return FAST;
            if (speed >= MEDIUM_SPEED) return MEDIUM;
            if (speed >= 1) return SLOW;
            return NONE;
        }

        public int getColor() {
            return color;
        }

        public int getParticleSpeed() {
            return particleSpeed;
        }

        public float getSpeedValue() {
            return switch (this) {
                case FAST -> FAST_SPEED;
                case MEDIUM -> MEDIUM_SPEED;
                case SLOW -> 1;
                case NONE -> 0;
            };
        }
    }

    boolean hasShaftTowards(LevelReader world, BlockPos pos, BlockState state, Direction face);

    Direction.Axis getRotationAxis(BlockState state);

    default SpeedLevel getMinimumRequiredSpeedLevel() {
        return SpeedLevel.NONE;
    }
}
