/*
 * Interface for a block entity port that can be paired. It reports its owning block entity,
 * PortPairing, facing, pair-face position, and whether it is retracted or has a docked connector.
 */
package edn.lakeopossmc.simulatedhoses.blocks;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

public interface PairablePort {

    SmartBlockEntity pairingOwner();

    PortPairing getPairing();

    Direction getPortFacing();

    Vec3 getPairFacePosition();

    boolean isPortRetracted();

    boolean hasDockedConnector();

    // Hooks around a pairing change; no-ops by default.
    default void beforePairChange() {}

    default void afterPairChange() {}
}
