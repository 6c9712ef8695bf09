/*
 * Connects the mod's blocks and items to NeoForge capability lookups and drives its per-tick
 * updates. registerCapabilities pairs each block entity type or item with a provider lambda that
 * casts the instance and returns its fluid or item handler, so other code querying the world or a
 * stack reaches the right tank or inventory. onLevelTick advances the two magnet registries on
 * server levels only. onPhysicsTick receives the physics system and step length for each physics
 * step and forwards them to the magnet, grab, docking, pairing and auger updates in the order
 * written.
 */
package edn.lakeopossmc.simulatedhoses;

import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import edn.lakeopossmc.simulatedhoses.auger.FlexibleAugers;
import edn.lakeopossmc.simulatedhoses.backtank.FluidBacktankBlockEntity;
import edn.lakeopossmc.simulatedhoses.backtank.FluidBacktankItem;
import edn.lakeopossmc.simulatedhoses.blocks.ConnectorDocking;
import edn.lakeopossmc.simulatedhoses.blocks.FlexibleAugerPortBlockEntity;
import edn.lakeopossmc.simulatedhoses.blocks.FluidQuickConnectBlockEntity;
import edn.lakeopossmc.simulatedhoses.blocks.FunnelAttachmentBlockEntity;
import edn.lakeopossmc.simulatedhoses.blocks.HoseConnectorBlockEntity;
import edn.lakeopossmc.simulatedhoses.blocks.HoseWinchBlockEntity;
import edn.lakeopossmc.simulatedhoses.blocks.MagneticAugerConnectorBlockEntity;
import edn.lakeopossmc.simulatedhoses.blocks.MagneticHoseConnectorBlockEntity;
import edn.lakeopossmc.simulatedhoses.blocks.PortPairing;
import edn.lakeopossmc.simulatedhoses.blocks.PressureNozzleBlockEntity;
import edn.lakeopossmc.simulatedhoses.hose.HoseGrabHandler;
import edn.lakeopossmc.simulatedhoses.items.SuperSoakerItem;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.fluids.capability.wrappers.FluidBucketWrapper;

public final class HoseCommonEvents {
    /**
     * Runs during NeoForge capability registration. Each provider lambda is invoked on every
     * lookup with a block entity of the type it was registered for, which is what makes the
     * unchecked casts in these lambdas hold.
     */
    public static void registerCapabilities(RegisterCapabilitiesEvent event) {
        // Port blocks only expose their fluid handler on the port side (or to side-less queries)
        event.registerBlockEntity(Capabilities.FluidHandler.BLOCK, HoseBlockEntities.HOSE_CONNECTOR.get(),
            (blockEntity, direction) -> {
                HoseConnectorBlockEntity be = (HoseConnectorBlockEntity) blockEntity;
                // A null direction is a side-less query. Returning null tells NeoForge the
                // capability is absent on that face. Example: with the port facing NORTH, a query
                // from EAST gets null, while a query from NORTH or with no side gets the port
                // handler.
                return direction == null || direction == be.getPortDirection() ? be.getPortHandler() : null;
            });
        event.registerBlockEntity(Capabilities.FluidHandler.BLOCK, HoseBlockEntities.MAGNETIC_HOSE_CONNECTOR.get(),
            (blockEntity, direction) -> {
                MagneticHoseConnectorBlockEntity be = (MagneticHoseConnectorBlockEntity) blockEntity;
                return direction == null || direction == be.getPortDirection() ? be.getPortHandler() : null;
            });
        event.registerBlockEntity(Capabilities.FluidHandler.BLOCK, HoseBlockEntities.HOSE_WINCH.get(),
            (blockEntity, direction) -> {
                HoseWinchBlockEntity be = (HoseWinchBlockEntity) blockEntity;
                return direction == null || direction == be.getPortDirection() ? be.getPortHandler() : null;
            });
        event.registerBlockEntity(Capabilities.FluidHandler.BLOCK, HoseBlockEntities.FLUID_QUICK_CONNECT.get(),
            (blockEntity, direction) -> {
                FluidQuickConnectBlockEntity be = (FluidQuickConnectBlockEntity) blockEntity;
                return direction == null || direction == be.getPortDirection() ? be.getPortHandler() : null;
            });
        // The front and rear auger port types both use FlexibleAugerPortBlockEntity, so one cast
        // covers both. Filtering by side is left entirely to getSideHandler rather than done here.
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, HoseBlockEntities.FLEXIBLE_AUGER_PORT.get(),
            (blockEntity, direction) -> ((FlexibleAugerPortBlockEntity) blockEntity).getSideHandler(direction));
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, HoseBlockEntities.FLEXIBLE_AUGER_REAR_PORT.get(),
            (blockEntity, direction) -> ((FlexibleAugerPortBlockEntity) blockEntity).getSideHandler(direction));
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, HoseBlockEntities.FUNNEL_ATTACHMENT.get(),
            (blockEntity, direction) -> ((FunnelAttachmentBlockEntity) blockEntity).getHandler(direction));
        // Unlike the connector ports above, the nozzle decides per direction itself through
        // getIntake.
        event.registerBlockEntity(Capabilities.FluidHandler.BLOCK, HoseBlockEntities.PRESSURE_NOZZLE.get(),
            (blockEntity, direction) -> ((PressureNozzleBlockEntity) blockEntity).getIntake(direction));
        // The plant food bucket reuses NeoForge's standard bucket wrapper, which exposes the
        // bucket's fluid as a drainable handler. A new wrapper is built on every lookup and the
        // context is ignored.
        event.registerItem(Capabilities.FluidHandler.ITEM,
            (stack, context) -> new FluidBucketWrapper(stack),
            HoseItems.PLANT_FOOD_BUCKET.get());
        event.registerItem(Capabilities.FluidHandler.ITEM,
            (stack, context) -> SuperSoakerItem.tank(stack),
            HoseItems.SUPER_SOAKER.get());
        event.registerBlockEntity(Capabilities.FluidHandler.BLOCK, HoseBlockEntities.FLUID_BACKTANK.get(),
            (blockEntity, direction) -> ((FluidBacktankBlockEntity) blockEntity).getFluidHandler(direction));
        // One provider serves all three backtank variants, so any difference in capacity or tank
        // count between them has to be derived from the stack by FluidBacktankItem.tanks.
        event.registerItem(Capabilities.FluidHandler.ITEM,
            (stack, context) -> FluidBacktankItem.tanks(stack),
            HoseItems.COPPER_FLUID_BACKTANK.get(),
            HoseItems.NETHERITE_FLUID_BACKTANK.get(),
            HoseItems.NETHERITE_DUAL_FLUID_BACKTANK.get());
    }

    /**
     * Runs after each level's tick. The ServerLevel check skips client levels, so magnet state
     * only advances on the server, with hose magnets stepped before auger magnets.
     */
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (event.getLevel() instanceof ServerLevel level) {
            MagneticHoseConnectorBlockEntity.MAGNETS.tick(level);
            MagneticAugerConnectorBlockEntity.MAGNETS.tick(level);
        }
    }

    /**
     * Only the two magnet registries and the auger update receive timeStep; the other handlers
     * take just the physics system. Magnets are stepped before the grab, docking, pairing and
     * auger handlers run in the same step.
     */
    public static void onPhysicsTick(SubLevelPhysicsSystem physicsSystem, double timeStep) {
        MagneticHoseConnectorBlockEntity.MAGNETS.physicsTick(timeStep, physicsSystem.getLevel());
        MagneticAugerConnectorBlockEntity.MAGNETS.physicsTick(timeStep, physicsSystem.getLevel());
        // Besides its shared magnet registry, the auger connector has a separate static per-step
        // update that takes the whole physics system.
        MagneticAugerConnectorBlockEntity.physicsTick(physicsSystem);
        HoseGrabHandler.physicsTick(physicsSystem);
        FluidQuickConnectBlockEntity.physicsTick(physicsSystem);
        ConnectorDocking.physicsTick(physicsSystem);
        PortPairing.physicsTick(physicsSystem);
        FlexibleAugers.onPhysicsTick(physicsSystem, timeStep);
    }

    private HoseCommonEvents() {
    }
}
