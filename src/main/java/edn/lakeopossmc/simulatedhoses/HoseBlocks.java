/*
 * Registers the mod's blocks in the "simulatedhoses" namespace, building each block's properties
 * inside a lazy supplier that NeoForge runs only after register has attached BLOCKS to the mod
 * event bus. The hose connector, magnetic hose connector and pressure nozzle share one property
 * set from connectorProperties. The auger blocks use a stone-coloured, netherite-sounding set,
 * while funnel attachments and backtanks copy a vanilla block's properties. HoseBlockEntities
 * reads several of these holders when building its block entity types, and the plant food block
 * takes its fluid from HoseFluids.
 */
package edn.lakeopossmc.simulatedhoses;

import com.simibubi.create.AllBlocks;

import edn.lakeopossmc.simulatedhoses.backtank.FluidBacktankBlock;
import edn.lakeopossmc.simulatedhoses.blocks.FlexibleAugerConnectorBlock;
import edn.lakeopossmc.simulatedhoses.blocks.FlexibleAugerPortBlock;
import edn.lakeopossmc.simulatedhoses.blocks.FlexibleAugerRearPortBlock;
import edn.lakeopossmc.simulatedhoses.blocks.FluidQuickConnectBlock;
import edn.lakeopossmc.simulatedhoses.blocks.FunnelAttachmentBlock;
import edn.lakeopossmc.simulatedhoses.blocks.HoseConnectorBlock;
import edn.lakeopossmc.simulatedhoses.blocks.HoseWinchBlock;
import edn.lakeopossmc.simulatedhoses.blocks.MagneticAugerConnectorBlock;
import edn.lakeopossmc.simulatedhoses.blocks.MagneticHoseConnectorBlock;
import edn.lakeopossmc.simulatedhoses.blocks.PressureNozzleBlock;
import edn.lakeopossmc.simulatedhoses.fluids.PlantFoodBlock;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class HoseBlocks {
    /**
     * Block-specific deferred register; register(name, supplier) returns a DeferredBlock typed to
     * the concrete block class, so get() yields for example a HoseConnectorBlock.
     */
    public static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("simulatedhoses");

    /**
     * connectorProperties is called inside the supplier, so each block gets its own freshly built
     * Properties object rather than sharing one instance.
     */
    public static final DeferredBlock<HoseConnectorBlock> HOSE_CONNECTOR =
            BLOCKS.register("hose_connector", () -> new HoseConnectorBlock(connectorProperties()));

    public static final DeferredBlock<MagneticHoseConnectorBlock> MAGNETIC_HOSE_CONNECTOR =
            BLOCKS.register("magnetic_hose_connector", () -> new MagneticHoseConnectorBlock(connectorProperties()));

    /**
     * Like connectorProperties but with destroy time 2.5 instead of 2.0 and without forceSolidOn,
     * so the winch's state is not forced to count as solid.
     */
    public static final DeferredBlock<HoseWinchBlock> HOSE_WINCH =
            BLOCKS.register("hose_winch", () -> new HoseWinchBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_ORANGE)
                    .sound(SoundType.COPPER)
                    .strength(2.5F, 6.0F)
                    .noOcclusion()));

    /**
     * Same values as connectorProperties, written out inline.
     */
    public static final DeferredBlock<FluidQuickConnectBlock> FLUID_QUICK_CONNECT =
            BLOCKS.register("fluid_quick_connect", () -> new FluidQuickConnectBlock(
                    BlockBehaviour.Properties.of()
                            .mapColor(MapColor.COLOR_ORANGE)
                            .sound(SoundType.COPPER)
                            .strength(2.0F, 6.0F)
                            .noOcclusion()
                            .forceSolidOn()));

    /**
     * Auger pieces share stone map colour and netherite sound; strength(2.0F, 6.0F) is destroy
     * time then explosion resistance.
     */
    public static final DeferredBlock<FlexibleAugerConnectorBlock> FLEXIBLE_AUGER_CONNECTOR =
            BLOCKS.register("flexible_auger_connector", () -> new FlexibleAugerConnectorBlock(
                    BlockBehaviour.Properties.of()
                            .mapColor(MapColor.STONE)
                            .sound(SoundType.NETHERITE_BLOCK)
                            .strength(2.0F, 6.0F)
                            .noOcclusion()
                            .forceSolidOn()));

    public static final DeferredBlock<MagneticAugerConnectorBlock> MAGNETIC_AUGER_CONNECTOR =
            BLOCKS.register("magnetic_auger_connector", () -> new MagneticAugerConnectorBlock(
                    BlockBehaviour.Properties.of()
                            .mapColor(MapColor.STONE)
                            .sound(SoundType.NETHERITE_BLOCK)
                            .strength(2.0F, 6.0F)
                            .noOcclusion()
                            .forceSolidOn()));

    /**
     * Both funnel attachments copy andesite's properties and set hardness and resistance together
     * to 1.25 through the one-argument strength; they differ only in the trailing flag, false
     * here.
     */
    public static final DeferredBlock<FunnelAttachmentBlock> ANDESITE_FUNNEL_ATTACHMENT =
            BLOCKS.register("andesite_funnel_attachment", () -> new FunnelAttachmentBlock(
                    BlockBehaviour.Properties.ofFullCopy(Blocks.ANDESITE)
                            .strength(1.25F)
                            .noOcclusion(),
                    false));

    /**
     * The brass variant also starts from andesite's properties; only the flag passed to
     * FunnelAttachmentBlock changes to true.
     */
    public static final DeferredBlock<FunnelAttachmentBlock> BRASS_FUNNEL_ATTACHMENT =
            BLOCKS.register("brass_funnel_attachment", () -> new FunnelAttachmentBlock(
                    BlockBehaviour.Properties.ofFullCopy(Blocks.ANDESITE)
                            .strength(1.25F)
                            .noOcclusion(),
                    true));

    public static final DeferredBlock<FlexibleAugerPortBlock> FLEXIBLE_AUGER_PORT =
            BLOCKS.register("flexible_auger_port", () -> new FlexibleAugerPortBlock(
                    BlockBehaviour.Properties.of()
                            .mapColor(MapColor.STONE)
                            .sound(SoundType.NETHERITE_BLOCK)
                            .strength(2.0F, 6.0F)
                            .noOcclusion()
                            .forceSolidOn()));

    /**
     * The rear port has its own block class but the same properties as the front port.
     */
    public static final DeferredBlock<FlexibleAugerRearPortBlock> FLEXIBLE_AUGER_REAR_PORT =
            BLOCKS.register("flexible_auger_rear_port", () -> new FlexibleAugerRearPortBlock(
                    BlockBehaviour.Properties.of()
                            .mapColor(MapColor.STONE)
                            .sound(SoundType.NETHERITE_BLOCK)
                            .strength(2.0F, 6.0F)
                            .noOcclusion()
                            .forceSolidOn()));

    /**
     * The nozzle uses the connector property set.
     */
    public static final DeferredBlock<PressureNozzleBlock> PRESSURE_NOZZLE =
            BLOCKS.register("pressure_nozzle", () -> new PressureNozzleBlock(connectorProperties()));

    /**
     * Copies copper block properties; the integer passed is 1 here and in the netherite variant
     * and 2 only in the dual variant, and the last argument is Create's matching backtank block
     * entry.
     */
    public static final DeferredBlock<FluidBacktankBlock> COPPER_FLUID_BACKTANK =
            BLOCKS.register("copper_fluid_backtank", () -> new FluidBacktankBlock(
                    BlockBehaviour.Properties.ofFullCopy(Blocks.COPPER_BLOCK), 1, AllBlocks.COPPER_BACKTANK));

    public static final DeferredBlock<FluidBacktankBlock> NETHERITE_FLUID_BACKTANK =
            BLOCKS.register("netherite_fluid_backtank", () -> new FluidBacktankBlock(
                    BlockBehaviour.Properties.ofFullCopy(Blocks.NETHERITE_BLOCK), 1, AllBlocks.NETHERITE_BACKTANK));

    /**
     * Dual variant: same netherite properties and the same Create netherite backtank entry as the
     * single one, differing only by the 2.
     */
    public static final DeferredBlock<FluidBacktankBlock> NETHERITE_DUAL_FLUID_BACKTANK =
            BLOCKS.register("netherite_dual_fluid_backtank", () -> new FluidBacktankBlock(
                    BlockBehaviour.Properties.ofFullCopy(Blocks.NETHERITE_BLOCK), 2, AllBlocks.NETHERITE_BACKTANK));

    /**
     * Strength 100, noCollission and replaceable make it behave as a liquid source block.
     * noLootTable means breaking it drops nothing, and PushReaction.DESTROY means pistons break it
     * instead of moving it.
     */
    public static final DeferredBlock<PlantFoodBlock> PLANT_FOOD = BLOCKS.register("plant_food", () ->
            new PlantFoodBlock(HoseFluids.PLANT_FOOD.get(), BlockBehaviour.Properties.of()
                    .mapColor(MapColor.PLANT)
                    .replaceable()
                    .noCollission()
                    .strength(100.0F)
                    .pushReaction(PushReaction.DESTROY)
                    .noLootTable()
                    .liquid()
                    .sound(SoundType.EMPTY)));

    /**
     * Builds a new Properties object on every call: orange map colour, copper sound, destroy time
     * 2.0 and explosion resistance 6.0, noOcclusion so neighbouring faces are not culled against
     * it, and forceSolidOn so the state still counts as solid.
     */
    private static BlockBehaviour.Properties connectorProperties() {
        return BlockBehaviour.Properties.of()
                .mapColor(MapColor.COLOR_ORANGE)
                .sound(SoundType.COPPER)
                .strength(2.0F, 6.0F)
                .noOcclusion()
                .forceSolidOn();
    }

    /**
     * Private constructor; only static holders live here.
     */
    private HoseBlocks() {
    }

    /**
     * Attach BLOCKS to the mod event bus during mod construction; until the block registry event
     * has run, the holders here are unbound and the block entity types that read them cannot be
     * built.
     */
    public static void register(IEventBus modEventBus) {
        BLOCKS.register(modEventBus);
    }
}
