// Stand-in for Simulated's BlockHarvester: a harvesting block entity and the distributor it hands items to.
package dev.simulated_team.simulated.content.blocks.auger_shaft;

import dev.simulated_team.simulated.content.blocks.auger_shaft.auger_groups.AugerDistributor;

import org.jetbrains.annotations.Nullable;

public interface BlockHarvester {
    @Nullable
    AugerDistributor simulated$getAssociatedDistributor();

    void simulated$setAssociatedDistributor(@Nullable AugerDistributor distributor);
}
