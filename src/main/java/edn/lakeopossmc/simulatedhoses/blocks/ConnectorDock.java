package edn.lakeopossmc.simulatedhoses.blocks;

import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;

/**
 * A dock that a connector couples to.
 */
public interface ConnectorDock {

    /** The coupled connector's position, or null if undocked. */
    @Nullable BlockPos getCoupledConnectorPos();

    /** Pops the coupled connector off this dock. */
    void pop(boolean pulled);

    /** Sets the pull strain shown for the coupled connector. */
    void setPullStrain(int strain, int max);
}
