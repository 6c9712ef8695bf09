// Stand-in for Create's BlockMovementChecks: registered "is this block attached to that side" checks.
package com.simibubi.create.api.contraption;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class BlockMovementChecks {

    private static final List<AttachedCheck> ATTACHED_CHECKS = new ArrayList<>();

    public static void registerAttachedCheck(AttachedCheck check) {
        ATTACHED_CHECKS.add(check);
    }

    /** The first registered answer that is not PASS, newest first; false when all pass. */
    public static boolean isBlockAttachedTowards(BlockState state, Level world, BlockPos pos, Direction direction) {
        for (int i = ATTACHED_CHECKS.size() - 1; i >= 0; i--) {
            CheckResult result = ATTACHED_CHECKS.get(i).isBlockAttachedTowards(state, world, pos, direction);
            if (result != CheckResult.PASS) return result.toBoolean();
        }
        return false;
    }

    @FunctionalInterface
    public interface AttachedCheck {
        CheckResult isBlockAttachedTowards(BlockState state, Level world, BlockPos pos, Direction direction);
    }

    public enum CheckResult {
        SUCCESS, FAIL, PASS;

        public boolean toBoolean() {
            return this == SUCCESS;
        }
    }
}
