/*
 * Checks what the mod sets up at startup: registry entries, the common config, stress values,
 * tooltips, creative-tab sections, attachment rules, fluid and item capabilities, and hose
 * connectors that become their own body when placed. All four tests share one launcher that is
 * booted once, and its single server level. Each test places its blocks at its own x coordinates,
 * so the placements do not overlap. j04 changes a global config value and sets it back before it
 * returns.
 */
package edn.lakeopossmc.simulatedhoses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.api.contraption.BlockMovementChecks;
import com.simibubi.create.api.stress.BlockStressValues;
import com.simibubi.create.foundation.item.TooltipModifier;

import dev.ryanhcode.sable.Sable;
import dev.simulated_team.simulated.registrate.SimulatedRegistrate;

import edn.lakeopossmc.simulatedhoses.auger.AugerStress;
import edn.lakeopossmc.simulatedhoses.blocks.FluidQuickConnectBlockEntity;
import edn.lakeopossmc.simulatedhoses.blocks.HoseConnectorBlock;
import edn.lakeopossmc.simulatedhoses.blocks.HoseConnectorBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.capabilities.Capabilities;

import org.junit.jupiter.api.Test;

/** J01-J04: what the mod's start registers and sets up on the stand-in host. */
class StartJobsTest {
    /**
     * Static, so it is booted once when the class loads; every test then reads and changes the
     * same level and the same config.
     */
    private static final StandInLauncher HOST = StandInLauncher.boot(Dist.DEDICATED_SERVER);

    @Test
    void j01_startRegistersEverything() {
        assertSame(HoseBlocks.HOSE_CONNECTOR.get(), BuiltInRegistries.BLOCK.get(SimulatedHosesMod.asResource("hose_connector")));
        assertSame(HoseItems.SUPER_SOAKER.get(), BuiltInRegistries.ITEM.get(SimulatedHosesMod.asResource("super_soaker")));
        assertSame(HoseDataComponents.BACKTANK_FEED.get(),
            BuiltInRegistries.DATA_COMPONENT_TYPE.get(SimulatedHosesMod.asResource("backtank_feed")));
        // Plant food and sixteen dyes, each a source and a flowing fluid.
        long fluids = BuiltInRegistries.FLUID.keySet().stream().filter(id -> id.getNamespace().equals(SimulatedHosesMod.MOD_ID)).count();
        // Worked count: plant food gives 1 source plus 1 flowing = 2, and 16 dyes give 16 × 2 =
        // 32, so 34. Any other fluid in the mod's namespace, or a missing flowing form, breaks
        // this.
        assertEquals(2 + 16 * 2, fluids);
        assertNotNull(BuiltInRegistries.MOB_EFFECT.get(SimulatedHosesMod.asResource("gooped")));
        assertNotNull(BuiltInRegistries.MENU.get(SimulatedHosesMod.asResource("link_frequency")));
        assertNotNull(BuiltInRegistries.RECIPE_SERIALIZER.get(SimulatedHosesMod.asResource("fluid_backtank_dyeing")));
        // getFirst throws if the container has no configs, and it only checks the first one, so
        // the common config must be registered first.
        ModConfig config = HOST.container.getConfigs().getFirst();
        assertEquals(ModConfig.Type.COMMON, config.getType());
        assertSame(HoseConfig.SPEC, config.getSpec());
    }

    @Test
    void j02_commonSetupRegistersStressTooltipsTabAndAttachChecks() {
        assertEquals(4.0, BlockStressValues.getImpact(HoseBlocks.HOSE_WINCH.get()));
        assertEquals(4.0, BlockStressValues.getImpact(HoseBlocks.NETHERITE_DUAL_FLUID_BACKTANK.get()));
        // Compared against AugerStress.augerShaft() rather than a literal, so the port follows
        // whatever that method returns.
        assertEquals(AugerStress.augerShaft(), BlockStressValues.getImpact(HoseBlocks.FLEXIBLE_AUGER_PORT.get()));
        assertNotNull(TooltipModifier.REGISTRY.get(HoseItems.HOSE_WINCH.get()));
        assertTrue(SimulatedRegistrate.TAB_ITEMS.stream().anyMatch(item -> item.get() == HoseItems.FLEXIBLE_AUGER.get()));
        assertEquals(SimulatedHosesMod.asResource("simulatedhoses_section"),
            SimulatedRegistrate.ITEM_TO_SECTION.get(SimulatedHosesMod.asResource("plant_food_bucket")));

        // A connector facing up sits on the block below it, and that block holds it.
        ServerLevel level = HOST.level;
        BlockPos pos = new BlockPos(0, 70, 0);
        BlockState connector = HoseBlocks.HOSE_CONNECTOR.get().defaultBlockState().setValue(HoseConnectorBlock.FACING, Direction.UP);
        // Flag 3 is the usual Minecraft "update neighbours and send to clients". The andesite goes
        // in first so the support is already there when the connector is placed.
        level.setBlock(pos.below(), Blocks.ANDESITE.defaultBlockState(), 3);
        level.setBlock(pos, connector, 3);
        assertTrue(BlockMovementChecks.isBlockAttachedTowards(connector, level, pos, Direction.DOWN));
        assertTrue(BlockMovementChecks.isBlockAttachedTowards(Blocks.ANDESITE.defaultBlockState(), level, pos.below(), Direction.UP));
        // Attachment only goes one way: the connector holds on only through the face toward its
        // support, not through the face it points at.
        assertFalse(BlockMovementChecks.isBlockAttachedTowards(connector, level, pos, Direction.UP));
    }

    @Test
    void j03_capabilitiesOnlyOnThePorts() {
        ServerLevel level = HOST.level;
        BlockPos pos = new BlockPos(10, 70, 0);
        level.setBlock(pos, HoseBlocks.HOSE_CONNECTOR.get().defaultBlockState().setValue(HoseConnectorBlock.FACING, Direction.UP), 3);
        HoseConnectorBlockEntity connector = (HoseConnectorBlockEntity) level.getBlockEntity(pos);
        // assertSame demands the block entity's own handler instance, and only on the back face
        // (DOWN for a connector facing up). The front face gets null.
        assertSame(connector.getPortHandler(), level.getCapability(Capabilities.FluidHandler.BLOCK, pos, Direction.DOWN));
        assertNull(level.getCapability(Capabilities.FluidHandler.BLOCK, pos, Direction.UP));

        BlockPos quick = new BlockPos(12, 70, 0);
        level.setBlock(quick, HoseBlocks.FLUID_QUICK_CONNECT.get().defaultBlockState(), 3);
        FluidQuickConnectBlockEntity dock = (FluidQuickConnectBlockEntity) level.getBlockEntity(quick);
        // The port side is read from the block entity, not assumed, so this holds whichever side
        // the default state uses.
        Direction port = dock.getPortDirection();
        assertSame(dock.getPortHandler(), level.getCapability(Capabilities.FluidHandler.BLOCK, quick, port));
        assertNull(level.getCapability(Capabilities.FluidHandler.BLOCK, quick, port.getOpposite()));

        BlockPos auger = new BlockPos(14, 70, 0);
        level.setBlock(auger, HoseBlocks.FLEXIBLE_AUGER_PORT.get().defaultBlockState(), 3);
        // A null side asks for the capability without naming a face.
        assertNotNull(level.getCapability(Capabilities.ItemHandler.BLOCK, auger, null));

        for (var item : new net.minecraft.world.item.Item[] {HoseItems.SUPER_SOAKER.get(), HoseItems.PLANT_FOOD_BUCKET.get(),
                HoseItems.COPPER_FLUID_BACKTANK.get(), HoseItems.NETHERITE_DUAL_FLUID_BACKTANK.get()})
            assertNotNull(new ItemStack(item).getCapability(Capabilities.FluidHandler.ITEM), item.toString());
    }

    @Test
    void j04_placedConnectorBecomesItsOwnBodyOnlyWhenConfigured() {
        ServerLevel level = HOST.level;
        BlockPos on = new BlockPos(20, 70, 0);
        BlockPos off = new BlockPos(24, 70, 0);
        BlockState connector = HoseBlocks.HOSE_CONNECTOR.get().defaultBlockState();

        level.setBlock(on, connector, 3);
        // Vanilla calls setPlacedBy from item placement, not from setBlock, so the test calls it
        // itself with a null placer. The two ticks then give any deferred work time to run.
        connector.getBlock().setPlacedBy(level, on, connector, null, new ItemStack(HoseItems.HOSE_CONNECTOR.get()));
        HOST.tick(2);
        // Once assembled, the old position is air and is not inside any sub-level, and some
        // sub-level holds a connector block.
        assertTrue(level.getBlockState(on).isAir());
        assertTrue(Sable.HELPER.getContaining(level, on) == null);
        assertTrue(dev.ryanhcode.sable.api.sublevel.SubLevelContainer.getContainer(level).getAllSubLevels().stream()
            .anyMatch(sub -> sub.getBlocks().stream().anyMatch(p -> level.getBlockState(p).getBlock() instanceof HoseConnectorBlock)));

        // The config is global, so the finally block sets it back to true for later tests whatever
        // happens here. JUnit gives no fixed test order.
        HoseConfig.CONNECTOR_SELF_ASSEMBLY.set(false);
        try {
            level.setBlock(off, connector, 3);
            connector.getBlock().setPlacedBy(level, off, connector, null, new ItemStack(HoseItems.HOSE_CONNECTOR.get()));
            HOST.tick(2);
            // With self-assembly off, the connector stays put in the main level and belongs to no
            // sub-level.
            assertInstanceOf(HoseConnectorBlock.class, level.getBlockState(off).getBlock());
            assertNull(Sable.HELPER.getContaining(level, off));
        } finally {
            HoseConfig.CONNECTOR_SELF_ASSEMBLY.set(true);
        }
    }
}
