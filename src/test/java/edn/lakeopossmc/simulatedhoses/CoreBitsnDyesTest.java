/*
 * Checks that, with Bits'n'Dyes in the mod list before the server boots, hose blocks gain dyeable
 * behaviour, a copper backtank keeps its colour between block and worn item, the two dyeing
 * recipes colour a soaker or a backtank, and sprayed dye fluid recolours a worn backtank. A static
 * initializer registers the mod and boots one dedicated-server host. All three tests share that
 * host's level. Each test uses its own coordinates and discards the players it adds, so the tests
 * do not depend on their run order.
 */
package edn.lakeopossmc.simulatedhoses;

import static org.junit.jupiter.api.Assertions.*;

import com.kipti.bnb.content.decoration.dyeable.simple.SimpleDyeableBehaviour;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import edn.lakeopossmc.simulatedhoses.backtank.FluidBacktankDyeingRecipe;
import edn.lakeopossmc.simulatedhoses.compat.HoseDyeing;
import edn.lakeopossmc.simulatedhoses.fluids.DyeFluids;
import edn.lakeopossmc.simulatedhoses.items.SuperSoakerDyeingRecipe;
import edn.lakeopossmc.simulatedhoses.items.SuperSoakerItem;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

import org.junit.jupiter.api.Test;

/** J31/J34/J35 with Bits'n'Dyes loaded: its own JVM, since the mod reads the mod list while it starts. */
class CoreBitsnDyesTest {
    static final StandInLauncher HOST;

    static {
        // The add must run before boot so Bits'n'Dyes is already in the list while the host
        // starts; swapping these two lines would boot without it.
        ModList.get().add(HoseDyeing.BITS_N_DYES);
        HOST = StandInLauncher.boot(Dist.DEDICATED_SERVER);
    }

    /**
     * Static initializers run in textual order, so this field reads HOST only after the block
     * above has set it; placed above that block, it would read null.
     */
    static final ServerLevel LEVEL = HOST.level;

    @Test
    void j35_bitsnDyesMakesCasingsAndCopperBacktankDyeable() {
        // The assertions below only mean something if the compat layer sees Bits'n'Dyes as loaded.
        assertTrue(HoseDyeing.isLoaded());
        BlockPos connector = new BlockPos(0, 64, 0);
        LEVEL.setBlock(connector, HoseBlocks.HOSE_CONNECTOR.get().defaultBlockState(), 3);
        // A non-null behaviour of SimpleDyeableBehaviour.TYPE on the connector's block entity
        // shows that the connector was made dyeable.
        assertNotNull(((SmartBlockEntity) LEVEL.getBlockEntity(connector)).getBehaviour(SimpleDyeableBehaviour.TYPE));

        // A dyed copper backtank keeps its colour through pick-up and placing again.
        BlockPos pos = new BlockPos(4, 64, 0);
        LEVEL.setBlock(pos, HoseBlocks.COPPER_FLUID_BACKTANK.get().defaultBlockState(), 3);
        HoseDyeing.setBacktankColor(LEVEL.getBlockEntity(pos), DyeColor.LIME);
        ServerPlayer player = HOST.addPlayer("Wearer");
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.NORTH, pos, false);
        // An empty-hand use is expected to move the backtank into the chest slot, with its colour
        // copied into BACKTANK_COLOR.
        LEVEL.getBlockState(pos).useWithoutItem(LEVEL, player, hit);
        ItemStack worn = player.getItemBySlot(EquipmentSlot.CHEST);
        assertEquals(DyeColor.LIME, worn.get(HoseDataComponents.BACKTANK_COLOR));

        LEVEL.setBlock(pos, HoseBlocks.COPPER_FLUID_BACKTANK.get().defaultBlockState(), 3);
        // setBlock passes no item, so calling setPlacedBy with the worn stack is the only path
        // here that brings LIME back into the block entity.
        HoseBlocks.COPPER_FLUID_BACKTANK.get().setPlacedBy(LEVEL, pos, LEVEL.getBlockState(pos), player, worn);
        assertEquals(DyeColor.LIME, HoseDyeing.backtankColor(LEVEL.getBlockEntity(pos)));
        // The netherite backtank has no dyed look, so it gets no colour.
        BlockPos netherite = pos.offset(2, 0, 0);
        LEVEL.setBlock(netherite, HoseBlocks.NETHERITE_FLUID_BACKTANK.get().defaultBlockState(), 3);
        HoseDyeing.setBacktankColor(LEVEL.getBlockEntity(netherite), DyeColor.LIME);
        // The same setter call as for copper leaves the netherite block entity reading null.
        assertNull(HoseDyeing.backtankColor(LEVEL.getBlockEntity(netherite)));
        player.discard();
    }

    @Test
    void j31_dyeingRecipesColourSoakerAndBacktank() {
        ItemStack soaker = new ItemStack(HoseItems.SUPER_SOAKER.get());
        // The 300 units of water are checked again on the output, which shows that dyeing keeps
        // the tank contents.
        SuperSoakerItem.tank(soaker).fill(new FluidStack(Fluids.WATER, 300), IFluidHandler.FluidAction.EXECUTE);
        CraftingInput grid = CraftingInput.of(2, 1, List.of(soaker, new ItemStack(Items.BLUE_DYE)));
        SuperSoakerDyeingRecipe recipe = new SuperSoakerDyeingRecipe(CraftingBookCategory.MISC);
        assertTrue(recipe.matches(grid, LEVEL));
        ItemStack dyed = recipe.assemble(grid, LEVEL.registryAccess());
        assertEquals(DyeColor.BLUE, dyed.get(HoseDataComponents.SOAKER_COLOR));
        assertEquals(300, SuperSoakerItem.getFluid(dyed).getAmount());
        // Two dyes, or a backtank in the soaker recipe, do not match.
        assertFalse(recipe.matches(CraftingInput.of(3, 1, List.of(soaker, new ItemStack(Items.BLUE_DYE), new ItemStack(Items.RED_DYE))), LEVEL));

        ItemStack backtank = new ItemStack(HoseItems.COPPER_FLUID_BACKTANK.get());
        CraftingInput tankGrid = CraftingInput.of(2, 1, List.of(new ItemStack(Items.RED_DYE), backtank));
        // The same grid fails the soaker recipe and passes the backtank recipe, so each recipe
        // takes only its own item, even with the dye placed first.
        assertFalse(recipe.matches(tankGrid, LEVEL));
        FluidBacktankDyeingRecipe tankRecipe = new FluidBacktankDyeingRecipe(CraftingBookCategory.EQUIPMENT);
        assertTrue(tankRecipe.matches(tankGrid, LEVEL));
        assertEquals(DyeColor.RED, tankRecipe.assemble(tankGrid, LEVEL.registryAccess()).get(HoseDataComponents.BACKTANK_COLOR));
    }

    @Test
    void j34_sprayedPaintDyesTheWornBacktank() {
        ServerPlayer shooter = HOST.addPlayer("Painter");
        ServerPlayer target = HOST.addPlayer("Painted");
        // Yaw 0 faces positive z; the target stands 3 blocks ahead and 0.75 to the side, at x 40,
        // away from the blocks of the other tests.
        shooter.moveTo(40.5, 64, .5, 0, 0);
        target.moveTo(40.5 - .75, 64, 3.5, 0, 0);
        target.setItemSlot(EquipmentSlot.CHEST, new ItemStack(HoseItems.COPPER_FLUID_BACKTANK.get()));
        ItemStack soaker = new ItemStack(HoseItems.SUPER_SOAKER.get());
        SuperSoakerItem.tank(soaker).fill(new FluidStack(DyeFluids.of(DyeColor.PURPLE).source().get(), 1000), IFluidHandler.FluidAction.EXECUTE);
        shooter.setItemInHand(InteractionHand.MAIN_HAND, soaker);
        soaker.getItem().use(LEVEL, shooter, InteractionHand.MAIN_HAND);
        // The assertion follows right after three server ticks, so the spray must reach the target
        // within them.
        HOST.tick(3);
        assertEquals(DyeColor.PURPLE, target.getItemBySlot(EquipmentSlot.CHEST).get(HoseDataComponents.BACKTANK_COLOR));
        // Discarding both players keeps them out of the shared level for later tests.
        shooter.discard();
        target.discard();
    }
}
