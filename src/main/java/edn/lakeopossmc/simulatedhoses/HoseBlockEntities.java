/*
 * Registers the mod's block entity types in the "simulatedhoses" namespace and binds each type to
 * the block or blocks that may host it. Every field holds a lazy supplier that NeoForge runs only
 * after register has attached BLOCK_ENTITY_TYPES to the mod event bus and the registry event
 * fires. Each supplier builds its type from a factory lambda plus blocks read from HoseBlocks, so
 * those block holders must already be filled when it runs. Each factory lambda reads its own
 * holder back, but only when a block entity is created, which is long after registration, so the
 * self-reference resolves.
 */
package edn.lakeopossmc.simulatedhoses;

import edn.lakeopossmc.simulatedhoses.backtank.FluidBacktankBlockEntity;
import edn.lakeopossmc.simulatedhoses.blocks.FlexibleAugerConnectorBlockEntity;
import edn.lakeopossmc.simulatedhoses.blocks.FlexibleAugerPortBlockEntity;
import edn.lakeopossmc.simulatedhoses.blocks.FluidQuickConnectBlockEntity;
import edn.lakeopossmc.simulatedhoses.blocks.FunnelAttachmentBlockEntity;
import edn.lakeopossmc.simulatedhoses.blocks.HoseConnectorBlockEntity;
import edn.lakeopossmc.simulatedhoses.blocks.HoseWinchBlockEntity;
import edn.lakeopossmc.simulatedhoses.blocks.MagneticAugerConnectorBlockEntity;
import edn.lakeopossmc.simulatedhoses.blocks.MagneticHoseConnectorBlockEntity;
import edn.lakeopossmc.simulatedhoses.blocks.PressureNozzleBlockEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Holds only static entries; callers reach a type through the holder's get() once registration has
 * run.
 */
public final class HoseBlockEntities {
    /**
     * Single deferred register for every type below; entries are queued here at class load and
     * created only when the register is attached to a bus.
     */
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_TYPES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "simulatedhoses");

    /**
     * Builder.of takes the factory first and then every valid block; build(null) supplies no
     * data-fixer type, so no data fixing is set up for this type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<HoseConnectorBlockEntity>>
            HOSE_CONNECTOR = BLOCK_ENTITY_TYPES.register("hose_connector", () ->
                    BlockEntityType.Builder.of(
                            (pos, state) -> new HoseConnectorBlockEntity(HoseBlockEntities.HOSE_CONNECTOR.get(), pos, state),
                            HoseBlocks.HOSE_CONNECTOR.get()
                    ).build(null));

    /**
     * Same pattern as the plain connector but with its own type and block, so the factory passes
     * MAGNETIC_HOSE_CONNECTOR rather than reusing HOSE_CONNECTOR's type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MagneticHoseConnectorBlockEntity>>
            MAGNETIC_HOSE_CONNECTOR = BLOCK_ENTITY_TYPES.register("magnetic_hose_connector", () ->
                    BlockEntityType.Builder.of(
                            (pos, state) -> new MagneticHoseConnectorBlockEntity(HoseBlockEntities.MAGNETIC_HOSE_CONNECTOR.get(), pos, state),
                            HoseBlocks.MAGNETIC_HOSE_CONNECTOR.get()
                    ).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<HoseWinchBlockEntity>>
            HOSE_WINCH = BLOCK_ENTITY_TYPES.register("hose_winch", () ->
                    BlockEntityType.Builder.of(
                            (pos, state) -> new HoseWinchBlockEntity(HoseBlockEntities.HOSE_WINCH.get(), pos, state),
                            HoseBlocks.HOSE_WINCH.get()
                    ).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<FluidQuickConnectBlockEntity>>
            FLUID_QUICK_CONNECT = BLOCK_ENTITY_TYPES.register("fluid_quick_connect", () ->
                    BlockEntityType.Builder.of(
                            (pos, state) -> new FluidQuickConnectBlockEntity(HoseBlockEntities.FLUID_QUICK_CONNECT.get(), pos, state),
                            HoseBlocks.FLUID_QUICK_CONNECT.get()
                    ).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<FlexibleAugerConnectorBlockEntity>>
            FLEXIBLE_AUGER_CONNECTOR = BLOCK_ENTITY_TYPES.register("flexible_auger_connector", () ->
                    BlockEntityType.Builder.of(
                            (pos, state) -> new FlexibleAugerConnectorBlockEntity(HoseBlockEntities.FLEXIBLE_AUGER_CONNECTOR.get(), pos, state),
                            HoseBlocks.FLEXIBLE_AUGER_CONNECTOR.get()
                    ).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MagneticAugerConnectorBlockEntity>>
            MAGNETIC_AUGER_CONNECTOR = BLOCK_ENTITY_TYPES.register("magnetic_auger_connector", () ->
                    BlockEntityType.Builder.of(
                            (pos, state) -> new MagneticAugerConnectorBlockEntity(HoseBlockEntities.MAGNETIC_AUGER_CONNECTOR.get(), pos, state),
                            HoseBlocks.MAGNETIC_AUGER_CONNECTOR.get()
                    ).build(null));

    /**
     * One type serves both funnel attachment blocks, so an andesite or a brass attachment each
     * creates a FunnelAttachmentBlockEntity carrying this same type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<FunnelAttachmentBlockEntity>>
            FUNNEL_ATTACHMENT = BLOCK_ENTITY_TYPES.register("funnel_attachment", () ->
                    BlockEntityType.Builder.of(
                            (pos, state) -> new FunnelAttachmentBlockEntity(HoseBlockEntities.FUNNEL_ATTACHMENT.get(), pos, state),
                            HoseBlocks.ANDESITE_FUNNEL_ATTACHMENT.get(),
                            HoseBlocks.BRASS_FUNNEL_ATTACHMENT.get()
                    ).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<FlexibleAugerPortBlockEntity>>
            FLEXIBLE_AUGER_PORT = BLOCK_ENTITY_TYPES.register("flexible_auger_port", () ->
                    BlockEntityType.Builder.of(
                            (pos, state) -> new FlexibleAugerPortBlockEntity(HoseBlockEntities.FLEXIBLE_AUGER_PORT.get(), pos, state),
                            HoseBlocks.FLEXIBLE_AUGER_PORT.get()
                    ).build(null));

    /**
     * Reuses the FlexibleAugerPortBlockEntity class under a separate type bound to the rear port
     * block; the factory hands in FLEXIBLE_AUGER_REAR_PORT so a rear port entity reports this
     * type, not FLEXIBLE_AUGER_PORT's.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<FlexibleAugerPortBlockEntity>>
            FLEXIBLE_AUGER_REAR_PORT = BLOCK_ENTITY_TYPES.register("flexible_auger_rear_port", () ->
                    BlockEntityType.Builder.of(
                            (pos, state) -> new FlexibleAugerPortBlockEntity(HoseBlockEntities.FLEXIBLE_AUGER_REAR_PORT.get(), pos, state),
                            HoseBlocks.FLEXIBLE_AUGER_REAR_PORT.get()
                    ).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<PressureNozzleBlockEntity>>
            PRESSURE_NOZZLE = BLOCK_ENTITY_TYPES.register("pressure_nozzle", () ->
                    BlockEntityType.Builder.of(
                            (pos, state) -> new PressureNozzleBlockEntity(HoseBlockEntities.PRESSURE_NOZZLE.get(), pos, state),
                            HoseBlocks.PRESSURE_NOZZLE.get()
                    ).build(null));

    /**
     * Three backtank blocks share this type: the copper, netherite and dual netherite blocks all
     * create a FluidBacktankBlockEntity with it.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<FluidBacktankBlockEntity>>
            FLUID_BACKTANK = BLOCK_ENTITY_TYPES.register("fluid_backtank", () ->
                    BlockEntityType.Builder.of(
                            (pos, state) -> new FluidBacktankBlockEntity(HoseBlockEntities.FLUID_BACKTANK.get(), pos, state),
                            HoseBlocks.COPPER_FLUID_BACKTANK.get(),
                            HoseBlocks.NETHERITE_FLUID_BACKTANK.get(),
                            HoseBlocks.NETHERITE_DUAL_FLUID_BACKTANK.get()
                    ).build(null));

    /**
     * Private constructor; the class is only a holder of static fields.
     */
    private HoseBlockEntities() {
    }

    /**
     * Must be called with the mod event bus during mod construction, before the registry events
     * fire; without it none of these types is created and every holder stays unbound, so its get()
     * fails.
     */
    public static void register(IEventBus modEventBus) {
        BLOCK_ENTITY_TYPES.register(modEventBus);
    }
}
