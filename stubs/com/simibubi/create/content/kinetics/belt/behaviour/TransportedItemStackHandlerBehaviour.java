// Stand-in for Create's TransportedItemStackHandlerBehaviour: lets others process the items a block holds, replacing them by results.
package com.simibubi.create.content.kinetics.belt.behaviour;

import com.simibubi.create.content.kinetics.belt.transport.TransportedItemStack;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.List;
import java.util.function.Function;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class TransportedItemStackHandlerBehaviour extends BlockEntityBehaviour {

    public static final BehaviourType<TransportedItemStackHandlerBehaviour> TYPE = new BehaviourType<>("transported_item_handler");

    private final ProcessingCallback processing;
    private PositionGetter positionGetter = transported -> Vec3.atCenterOf(blockEntity.getBlockPos());

    public TransportedItemStackHandlerBehaviour(SmartBlockEntity be, ProcessingCallback processingCallback) {
        super(be);
        this.processing = processingCallback;
    }

    /** Runs the processor on every held item; the owner applies each result. */
    public void handleProcessingOnAllItems(Function<TransportedItemStack, TransportedResult> processFunction) {
        handleCenteredProcessingOnAllItems(.51f, processFunction);
    }

    public void handleCenteredProcessingOnAllItems(float maxDistanceFromCenter, Function<TransportedItemStack, TransportedResult> processFunction) {
        processing.applyToAllItems(maxDistanceFromCenter, processFunction);
    }

    public Vec3 getWorldPositionOf(TransportedItemStack transported) {
        return positionGetter.getWorldPositionVector(transported);
    }

    @Override
    public BehaviourType<?> getType() {
        return TYPE;
    }

    /** What a processor did to one item (nothing applies results here, so none is kept). */
    public static class TransportedResult {
        private static final TransportedResult DO_NOTHING = new TransportedResult();

        public static TransportedResult doNothing() {
            return DO_NOTHING;
        }

        /**
         * This stub drops the outputs, so the result carries no more than doNothing; Create's
         * result keeps them, and the held output, for the owner to apply.
         */
        public static TransportedResult convertTo(List<TransportedItemStack> outputs) {
            return new TransportedResult();
        }

        public static TransportedResult convertToAndLeaveHeld(List<TransportedItemStack> outputs, @Nullable TransportedItemStack heldOutput) {
            return new TransportedResult();
        }

        private TransportedResult() {
        }
    }

    @FunctionalInterface
    public interface ProcessingCallback {
        void applyToAllItems(float maxDistanceFromCentre, Function<TransportedItemStack, TransportedResult> processFunction);
    }

    @FunctionalInterface
    public interface PositionGetter {
        Vec3 getWorldPositionVector(TransportedItemStack transported);
    }
}
