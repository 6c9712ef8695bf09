// Stand-in for FML's loader: does NeoForge's part of starting the mod on the stand-in host, and runs game ticks.
package net.neoforged.fml.loading;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import dev.ryanhcode.sable.platform.SableEventPlatform;
import com.simibubi.create.content.equipment.armor.BacktankArmorLayer;
import edn.lakeopossmc.simulatedhoses.SimulatedHosesMod;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.tags.TagLoader;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.TagsUpdatedEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class StandInLauncher {
    public static final String MOD_ID = SimulatedHosesMod.MOD_ID;
    /** The mods this host loads: the game, the loader, the mod and its required dependencies. */
    public static final List<String> LOADED_MODS = List.of("minecraft", "neoforge", MOD_ID, "create", "sable", "simulated");

    private static StandInLauncher booted;

    public final Dist dist;
    public final IEventBus modBus;
    public final ModContainer container;
    public final SimulatedHosesMod mod;
    public final MinecraftServer server;
    public final ServerLevel level;
    /** The registries posted, in the order their RegisterEvent went out. */
    public final List<ResourceKey<? extends Registry<?>>> registryOrder = new ArrayList<>();
    public final List<String> capabilities = new ArrayList<>();
    /** What the client registration events collected (client dist only). */
    public final List<String> clientRegistrations = new ArrayList<>();
    private int ticks;

    private StandInLauncher(Dist dist) {
        this.dist = dist;
        FMLEnvironment.dist = dist;
        Bootstrap.bootStrap();
        LOADED_MODS.forEach(ModList.get()::add);

        modBus = BusBuilder.builder().markerType(IModBusEvent.class).allowPerPhasePost().build();
        container = new ModContainer(MOD_ID);
        mod = new SimulatedHosesMod(modBus, container, dist);

        // Vanilla registry order (sounds and fluids before blocks, blocks before items), then NeoForge's own.
        postRegistry(Registries.SOUND_EVENT, BuiltInRegistries.SOUND_EVENT);
        postRegistry(Registries.FLUID, BuiltInRegistries.FLUID);
        postRegistry(Registries.MOB_EFFECT, BuiltInRegistries.MOB_EFFECT);
        postRegistry(Registries.BLOCK, BuiltInRegistries.BLOCK);
        postRegistry(Registries.ENTITY_TYPE, BuiltInRegistries.ENTITY_TYPE);
        postRegistry(Registries.ITEM, BuiltInRegistries.ITEM);
        postRegistry(Registries.PARTICLE_TYPE, BuiltInRegistries.PARTICLE_TYPE);
        postRegistry(Registries.BLOCK_ENTITY_TYPE, BuiltInRegistries.BLOCK_ENTITY_TYPE);
        postRegistry(Registries.MENU, BuiltInRegistries.MENU);
        postRegistry(Registries.RECIPE_SERIALIZER, BuiltInRegistries.RECIPE_SERIALIZER);
        postRegistry(Registries.DATA_COMPONENT_TYPE, BuiltInRegistries.DATA_COMPONENT_TYPE);
        postRegistry(Registries.CREATIVE_MODE_TAB, BuiltInRegistries.CREATIVE_MODE_TAB);
        postRegistry(NeoForgeRegistries.Keys.FLUID_TYPES, NeoForgeRegistries.FLUID_TYPES);
        for (Registry<?> rest : BuiltInRegistries.REGISTRY.stream().toList()) {
            if (!registryOrder.contains(rest.key())) postRegistry(rest);
        }

        // Simulated, a loaded mod, registers its auger shaft and the shaft's stress impact.
        dev.simulated_team.simulated.index.SimBlocks.register();
        // Create, a loaded mod, registers its package item.
        com.simibubi.create.AllItems.register();
        RegisterCapabilitiesEvent capabilityEvent = modBus.post(new RegisterCapabilitiesEvent());
        capabilities.addAll(capabilityEvent.getRegistrations());
        modBus.post(new RegisterPayloadHandlersEvent());
        modBus.post(new FMLCommonSetupEvent()).runEnqueuedWork();
        if (dist.isClient()) clientSetup();

        server = new MinecraftServer();
        // Only the about-to-start hook runs; the game also goes through the server-starting and
        // server-started hooks before the first tick.
        ServerLifecycleHooks.handleServerAboutToStart(server);
        level = new ServerLevel(server);
        // The data packs on the class path (the mod's src/main/resources among them) add to the registries' tags.
        ClasspathResources data = new ClasspathResources("data");
        // Only item, block and fluid tags are read; the game loads tag files for every registry.
        loadTags(data, Registries.ITEM);
        loadTags(data, Registries.BLOCK);
        loadTags(data, Registries.FLUID);
        NeoForge.EVENT_BUS.post(new TagsUpdatedEvent());
    }

    private static <T> void loadTags(ClasspathResources data, ResourceKey<? extends Registry<T>> registry) {
        new TagLoader("tags/" + registry.location().getPath()).load(data).forEach((id, members) -> TagKey.MEMBERS
                .computeIfAbsent(TagKey.create(registry, id), tag -> ConcurrentHashMap.newKeySet()).addAll(members));
    }

    private <T> void postRegistry(Registry<T> registry) {
        postRegistry(registry.key(), registry);
    }

    private <T> void postRegistry(ResourceKey<? extends Registry<T>> key, Registry<T> registry) {
        registryOrder.add(key);
        modBus.post(new RegisterEvent(key, registry));
    }

    private void clientSetup() {
        Minecraft minecraft = Minecraft.getInstance();
        RegisterClientExtensionsEvent extensions = new RegisterClientExtensionsEvent();
        extensions.registerFluidType(vanillaFluid("water", 0xFF3F76E4), Fluids.WATER.getFluidType());
        extensions.registerFluidType(vanillaFluid("lava", 0xFFFFFFFF), Fluids.LAVA.getFluidType());
        modBus.post(extensions);
        RegisterColorHandlersEvent.Item colors = modBus.post(new RegisterColorHandlersEvent.Item());
        modBus.post(new RegisterParticleProvidersEvent(minecraft.particleEngine));
        RegisterMenuScreensEvent screens = modBus.post(new RegisterMenuScreensEvent());
        RegisterGuiLayersEvent layers = modBus.post(new RegisterGuiLayersEvent(VanillaGuiLayers.ALL));
        RegisterClientReloadListenersEvent reloads = modBus.post(new RegisterClientReloadListenersEvent());
        modBus.post(new ModelEvent.RegisterAdditional());
        // An empty model map is passed, where the game gives every baked model, so a handler finds
        // nothing to look up or replace.
        modBus.post(new ModelEvent.ModifyBakingResult(new HashMap<>()));
        EntityRenderersEvent.RegisterRenderers renderers = modBus.post(new EntityRenderersEvent.RegisterRenderers());
        renderers.getEntityRenderers().forEach(StandInLauncher::registerEntityRenderer);
        EntityRenderDispatcher dispatcher = minecraft.getEntityRenderDispatcher();
        dispatcher.createRenderers();
        // Create, a loaded mod, draws a worn backtank on the players' backs.
        for (EntityRenderer<? extends AbstractClientPlayer> renderer : dispatcher.getSkinMap().values())
            ((PlayerRenderer) renderer).addLayer(new BacktankArmorLayer<>((PlayerRenderer) renderer));
        modBus.post(new EntityRenderersEvent.AddLayers(dispatcher.getRenderers(), dispatcher.getSkinMap()));
        // The first resource load, which the reload listeners see.
        reloads.getListeners().forEach(listener -> listener.reload(minecraft.getResourceManager()));
        modBus.post(new FMLClientSetupEvent()).runEnqueuedWork();

        clientRegistrations.add("entity renderers: " + renderers.getEntityRenderers().size()
                + ", block entity renderers: " + renderers.getBlockEntityRenderers().size());
        clientRegistrations.add("menu screens: " + screens.getScreens().size() + ", item colors: " + colors.getColors().size()
                + ", reload listeners: " + reloads.getListeners().size());
        List<String> layerNames = new ArrayList<>();
        layers.getLayers().forEach(layer -> layerNames.add(layer.name().toString()));
        clientRegistrations.add("gui layers: " + String.join(", ", layerNames));
    }

    /** NeoForge's own client extensions of the vanilla fluids: their block textures and default tint. */
    private static IClientFluidTypeExtensions vanillaFluid(String name, int tint) {
        // Only the still texture and a fixed tint; NeoForge's own extensions also give flowing and
        // overlay textures, and water's tint follows the biome.
        return new IClientFluidTypeExtensions() {
            @Override
            public ResourceLocation getStillTexture() {
                return ResourceLocation.withDefaultNamespace("block/" + name + "_still");
            }

            @Override
            public int getTintColor() {
                return tint;
            }
        };
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void registerEntityRenderer(EntityType<?> type, net.minecraft.client.renderer.entity.EntityRendererProvider<?> provider) {
        EntityRenderers.register((EntityType) type, (net.minecraft.client.renderer.entity.EntityRendererProvider) provider);
    }

    /** Boots the mod once per JVM (the mod's registries are static); later calls return the same launcher. */
    public static synchronized StandInLauncher boot(Dist dist) {
        if (booted == null) {
            booted = new StandInLauncher(dist);
        } else if (booted.dist != dist) {
            throw new IllegalStateException("Already booted for " + booted.dist + "; one dist per JVM");
        }
        return booted;
    }

    /** A player joining the server: put in the level, listed by the server, logged in; it and the others start tracking each other. */
    public ServerPlayer addPlayer(String name) {
        ServerPlayer player = new ServerPlayer(level, name);
        level.addFreshEntity(player);
        server.getPlayerList().getPlayers().add(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        // Every other entity in the level is tracked at any distance, where the game starts
        // tracking an entity only once it comes within tracking range.
        for (Entity other : level.getAllEntities()) {
            if (other == player) continue;
            NeoForge.EVENT_BUS.post(new PlayerEvent.StartTracking(player, other));
            if (other instanceof ServerPlayer watcher) NeoForge.EVENT_BUS.post(new PlayerEvent.StartTracking(watcher, player));
        }
        return player;
    }

    /** Runs game ticks: server, level, entity and player tick events around the level tick, and the physics step. */
    public void tick(int count) {
        // Always true; the game's supplier turns false once the tick's time budget is used up.
        BooleanSupplier hasTime = () -> true;
        for (int i = 0; i < count; i++) {
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre());
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(level));
            List<Entity> entities = level.getAllEntities();
            // All Pre events go out before any entity ticks, and all Post events after; NeoForge
            // fires each entity's and player's Pre and Post around that one's own tick, inside the
            // level tick.
            for (Entity entity : entities) {
                NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(entity));
                if (entity instanceof Player player) NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(player));
            }
            level.tick(hasTime);
            for (Entity entity : entities) {
                if (entity.isRemoved()) continue;
                if (entity instanceof Player player) NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player));
                NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(entity));
            }
            SableEventPlatform.firePhysicsTick(level);
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(level));
            // In the game the level ticks inside tickServer, between ServerTickEvent.Pre and Post;
            // here it has ticked already and tickServer runs afterwards.
            server.tickServer(hasTime);
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Post());
            // Client and server tick in lockstep on one thread here; in the game the integrated
            // server has its own thread, and a frame is drawn between RenderFrameEvent.Pre and
            // Post.
            if (dist.isClient()) {
                Minecraft minecraft = Minecraft.getInstance();
                NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
                minecraft.tick();
                NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
                NeoForge.EVENT_BUS.post(new RenderFrameEvent.Pre());
                NeoForge.EVENT_BUS.post(new RenderFrameEvent.Post());
            }
            ticks++;
        }
    }

    public int ticks() {
        return ticks;
    }

    /** What the mod registered, as printed by {@link #main}. */
    public List<String> report() {
        List<String> out = new ArrayList<>();
        out.add("dist: " + dist);
        out.add("loaded mods: " + String.join(", ", LOADED_MODS));
        for (ResourceKey<? extends Registry<?>> key : registryOrder) {
            Registry<?> registry = BuiltInRegistries.REGISTRY.getOptional(key.location()).orElseThrow();
            List<String> ids = new ArrayList<>();
            for (ResourceLocation id : registry.keySet()) {
                if (id.getNamespace().equals(MOD_ID)) ids.add(id.getPath());
            }
            if (!ids.isEmpty()) out.add(key.location() + " (" + ids.size() + "): " + String.join(", ", ids));
        }
        for (ModConfig config : container.getConfigs()) {
            List<String> values = new ArrayList<>();
            for (ModConfigSpec.ConfigValue<?> value : config.getSpec().getValues()) values.add(value.getPath() + "=" + value.get());
            out.add("config " + config.getType() + " " + config.getFileName() + ": " + String.join(", ", values));
        }
        List<String> payloads = NetworkRegistry.describe();
        out.add("payload types (" + payloads.size() + "):");
        payloads.forEach(p -> out.add("  " + p));
        out.add("capabilities (" + capabilities.size() + "):");
        capabilities.forEach(c -> out.add("  " + c));
        clientRegistrations.forEach(c -> out.add("client " + c));
        return out;
    }

    /** {@code client} or {@code server}, then optionally a tick count (default 20). */
    public static void main(String[] args) {
        if (args.length < 1 || !(args[0].equals("client") || args[0].equals("server"))) {
            System.err.println("usage: StandInLauncher client|server [ticks]");
            System.exit(2);
        }
        int count = args.length > 1 ? Integer.parseInt(args[1]) : 20;
        StandInLauncher launcher = boot(args[0].equals("client") ? Dist.CLIENT : Dist.DEDICATED_SERVER);
        launcher.report().forEach(System.out::println);
        ServerPlayer player = launcher.addPlayer("Player");
        launcher.tick(count);
        System.out.println("player " + player.getName().getString() + " joined; ticks run: " + launcher.ticks()
                + "; payloads delivered: " + NetworkRegistry.delivered().size());
    }
}
