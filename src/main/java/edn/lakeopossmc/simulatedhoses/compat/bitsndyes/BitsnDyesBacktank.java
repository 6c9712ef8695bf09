package edn.lakeopossmc.simulatedhoses.compat.bitsndyes;

import com.cake.azimuth.registration.BehaviourApplicators;
import com.cake.bnd.foundation.create.BndFlaggedDyeableBehaviour;
import com.cake.bnd.registry.core.BndConfigs;
import com.kipti.bnb.content.decoration.dyeable.simple.SimpleDyeableBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import edn.lakeopossmc.simulatedhoses.HoseBlockEntities;
import edn.lakeopossmc.simulatedhoses.HoseBlocks;

import java.util.List;

import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

/**
 * The common side: the copper fluid backtank is dyeable.
 */
public final class BitsnDyesBacktank {
    /**
     * Registers the colour behaviour on fluid backtank block entities whose block is the copper
     * fluid backtank.
     */
    public static void registerBehaviours() {
        // This runs for every fluid backtank block entity. Only those whose block is the copper
        // backtank get the behaviour; the rest get an empty list. The dyed-components config flag
        // is read through the supplier rather than captured here.
        BehaviourApplicators.registerForTypes(
                be -> be.getBlockState().is(HoseBlocks.COPPER_FLUID_BACKTANK.get())
                        ? List.of(new BndFlaggedDyeableBehaviour(be, () -> BndConfigs.common().DYED_FLUID_COMPONENTS))
                        : List.of(),
                HoseBlockEntities.FLUID_BACKTANK);
    }

    /**
     * The colour a backtank is painted in, or {@code null} when it isn't dyed.
     */
    @Nullable
    public static DyeColor getColor(BlockEntity be) {
        return SimpleDyeableBehaviour.getDyeColor(be);
    }

    /**
     * Sets the tank's colour, if it has the dyeable behaviour.
     */
    public static void setColor(BlockEntity be, DyeColor color) {
        // The null check covers block entities without the dyeable behaviour, such as backtanks
        // that aren't the copper one.
        SimpleDyeableBehaviour behaviour = BlockEntityBehaviour.get(be, SimpleDyeableBehaviour.TYPE);
        if (behaviour != null) {
            behaviour.setColor(color);
        }
    }

    private BitsnDyesBacktank() {
    }
}
