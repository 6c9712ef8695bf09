package edn.lakeopossmc.simulatedhoses.hose;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

/** Anything that can be a port end of a hose. */
public interface HoseEndpoint {

    @Nullable
    HoseHolderBehavior getHoseHolder();

    HosePortHandler getPortHandler();

    /** Side of this endpoint's port. */
    Direction getPortDirection();

    /** The mated counterpart endpoint, or {@code null}. */
    @Nullable
    default HoseEndpoint getCoupledEndpoint() {
        // With this default, isPortMated is false unless an implementer overrides it.
        return null;
    }

    default boolean isPortMated() {
        return getCoupledEndpoint() != null;
    }

    default boolean placesSpilledFluid() {
        return false;
    }

    default boolean spillsToParentLevel() {
        return false;
    }

    default boolean isOpenOnItsOwn() {
        return false;
    }

    /**
     * The cast throws ClassCastException for an implementer that isn't a BlockEntity. Such an
     * implementer has to override this.
     */
    default BlockEntity asBlockEntity() {
        return (BlockEntity) this;
    }

    /** Per-tick flow through this port, shown on goggles. */
    void setHoseFlow(int flow);

    /**
     * May be negative; the goggles readout shows only its absolute value.
     */
    int getHoseFlow();
}
