/*
 * Wires the mod into NeoForge while it is being constructed. It registers the common config and
 * the deferred registers, then adds mod-bus listeners for capabilities and packet handlers, and
 * game-bus listeners for ticks, tag reloads, logins, tracking, right-clicks and player changes.
 * Work that reads registered blocks and items waits for common setup, when those entries exist:
 * the attached checks, Create stress impacts and kinetic tooltips. Client-only setup runs only on
 * the physical client. asResource builds identifiers in this mod's namespace, and the packet types
 * use it for their ids.
 */
package edn.lakeopossmc.simulatedhoses;

import com.mojang.logging.LogUtils;
import com.simibubi.create.api.stress.BlockStressValues;
import com.simibubi.create.foundation.item.KineticStats;
import com.simibubi.create.foundation.item.TooltipModifier;

import dev.ryanhcode.sable.platform.SableEventPlatform;

import edn.lakeopossmc.simulatedhoses.auger.AugerStress;
import edn.lakeopossmc.simulatedhoses.auger.FlexibleAugerBreakPacket;
import edn.lakeopossmc.simulatedhoses.auger.FlexibleAugerPacket;
import edn.lakeopossmc.simulatedhoses.auger.FlexibleAugers;
import edn.lakeopossmc.simulatedhoses.backtank.BacktankFeed;
import edn.lakeopossmc.simulatedhoses.backtank.FluidBacktanks;
import edn.lakeopossmc.simulatedhoses.backtank.StowedSoakers;
import edn.lakeopossmc.simulatedhoses.blocks.ConnectorMagnetizing;
import edn.lakeopossmc.simulatedhoses.blocks.FunnelAttachmentBlock;
import edn.lakeopossmc.simulatedhoses.blocks.HoseConnectorBlock;
import edn.lakeopossmc.simulatedhoses.blocks.HoseWinchBlock;
import edn.lakeopossmc.simulatedhoses.blocks.PressureNozzleBlock;
import edn.lakeopossmc.simulatedhoses.client.HoseClient;
import edn.lakeopossmc.simulatedhoses.compat.HoseDyeing;
import edn.lakeopossmc.simulatedhoses.fluids.DyeFluids;
import edn.lakeopossmc.simulatedhoses.fluids.Dyeing;
import edn.lakeopossmc.simulatedhoses.fluids.GoopedEffect;
import edn.lakeopossmc.simulatedhoses.fluids.PaintColors;
import edn.lakeopossmc.simulatedhoses.fluids.PlantFoodCoating;
import edn.lakeopossmc.simulatedhoses.fluids.PlantFoodSounds;
import edn.lakeopossmc.simulatedhoses.hose.HoseCarryPose;
import edn.lakeopossmc.simulatedhoses.hose.HoseGrabHandler;
import edn.lakeopossmc.simulatedhoses.hose.HoseGrabPacket;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

/**
 * Mod entry point. Registers every deferred register, the event listeners and the
 * common setup work.
 */
@Mod(SimulatedHosesMod.MOD_ID)
public class SimulatedHosesMod {

    public static final String MOD_ID = "simulatedhoses";
    public static final Logger LOGGER = LogUtils.getLogger();

    /** Stress impact of the hose winch. */
    private static final double WINCH_STRESS_IMPACT = 4.0;

    /** Stress impact of each fluid backtank. */
    private static final double BACKTANK_STRESS_IMPACT = 4.0;

    /**
     * NeoForge passes in the mod bus, the container and the physical side. The deferred registers
     * are attached to the mod bus here, during construction, so they are in place before the
     * registry events they listen to fire.
     */
    public SimulatedHosesMod(IEventBus modEventBus, ModContainer modContainer, Dist dist) {
        // Registered as a COMMON config, which is loaded on both client and server.
        modContainer.registerConfig(ModConfig.Type.COMMON, HoseConfig.SPEC);

        // Each call hands the mod bus to one register holder. The blocks and items declared there
        // are only read through get() later, inside commonSetup, once the registries are filled.
        HoseBlocks.register(modEventBus);
        HoseBlockEntities.register(modEventBus);
        HoseItems.register(modEventBus);
        HoseMenuTypes.register(modEventBus);
        HoseEntityTypes.register(modEventBus);
        HoseSoundEvents.register(modEventBus);
        HoseFluids.register(modEventBus);
        HoseEffects.register(modEventBus);
        HoseDataComponents.register(modEventBus);
        HoseRecipes.register(modEventBus);
        HoseParticles.register(modEventBus);
        DyeFluids.register(modEventBus);

        // commonSetup is a mod-bus listener, so it runs after registration rather than here in the
        // constructor.
        modEventBus.addListener(this::commonSetup);
        modEventBus.addListener(HoseCommonEvents::registerCapabilities);
        // Each of these listeners adds its own payloads to the RegisterPayloadHandlersEvent, which
        // is where both directions of each packet are declared.
        modEventBus.addListener(HoseGrabPacket::register);
        modEventBus.addListener(PlantFoodCoating::registerPacket);
        modEventBus.addListener(HoseCarryPose::registerPacket);
        modEventBus.addListener(StowedSoakers::registerPacket);
        modEventBus.addListener(BacktankFeed::registerPacket);
        // Flexible auger packets.
        modEventBus.addListener(FlexibleAugerPacket::register);
        modEventBus.addListener(FlexibleAugerBreakPacket::register);
        modEventBus.addListener(FluidBacktanks::fillCreativeBacktanks);
        // Game-bus listeners start here. The lambda gives its parameter the type
        // ServerTickEvent.Post so the bus knows which event to bind. HoseGrabHandler.serverTick
        // takes no event, so it simply runs once after each server tick.
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> HoseGrabHandler.serverTick());
        NeoForge.EVENT_BUS.addListener(HoseFeedback::onServerTick);
        NeoForge.EVENT_BUS.addListener(HoseCommonEvents::onLevelTick);
        NeoForge.EVENT_BUS.addListener(FlexibleAugers::onLevelTick);
        NeoForge.EVENT_BUS.addListener(PlantFoodSounds::onEntityTick);
        NeoForge.EVENT_BUS.addListener(PlantFoodCoating::onPlayerTick);
        NeoForge.EVENT_BUS.addListener(PlantFoodCoating::onEntityTick);
        NeoForge.EVENT_BUS.addListener(Dyeing::onEntityTick);
        // Paint colours are rebuilt when tags are updated.
        NeoForge.EVENT_BUS.addListener(PaintColors::onTagsUpdated);
        NeoForge.EVENT_BUS.addListener(GoopedEffect::noFloatingParticles);
        NeoForge.EVENT_BUS.addListener(PlantFoodCoating::onStartTracking);
        NeoForge.EVENT_BUS.addListener(HoseCarryPose::onLogin);
        NeoForge.EVENT_BUS.addListener(FluidBacktanks::onRightClickBlock);
        // HIGH priority makes this right-click handler run before the normal-priority ones, such
        // as FluidBacktanks.onRightClickBlock just above, so it sees each block click first.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, ConnectorMagnetizing::onRightClickBlock);
        NeoForge.EVENT_BUS.addListener(FluidBacktanks::onPlayerTick);
        NeoForge.EVENT_BUS.addListener(StowedSoakers::onPlayerTick);
        NeoForge.EVENT_BUS.addListener(StowedSoakers::onStartTracking);
        // StowedSoakers.forget is called with three different event types. Each lambda's explicit
        // parameter type picks which event class that listener binds to: logout, dimension change
        // or clone.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> StowedSoakers.forget(event));
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerChangedDimensionEvent event) -> StowedSoakers.forget(event));
        NeoForge.EVENT_BUS.addListener((PlayerEvent.Clone event) -> StowedSoakers.forget(event));
        // Physics ticks come from Sable's event platform rather than from NeoForge, so this
        // listener is registered there and not on either bus.
        SableEventPlatform.INSTANCE.onPhysicsTick(HoseCommonEvents::onPhysicsTick);

        // HoseClient is only initialised on the physical client, so a dedicated server never runs
        // its setup.
        if (dist.isClient()) {
            HoseClient.init(modEventBus);
        }

        // HoseDyeing is called on both sides and is given the side itself.
        HoseDyeing.init(modEventBus, dist);
    }

    /**
     * enqueueWork defers the body to the main thread after the parallel setup phase. Every step
     * inside it writes to Create's shared stress and tooltip registries, and it reads registered
     * blocks and items through get().
     */
    private void commonSetup(FMLCommonSetupEvent event) {
        event.enqueueWork(() -> {
            HoseConnectorBlock.registerAttachedCheck();
            HoseWinchBlock.registerAttachedCheck();
            PressureNozzleBlock.registerAttachedCheck();
            FunnelAttachmentBlock.registerAttachedCheck();
            // Stress impacts for Create's kinetic network.
            BlockStressValues.IMPACTS.register(HoseBlocks.HOSE_WINCH.get(), () -> WINCH_STRESS_IMPACT);
            // The auger ports draw as much as Simulated's auger shaft.
            BlockStressValues.IMPACTS.register(HoseBlocks.FLEXIBLE_AUGER_PORT.get(), AugerStress::augerShaft);
            // Both auger ports share the AugerStress.augerShaft supplier. That method reads the
            // shaft's impact from Create's registry on each call rather than storing a number, so
            // the ports follow whatever the shaft is registered with.
            BlockStressValues.IMPACTS.register(HoseBlocks.FLEXIBLE_AUGER_REAR_PORT.get(), AugerStress::augerShaft);
            // All three backtank variants share the one constant impact of 4.0.
            BlockStressValues.IMPACTS.register(HoseBlocks.COPPER_FLUID_BACKTANK.get(), () -> BACKTANK_STRESS_IMPACT);
            BlockStressValues.IMPACTS.register(HoseBlocks.NETHERITE_FLUID_BACKTANK.get(), () -> BACKTANK_STRESS_IMPACT);
            BlockStressValues.IMPACTS.register(HoseBlocks.NETHERITE_DUAL_FLUID_BACKTANK.get(), () -> BACKTANK_STRESS_IMPACT);
            // Create's kinetic stats in the tooltips of the kinetic items.
            TooltipModifier.REGISTRY.register(
                HoseItems.HOSE_WINCH.get(),
                TooltipModifier.mapNull(
                    KineticStats.create(HoseItems.HOSE_WINCH.get())));
            // The same KineticStats tooltip is added to the winch and to both auger port items.
            // The backtanks get stress impacts above but no tooltip here.
            TooltipModifier.REGISTRY.register(
                HoseItems.FLEXIBLE_AUGER_PORT.get(),
                TooltipModifier.mapNull(
                    KineticStats.create(HoseItems.FLEXIBLE_AUGER_PORT.get())));
            TooltipModifier.REGISTRY.register(
                HoseItems.FLEXIBLE_AUGER_REAR_PORT.get(),
                TooltipModifier.mapNull(
                    KineticStats.create(HoseItems.FLEXIBLE_AUGER_REAR_PORT.get())));
            // Called last, after the blocks, items and stress values above have been set up.
            HoseSimulatedTab.register();
        });
    }

    /**
     * For example, asResource("flexible_auger") gives simulatedhoses:flexible_auger, which is the
     * payload id used by FlexibleAugerPacket.
     */
    public static ResourceLocation asResource(String path) {
        return ResourceLocation.fromNamespaceAndPath(MOD_ID, path);
    }
}
