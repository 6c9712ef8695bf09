package edn.lakeopossmc.simulatedhoses.compat.bitsndyes;

import com.cake.azimuth.registration.BehaviourApplicators;
import com.cake.bnd.foundation.create.BndFlaggedDyeableBehaviour;
import com.cake.bnd.registry.core.BndConfigs;

import edn.lakeopossmc.simulatedhoses.HoseBlockEntities;

import java.util.List;

/**
 * The common side of the dyeable hose casings.
 */
public final class BitsnDyesCompat {
    /**
     * Registers the dyeable behaviour on every hose casing block entity type.
     */
    public static void registerBehaviours() {
        // Every block entity of these types gets the behaviour, with no per-block filter as the
        // backtank has. The config flag is read through the supplier.
        BehaviourApplicators.registerForTypes(
                be -> List.of(new BndFlaggedDyeableBehaviour(be, () -> BndConfigs.common().DYED_FLUID_COMPONENTS)),
                HoseBlockEntities.HOSE_CONNECTOR,
                HoseBlockEntities.MAGNETIC_HOSE_CONNECTOR,
                HoseBlockEntities.HOSE_WINCH,
                HoseBlockEntities.FLUID_QUICK_CONNECT,
                HoseBlockEntities.PRESSURE_NOZZLE);
    }

    private BitsnDyesCompat() {
    }
}
