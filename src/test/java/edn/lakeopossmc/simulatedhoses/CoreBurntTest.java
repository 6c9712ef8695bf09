/*
 * Checks that water sprayed from a held soaker reaches Burnt's extinguish procedures: first on the
 * entity the jet hits, then, once that entity is gone, on the block behind it. The mod is put on
 * the mod list before the host boots. Each procedure records its arguments in a CALLS list. The
 * test reads those lists and clears them between the two phases.
 */
package edn.lakeopossmc.simulatedhoses;

import static org.junit.jupiter.api.Assertions.*;

import edn.lakeopossmc.simulatedhoses.compat.BurntExtinguishing;
import edn.lakeopossmc.simulatedhoses.items.SuperSoakerItem;

import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.pixelbank.burnt.procedures.ExtinguishBlockProcedure;
import net.pixelbank.burnt.procedures.ExtinguishEntityProcedure;

import org.junit.jupiter.api.Test;

/** J35 with Burnt loaded (its procedures are test fixtures): its own JVM, since the compat reads the mod list once. */
class CoreBurntTest {
    static final StandInLauncher HOST;

    static {
        // Must run before boot, so that BurntExtinguishing.isActive() already holds when anything
        // reads the mod list.
        ModList.get().add(BurntExtinguishing.BURNT);
        HOST = StandInLauncher.boot(Dist.DEDICATED_SERVER);
    }

    /**
     * Static initializers run in textual order, so HOST is already booted when LEVEL is read here.
     */
    static final ServerLevel LEVEL = HOST.level;

    @Test
    void j35_sprayedWaterDousesBurntFireOnTheHitEntityAndBlock() {
        ServerPlayer shooter = HOST.addPlayer("Shooter");
        ServerPlayer target = HOST.addPlayer("Burning");
        shooter.moveTo(.5, 64, .5, 0, 0);
        target.moveTo(-.25, 64, 3.5, 0, 0); // in line with the right-hand barrel
        ItemStack soaker = new ItemStack(HoseItems.SUPER_SOAKER.get());
        // A full 1000 mB of water lets firing start; an empty soaker refuses the use, as j27 in
        // CoreJobsTest shows.
        SuperSoakerItem.tank(soaker).fill(new FluidStack(Fluids.WATER, 1000), IFluidHandler.FluidAction.EXECUTE);
        shooter.setItemInHand(InteractionHand.MAIN_HAND, soaker);
        soaker.getItem().use(LEVEL, shooter, InteractionHand.MAIN_HAND);
        // Five ticks of firing pass before the recorded calls are read.
        HOST.tick(5);
        assertTrue(BurntExtinguishing.isActive());
        // An entity hit douses only the entities around it, and no block.
        assertEquals(Set.of(List.of(LEVEL, target)), Set.copyOf(ExtinguishEntityProcedure.CALLS));
        assertTrue(ExtinguishBlockProcedure.CALLS.isEmpty());

        // A block hit douses that block, by its corner coordinates.
        target.discard();
        // Cleared so the block phase sees only new entity calls; the emptiness check after the
        // second burst depends on this.
        ExtinguishEntityProcedure.CALLS.clear();
        // The shooter stands at (.5, 64, .5), so blockPosition() is (0, 64, 0) and the andesite
        // goes at (-1, 65, 4), where the jet lands once the target is discarded.
        BlockPos hit = shooter.blockPosition().offset(-1, 1, 4);
        LEVEL.setBlock(hit, Blocks.ANDESITE.defaultBlockState(), 3);
        HOST.tick(5);
        // Block calls carry the level, the integer corner coordinates widened to doubles, and a
        // false flag; for this hit that is (-1.0, 65.0, 4.0), not the block centre.
        assertEquals(Set.of(List.of(LEVEL, (double) hit.getX(), (double) hit.getY(), (double) hit.getZ(), false)),
                Set.copyOf(ExtinguishBlockProcedure.CALLS));
        assertTrue(ExtinguishEntityProcedure.CALLS.isEmpty());
        shooter.discard();
    }
}
