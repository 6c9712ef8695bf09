package edn.lakeopossmc.simulatedhoses.client;

import dev.simulated_team.simulated.index.SimClickInteractions;

import edn.lakeopossmc.simulatedhoses.HoseBlockEntities;
import edn.lakeopossmc.simulatedhoses.HoseEntityTypes;
import edn.lakeopossmc.simulatedhoses.HoseMenuTypes;
import edn.lakeopossmc.simulatedhoses.HoseParticles;
import edn.lakeopossmc.simulatedhoses.backtank.StowedSoakers;
import edn.lakeopossmc.simulatedhoses.blocks.LinkFrequencyMenu;
import edn.lakeopossmc.simulatedhoses.fluids.PlantFoodCoating;
import edn.lakeopossmc.simulatedhoses.hose.HoseCarryPose;

import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.TagsUpdatedEvent;

import org.jetbrains.annotations.Nullable;

public final class HoseClient {

    /** The client grab handler, created during client setup. */
    @Nullable private static HoseGrabClientHandler grab;

    /**
     * Call once during mod construction. modBus takes registration and lifecycle events, and
     * NeoForge.EVENT_BUS takes game events.
     */
    public static void init(IEventBus modBus) {
        // Partial models are set up here, before the renderers that use them are registered.
        HosePartialModels.init();
        DyeFluidsClient.init(modBus);
        modBus.addListener(HoseClient::registerRenderers);
        // the link menu's client screen
        modBus.addListener((RegisterMenuScreensEvent event) -> event.<LinkFrequencyMenu, LinkFrequencyScreen>register(
                HoseMenuTypes.LINK_FREQUENCY.get(), LinkFrequencyScreen::new));
        // spray and glob particles
        modBus.addListener((RegisterParticleProvidersEvent event) -> {
            // Each particle type needs a provider, or it cannot be spawned on the client.
            event.registerSpriteSet(HoseParticles.FLUID_SPRAY.get(), FluidSprayParticle::provider);
            event.registerSpriteSet(HoseParticles.MAGMA_GLOB.get(), MagmaGlobParticle::provider);
            event.registerSpriteSet(HoseParticles.VISCOUS_GLOB.get(), ViscousGlobParticle::provider);
        });
        // plant-food coating: client extensions, the coat layer and the vision overlay
        modBus.addListener(PlantFoodClient::registerExtensions);
        modBus.addListener(PlantFoodCoatLayer::addLayers);
        modBus.addListener(PlantFoodVisionOverlay::register);
        // super soaker client extensions
        modBus.addListener(SuperSoakerClient::registerExtensions);
        // fluid backtank: client extensions and the worn hose layer
        modBus.addListener(FluidBacktankRendering::registerExtensions);
        modBus.addListener(BacktankHoseRenderer::addLayers);
        // drop cached resource-derived data on reload
        modBus.addListener((RegisterClientReloadListenersEvent event) -> event.registerReloadListener(
                (ResourceManagerReloadListener) manager -> {
                    // These caches are built from resources and would go stale after a resource
                    // reload.
                    PlantFoodVisionFilter.invalidate();
                    PlantFoodGlaze.invalidate();
                    FluidSprayColors.invalidate();
                }));
        // spray effects reload with resources; their cache is cleared when tags update
        modBus.addListener((RegisterClientReloadListenersEvent event) -> event.registerReloadListener(SprayEffects.INSTANCE));
        // Tags can change without a resource reload, for example on joining a server, so the spray
        // cache is cleared here as well.
        NeoForge.EVENT_BUS.addListener((TagsUpdatedEvent event) -> SprayEffects.clearCache());
        // render layers and the grab handler are set up once the client is ready
        modBus.addListener((FMLClientSetupEvent event) -> event.enqueueWork(() -> {
            // Work enqueued here runs later on the main thread. Until then grab is null, and every
            // listener that reads it checks for null.
            PlantFoodClient.setRenderLayers();
            DyeFluidsClient.setRenderLayers();
            grab = new HoseGrabClientHandler();
            SimClickInteractions.register(grab);
        }));
        // Coating runs in the Pre phase, before the Post ticks for couplers, drips and soakers in
        // the same client tick.
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> HoseCouplerClientHandler.tick());
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Pre event) -> PlantFoodCoating.clientTick());
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> PlantFoodDrips.tick());
        // super soaker client tick
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> SuperSoakerClient.tick());
        // The soaker render handler adds its own listeners to the game bus.
        SuperSoakerClient.RENDER_HANDLER.registerListeners(NeoForge.EVENT_BUS);
        // late-drawn plant-food coat buffers
        NeoForge.EVENT_BUS.addListener(PlantFoodLateBuffers::onRenderStage);
        // flexible auger rendering and tick
        NeoForge.EVENT_BUS.addListener(FlexibleAugerRenderer::onRenderStage);
        NeoForge.EVENT_BUS.addListener(FlexibleAugerRenderer::tick);
        // backtank hose per-frame update
        NeoForge.EVENT_BUS.addListener(BacktankHoseRenderer::onFrame);
        NeoForge.EVENT_BUS.addListener(SuperSoakerClient::onRenderStage);
        // logging out must not carry client state into the next session
        NeoForge.EVENT_BUS.addListener(
                (ClientPlayerNetworkEvent.LoggingOut event) -> {
                    // Every piece of per-session client state is reset on logout. New client state
                    // needs a reset added here.
                    PlantFoodCoating.clientReset();
                    HoseCarryPose.clientReset();
                    SuperSoakerClient.clientReset();
                    BacktankHoseRenderer.clientReset();
                    StowedSoakers.clientReset();
                    FlexibleAugerRenderer.clientReset();
                });
        // suppress attack clicks while the grab handler blocks them
        NeoForge.EVENT_BUS.addListener(HoseClient::onClickInput);
        // Auger client handling adds its own listeners, so it is given the mod bus.
        FlexibleAugerClientHandler.register(modBus);
        // the backtank's scroll-wheel fluid selection, in the world and in screens
        NeoForge.EVENT_BUS.addListener(BacktankFeedClient::onScroll);
        // A separate listener covers scrolling while a screen is open.
        NeoForge.EVENT_BUS.addListener(BacktankFeedClient::onScreenScroll);
        // the first-person nozzle carry, blended by how long the nozzle has been held
        NeoForge.EVENT_BUS.addListener(
                (RenderHandEvent event) ->
                        NozzleArmRenderer.render(event,
                                grab != null && grab.isCarryingNozzle(),
                                grab != null ? grab.getNozzleHeldTicks(event.getPartialTick()) : 0f));
    }

    private static void onClickInput(InputEvent.InteractionKeyMappingTriggered event) {
        // The attack is cancelled only once grab exists and it asks for suppression.
        if (event.isAttack() && grab != null && grab.suppressesAttack()) {
            event.setCanceled(true);
            // Without this, the hand would still swing for the cancelled attack.
            event.setSwingHand(false); // no swing for the suppressed attack
        }
    }

    private static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(HoseEntityTypes.TOSSED_ITEM.get(), TossedItemRenderer::new);
        event.registerBlockEntityRenderer(HoseBlockEntities.HOSE_CONNECTOR.get(), HoseConnectorRenderer::new);
        // The plain and magnetic connectors share one renderer, as do the two auger ports and the
        // two auger connectors below.
        event.registerBlockEntityRenderer(HoseBlockEntities.MAGNETIC_HOSE_CONNECTOR.get(), HoseConnectorRenderer::new);
        event.registerBlockEntityRenderer(HoseBlockEntities.HOSE_WINCH.get(), HoseWinchRenderer::new);
        event.registerBlockEntityRenderer(HoseBlockEntities.FLUID_QUICK_CONNECT.get(), FluidQuickConnectRenderer::new);
        // flexible auger ports and connectors
        event.registerBlockEntityRenderer(HoseBlockEntities.FLEXIBLE_AUGER_PORT.get(), FlexibleAugerPortRenderer::new);
        event.registerBlockEntityRenderer(HoseBlockEntities.FLEXIBLE_AUGER_REAR_PORT.get(), FlexibleAugerPortRenderer::new);
        event.registerBlockEntityRenderer(HoseBlockEntities.FLEXIBLE_AUGER_CONNECTOR.get(), FlexibleAugerConnectorRenderer::new);
        event.registerBlockEntityRenderer(HoseBlockEntities.MAGNETIC_AUGER_CONNECTOR.get(), FlexibleAugerConnectorRenderer::new);
        // the funnel's caught items
        event.registerBlockEntityRenderer(HoseBlockEntities.FUNNEL_ATTACHMENT.get(), FunnelAttachmentRenderer::new);
        event.registerBlockEntityRenderer(HoseBlockEntities.PRESSURE_NOZZLE.get(), PressureNozzleRenderer::new);
        // the fluid backtank block
        event.registerBlockEntityRenderer(HoseBlockEntities.FLUID_BACKTANK.get(), FluidBacktankRendering.BlockRenderer::new);
    }

    private HoseClient() {}
}
