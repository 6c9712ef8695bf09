/*
 * Drives the client half of the hose mod through HOST booted as a client: block entity and entity
 * renderers, mixin hooks called by reflection, GUI layers, input events, menus, particles and
 * sounds. All tests share one ServerLevel, one ServerPlayer and one LocalPlayer set as Minecraft's
 * player and level, so each test places its blocks at its own coordinates and resets the
 * equipment, camera, keys and coating it changed. Server actions go through SERVER_PLAYER and
 * HOST.tick, and client reactions are read from NetworkRegistry.delivered(), from
 * SuperByteBuffer.renderCount deltas and from the render types a recording buffer source collects.
 */
package edn.lakeopossmc.simulatedhoses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.content.equipment.goggles.GogglesItem;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.foundation.sound.SoundScapes;
import com.simibubi.create.foundation.item.render.SimpleCustomRenderer;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.simulated_team.simulated.index.SimClickInteractions;
import dev.simulated_team.simulated.util.click_interactions.InteractCallback;
import dev.simulated_team.simulated.util.hold_interaction.BlockHoldInteraction;

import edn.lakeopossmc.simulatedhoses.auger.FlexibleAuger;
import edn.lakeopossmc.simulatedhoses.auger.FlexibleAugerPacket;
import edn.lakeopossmc.simulatedhoses.auger.FlexibleAugerResizePacket;
import edn.lakeopossmc.simulatedhoses.auger.FlexibleAugers;
import edn.lakeopossmc.simulatedhoses.auger.TossedItemEntity;
import edn.lakeopossmc.simulatedhoses.backtank.BacktankFeed;
import edn.lakeopossmc.simulatedhoses.backtank.FluidBacktankItem;
import edn.lakeopossmc.simulatedhoses.blocks.FrequencyHolder;
import edn.lakeopossmc.simulatedhoses.blocks.HoseConnectorBlockEntity;
import edn.lakeopossmc.simulatedhoses.blocks.LinkFrequencyMenu;
import edn.lakeopossmc.simulatedhoses.client.AugerLineIndicatorParticle;
import edn.lakeopossmc.simulatedhoses.client.FlexibleAugerClientHandler;
import edn.lakeopossmc.simulatedhoses.client.FluidSprayParticle;
import edn.lakeopossmc.simulatedhoses.client.HoseGrabClientHandler;
import edn.lakeopossmc.simulatedhoses.client.LinkFrequencyScreen;
import edn.lakeopossmc.simulatedhoses.client.MagmaGlobParticle;
import edn.lakeopossmc.simulatedhoses.client.PaintGlobParticle;
import edn.lakeopossmc.simulatedhoses.client.PlantFoodVisionFilter;
import edn.lakeopossmc.simulatedhoses.client.SprayEffects;
import edn.lakeopossmc.simulatedhoses.client.TossedItemRenderer;
import edn.lakeopossmc.simulatedhoses.fluids.DyeFluids;
import edn.lakeopossmc.simulatedhoses.fluids.PlantFoodCoating;
import edn.lakeopossmc.simulatedhoses.hose.HoseCarryPose;
import edn.lakeopossmc.simulatedhoses.hose.HoseGrabPacket;
import edn.lakeopossmc.simulatedhoses.mixin.MixinBacktankArmorLayer;
import edn.lakeopossmc.simulatedhoses.mixin.MixinHumanoidModelCarryArms;
import edn.lakeopossmc.simulatedhoses.mixin.MixinNetheriteBacktankFirstPerson;

import io.netty.buffer.Unpooled;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.SimpleFluidContent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** J37-J44: the client side on the stand-in host (client dist). */
class ClientJobsTest {
    /**
     * Booted once when the class loads; LEVEL and SERVER_PLAYER read from it, so it must stay
     * first among the static fields.
     */
    private static final StandInLauncher HOST = StandInLauncher.boot(Dist.CLIENT);
    private static final ServerLevel LEVEL = HOST.level;
    private static final ServerPlayer SERVER_PLAYER = HOST.addPlayer("Server");
    private static final Minecraft MC = Minecraft.getInstance();
    /**
     * Built on a fresh ClientLevel; the static block makes it Minecraft's player, so client
     * handlers reading MC.player act on it.
     */
    private static final LocalPlayer PLAYER = new LocalPlayer(new ClientLevel(), "Client");

    static {
        // Runs after the fields above, so MC and PLAYER already exist; PLAYER is also added to its
        // level so the level holds it as an entity, not only as MC.player.
        MC.player = PLAYER;
        MC.level = PLAYER.clientLevel;
        MC.level.addFreshEntity(PLAYER);
    }

    /**
     * The item goes into the server player's main hand first because a UseOnContext built from a
     * player and hand reads the stack from that hand; the hit is the block's centre on its top
     * face.
     */
    private static UseOnContext click(ItemStack stack, BlockPos pos) {
        SERVER_PLAYER.setItemInHand(InteractionHand.MAIN_HAND, stack);
        return new UseOnContext(SERVER_PLAYER, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

    /** The block entity renderers the client registers, built as the game's dispatcher does. */
    @SuppressWarnings("unchecked")
    private static <T extends BlockEntity> BlockEntityRenderer<T> berFor(T be) {
        // Posts a new RegisterRenderers event on every call and takes the provider registered for
        // this block entity's type; the unchecked cast holds because the map is keyed by that
        // type.
        EntityRenderersEvent.RegisterRenderers event = HOST.modBus.post(new EntityRenderersEvent.RegisterRenderers());
        BlockEntityRendererProvider<T> provider = (BlockEntityRendererProvider<T>) event.getBlockEntityRenderers().get(be.getType());
        assertNotNull(provider, "no renderer for " + be.getType());
        // The context is built from Minecraft's own block renderer, item renderer, entity
        // dispatcher and font.
        return provider.create(new BlockEntityRendererProvider.Context(MC.getBlockRenderer(), MC.getItemRenderer(),
                MC.getEntityRenderDispatcher(), MC.font));
    }

    @Test
    void j37_hoseStrandDrawnByItsOwnerOnly() {
        // The registration summary must report one entity renderer and eleven block entity
        // renderers; the failure message prints the whole list.
        assertTrue(HOST.clientRegistrations.contains("entity renderers: 1, block entity renderers: 11"), HOST.clientRegistrations.toString());
        // Two connectors four blocks apart on x and two apart on y, away from other tests'
        // coordinates.
        BlockPos a = new BlockPos(100, 64, 0), b = new BlockPos(104, 66, 0);
        LEVEL.setBlock(a, HoseBlocks.HOSE_CONNECTOR.get().defaultBlockState(), 3);
        LEVEL.setBlock(b, HoseBlocks.HOSE_CONNECTOR.get().defaultBlockState(), 3);
        ItemStack coupler = new ItemStack(HoseItems.HOSE_COUPLER.get());
        // Using the coupler on each end in turn lays one hose between them.
        coupler.getItem().useOn(click(coupler, a));
        coupler.getItem().useOn(click(coupler, b));
        HOST.tick(2);
        HoseConnectorBlockEntity first = (HoseConnectorBlockEntity) LEVEL.getBlockEntity(a);
        HoseConnectorBlockEntity second = (HoseConnectorBlockEntity) LEVEL.getBlockEntity(b);
        assertTrue(first.getHoseHolder().isAttached() && second.getHoseHolder().isAttached());
        // Exactly one holder owns the rope; whichever does becomes owner and the other becomes the
        // non-owning end.
        HoseConnectorBlockEntity owner = first.getHoseHolder().ownsRope() ? first : second;
        HoseConnectorBlockEntity other = owner == first ? second : first;
        int points = owner.getHoseHolder().getClientStrand().getPoints().size();
        assertTrue(points >= 2);

        BlockEntityRenderer<HoseConnectorBlockEntity> renderer = berFor(owner);
        MultiBufferSource.BufferSource buffers = MultiBufferSource.immediate(new ByteBufferBuilder(256));
        int before = SuperByteBuffer.renderCount;
        // One renderer instance serves any connector; the block entity passed in decides whether
        // anything is drawn.
        renderer.render(other, 0.5f, new PoseStack(), buffers, 0xF000F0, 0);
        assertEquals(before, SuperByteBuffer.renderCount, "the non-owning end draws nothing");
        // Worked example: 4 points give 3 spans and 2 inner joints, 5 draws, which is 2 * (4 - 1)
        // - 1.
        renderer.render(owner, 0.5f, new PoseStack(), buffers, 0xF000F0, 0);
        // One segment per span and one knot per inner joint.
        assertEquals(2 * (points - 1) - 1, SuperByteBuffer.renderCount - before);
    }

    @Test
    void j40_wornBackTankHookFallsThroughWhenUndyed() throws Exception {
        // A separate wearer, so PLAYER's own chest slot is left alone.
        LocalPlayer wearer = new LocalPlayer(PLAYER.clientLevel, "Wearer");
        wearer.setItemSlot(EquipmentSlot.CHEST, new ItemStack(HoseItems.COPPER_FLUID_BACKTANK.get()));
        Method hook = MixinBacktankArmorLayer.class.getDeclaredMethod("simulatedhoses$renderDyed", PoseStack.class,
                MultiBufferSource.class, int.class, net.minecraft.world.entity.LivingEntity.class,
                net.minecraft.client.model.EntityModel.class, CallbackInfo.class);
        hook.setAccessible(true);
        // Cancellable, so a cancel by the hook would be visible through isCancelled.
        CallbackInfo ci = new CallbackInfo("render", true);
        int before = SuperByteBuffer.renderCount;
        hook.invoke(null, new PoseStack(), MultiBufferSource.immediate(new ByteBufferBuilder(256)), 0xF000F0, wearer,
                new HumanoidModel<>(HumanoidModel.createRoot()), ci);
        assertFalse(ci.isCancelled(), "an undyed tank is left to Create's layer");
        // No extra draws at all: the undyed case must leave rendering wholly to the existing
        // layer.
        assertEquals(before, SuperByteBuffer.renderCount);
    }

    @Test
    void j36_netheriteFluidBacktankTurnsOnTheFirstPersonArm() throws Exception {
        // Both the hook and the flag are static and private, reached by reflection and used with a
        // null receiver.
        Method hook = MixinNetheriteBacktankFirstPerson.class.getDeclaredMethod("simulatedhoses$netheriteFluidBacktank", CallbackInfo.class);
        Field active = MixinNetheriteBacktankFirstPerson.class.getDeclaredField("rendererActive");
        hook.setAccessible(true);
        active.setAccessible(true);
        // The worn item is saved and put back in finally, because PLAYER is shared by every test.
        ItemStack worn = PLAYER.getItemBySlot(EquipmentSlot.CHEST);
        try {
            PLAYER.setItemSlot(EquipmentSlot.CHEST, new ItemStack(HoseItems.COPPER_FLUID_BACKTANK.get()));
            // The flag is cleared first, so the next check proves the copper tank did not set it.
            active.set(null, false);
            hook.invoke(null, new CallbackInfo("clientTick", false));
            assertFalse((boolean) active.get(null), "a copper tank leaves Create's flag alone");
            // With the netherite tank, the same hook must set the flag to true.
            PLAYER.setItemSlot(EquipmentSlot.CHEST, new ItemStack(HoseItems.NETHERITE_FLUID_BACKTANK.get()));
            hook.invoke(null, new CallbackInfo("clientTick", false));
            assertTrue((boolean) active.get(null));
        } finally {
            PLAYER.setItemSlot(EquipmentSlot.CHEST, worn);
        }
    }

    @Test
    void j42_carryPoseMovesOtherPlayersArms() throws Exception {
        LocalPlayer carrier = new LocalPlayer(PLAYER.clientLevel, "Carrier");
        HumanoidModel<LocalPlayer> model = new HumanoidModel<>(HumanoidModel.createRoot());
        Method hook = MixinHumanoidModelCarryArms.class.getDeclaredMethod("simulatedhoses$pose",
                net.minecraft.world.entity.LivingEntity.class, HumanoidModel.class);
        hook.setAccessible(true);
        // setupAnim runs before each hook call, so the hook always starts from vanilla-posed arms,
        // as it would in a real frame.
        model.setupAnim(carrier, 0, 0, 0, 0, 0);
        hook.invoke(null, carrier, model);
        assertEquals(0f, model.rightArm.yRot, "no carry, vanilla arms");

        // Putting the carrier's UUID (with value false) in the pose packet turns on the carry pose
        // for it.
        PacketDistributor.sendToAllPlayers(new HoseCarryPose.Packet(Map.of(carrier.getUUID(), false)));
        model.setupAnim(carrier, 0, 0, 0, 0, 0);
        hook.invoke(null, carrier, model);
        // Expected pose: right arm yawed -14 degrees and left arm +14 degrees; right arm pitched 8
        // degrees up from -π/2, about -1.431 radians.
        assertEquals(-Math.toRadians(14), model.rightArm.yRot, 1e-5);
        assertEquals(Math.toRadians(14), model.leftArm.yRot, 1e-5);
        assertEquals(Math.toRadians(8) - Math.PI / 2, model.rightArm.xRot, 1e-5);
        // An empty map clears the pose so later tests see vanilla arms.
        PacketDistributor.sendToAllPlayers(new HoseCarryPose.Packet(Map.of()));
    }

    @Test
    void j43_visionFilterOnlyForCoatedFirstPersonPlayer() throws Exception {
        // Starts uncoated by sending a zero duration; invalidate then drops any filter chain left
        // over from another test.
        PacketDistributor.sendToPlayer(SERVER_PLAYER, new PlantFoodCoating.Packet(PLAYER.getId(), 0));
        PlantFoodVisionFilter.invalidate();
        // The plant food vision layer must come first in the registered layer list.
        RegisterGuiLayersEvent layers = HOST.modBus.post(new RegisterGuiLayersEvent(VanillaGuiLayers.ALL));
        RegisterGuiLayersEvent.Layer vision = layers.getLayers().getFirst();
        assertEquals(SimulatedHosesMod.asResource("plant_food_vision"), vision.name());
        GuiGraphics graphics = new GuiGraphics(MC, MultiBufferSource.immediate(new ByteBufferBuilder(256)));
        // The static chain field is read directly: null means no filter was built.
        Field chainField = PlantFoodVisionFilter.class.getDeclaredField("chain");
        chainField.setAccessible(true);

        vision.layer().render(graphics, pt -> 0f);
        assertNull(chainField.get(null), "uncoated: no filter");
        // Coated for PlantFoodCoating.DURATION, yet the third-person camera must still build no
        // chain.
        PacketDistributor.sendToPlayer(SERVER_PLAYER, new PlantFoodCoating.Packet(PLAYER.getId(), PlantFoodCoating.DURATION));
        MC.options.setCameraType(CameraType.THIRD_PERSON_BACK);
        vision.layer().render(graphics, pt -> 0f);
        assertNull(chainField.get(null), "third person: no filter");
        MC.options.setCameraType(CameraType.FIRST_PERSON);
        vision.layer().render(graphics, pt -> 0f);
        // Only a coated player in first person builds the chain, and one layer render processes it
        // exactly once.
        PostChain chain = (PostChain) chainField.get(null);
        assertNotNull(chain);
        assertEquals(1, chain.timesProcessed());
        // The Strength uniform is 0.45 times the coating strength; for example, a strength of 0.8
        // gives 0.36.
        assertEquals(0.45f * PlantFoodCoating.strength(PLAYER), chain.getUniform("Strength"), 1e-6);

        // The coat layer on the player renderer: the green tint and the coat texture over the skin,
        // and the worn backtank (drawn over the block atlas) again through the translucent glaze.
        PLAYER.setItemSlot(EquipmentSlot.CHEST, new ItemStack(HoseItems.COPPER_FLUID_BACKTANK.get()));
        @SuppressWarnings("unchecked")
        EntityRenderer<LocalPlayer> renderer = (EntityRenderer<LocalPlayer>) MC.getEntityRenderDispatcher().getRenderer(PLAYER);
        Set<RenderType> asked = new HashSet<>();
        MultiBufferSource buffers = MultiBufferSource.immediate(new ByteBufferBuilder(256));
        // The lambda records every render type requested; both branches return the same buffer, so
        // recording does not change what is drawn.
        renderer.render(PLAYER, 0, 0, new PoseStack(), type -> asked.add(type) ? buffers.getBuffer(type) : buffers.getBuffer(type), 0xF000F0);
        assertTrue(asked.contains(RenderType.entityTranslucent(PLAYER.getSkin().texture())), asked.toString());
        assertTrue(asked.contains(RenderType.entityTranslucent(SimulatedHosesMod.asResource("textures/entity/plant_food_coat.png"))));
        assertTrue(asked.contains(RenderType.entityTranslucent(TextureAtlas.LOCATION_BLOCKS)), asked.toString());
        // Equipment and coating are reset because the other tests share PLAYER.
        PLAYER.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
        PacketDistributor.sendToPlayer(SERVER_PLAYER, new PlantFoodCoating.Packet(PLAYER.getId(), 0));
    }

    /** Posts one stage of drawing the level, with everything in view. */
    private static void renderStage(RenderLevelStageEvent.Stage stage, Vec3 camera) {
        // A camera at the given point with an identity view and a ±500 orthographic box, so
        // anything within 500 blocks on each axis passes the frustum.
        Camera cam = new Camera();
        cam.setPosition(camera);
        Frustum frustum = new Frustum(
                new Matrix4f(), new Matrix4f().ortho(-500, 500, -500, 500, -500, 500));
        frustum.prepare(camera.x, camera.y, camera.z);
        // Posted on the game event bus, where the client handlers listen for level stages; pt ->
        // 0f fixes the partial tick at 0.
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, new PoseStack(), pt -> 0f, cam, frustum));
    }

    @Test
    void j38_hoveredAugerDrawnAndResizedByClick() {
        BlockPos a = new BlockPos(20, 64, 0), b = new BlockPos(24, 64, 0);
        LEVEL.setBlock(a, HoseBlocks.FLEXIBLE_AUGER_CONNECTOR.get().defaultBlockState(), 3);
        LEVEL.setBlock(b, HoseBlocks.FLEXIBLE_AUGER_CONNECTOR.get().defaultBlockState(), 3);
        ItemStack item = new ItemStack(HoseItems.FLEXIBLE_AUGER.get(), 2);
        item.getItem().useOn(click(item, a));
        item.getItem().useOn(click(item, b));
        // The server line is looked up by its end at a; before holds its segment count so the
        // resize can be checked as +1.
        FlexibleAuger auger = FlexibleAugers.get(LEVEL).at(a);
        assertNotNull(auger, "the line is laid");
        int before = auger.segments;
        HOST.tick(2);
        FlexibleAugerPacket synced = null;
        // The loop keeps overwriting synced, so it ends with the newest FlexibleAugerPacket for
        // this line.
        for (Object p : NetworkRegistry.delivered()) if (p instanceof FlexibleAugerPacket f && f.id().equals(auger.id)) synced = f;
        assertNotNull(synced, "the line is synced to the client");
        float[] d = synced.data();
        // The offset reads the synced floats as 12 leading values followed by 7 per segment, with
        // x, y, z first; with 5 segments, mid = 12 + 7 * 2 = 26.
        int mid = 12 + 7 * (synced.segments() / 2);
        // Both players look straight down on the middle segment, two blocks above it.
        for (Player p : new Player[] {PLAYER, SERVER_PLAYER}) {
            // Feet are placed so the eyes sit two blocks above that point; pitch 90 looks straight
            // down.
            p.setPos(d[mid], d[mid + 1] + 2 - p.getEyeHeight(), d[mid + 2]);
            p.setXRot(90);
        }
        // Held in the main hand for the rest of the test and cleared at the end.
        PLAYER.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(HoseItems.FLEXIBLE_AUGER.get()));
        int renders = SuperByteBuffer.renderCount;
        // Drawn from PLAYER's eyes; the render count must rise by at least the number of segments.
        renderStage(RenderLevelStageEvent.Stage.AFTER_ENTITIES, PLAYER.getEyePosition());
        assertTrue(SuperByteBuffer.renderCount - renders >= synced.segments(), "a segment or cog per segment");
        // One tick later, the client handler reports this line as hovered.
        HOST.tick(1);
        assertEquals(auger.id, FlexibleAugerClientHandler.hovered());
        // With goggles on, the auger overlay stands in for Create's goggle layer.
        PLAYER.setItemSlot(EquipmentSlot.HEAD, new ItemStack(new GogglesItem(new Item.Properties())));
        HOST.tick(1);
        RenderGuiLayerEvent.Pre createLayer = new RenderGuiLayerEvent.Pre(ResourceLocation.fromNamespaceAndPath("create", "goggle_info"));
        // The pre-render event for Create's goggle_info layer comes back cancelled while goggles
        // are worn and the line is hovered.
        NeoForge.EVENT_BUS.post(createLayer);
        assertTrue(createLayer.isCanceled());
        PLAYER.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);

        InputEvent.InteractionKeyMappingTriggered use = new InputEvent.InteractionKeyMappingTriggered(
                org.lwjgl.glfw.GLFW.GLFW_MOUSE_BUTTON_RIGHT, InteractionHand.MAIN_HAND);
        NeoForge.EVENT_BUS.post(use);
        // The click is taken for the resize (cancelled), and the hand still swings.
        assertTrue(use.isCanceled() && use.shouldSwingHand());
        // The newest delivered packet must be a resize asking for a longer line; the server has
        // applied it by the next check, with no tick in between.
        assertTrue(NetworkRegistry.delivered().getLast() instanceof FlexibleAugerResizePacket r && r.longer());
        assertEquals(before + 1, FlexibleAugers.get(LEVEL).at(a).segments, "the server lengthened the line");
        PLAYER.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        PLAYER.setXRot(0);
    }

    private static ItemStack soakerOf(Fluid fluid) {
        // 1000 units of the fluid go into the soaker's SOAKER_FLUID component; the tooltip test
        // reads this amount back.
        ItemStack soaker = new ItemStack(HoseItems.SUPER_SOAKER.get());
        soaker.set(HoseDataComponents.SOAKER_FLUID, SimpleFluidContent.copyOf(new FluidStack(fluid, 1000)));
        return soaker;
    }

    @Test
    void j39_sprayStylesParticlesAndSound() {
        // The start loaded every shipped style, each from its placeholder texture.
        for (String style : new String[] {"default", "lava", "honey", "paint"}) assertNotNull(SprayEffects.builtin(style), style);
        // Style lookup by fluid: water resolves to the default style and lava to its own.
        assertEquals(SprayEffects.builtin("default"), SprayEffects.of(new FluidStack(Fluids.WATER, 1)));
        assertEquals(SprayEffects.builtin("lava"), SprayEffects.of(new FluidStack(Fluids.LAVA, 1)));

        // A player spraying a soaker of water: spray particles and the looping spray sound.
        MC.particleEngine.clearParticles();
        PLAYER.setItemInHand(InteractionHand.MAIN_HAND, soakerOf(Fluids.WATER));
        PLAYER.startUsingItem(InteractionHand.MAIN_HAND);
        HOST.tick(3);
        assertTrue(MC.particleEngine.getParticles().stream().anyMatch(FluidSprayParticle.class::isInstance),
                MC.particleEngine.countParticles());
        // The sound is matched by a class name containing NozzleSpraySound among the currently
        // playing sounds.
        assertTrue(MC.getSoundManager().getPlaying().stream().anyMatch(sound -> sound.getClass().getName().contains("NozzleSpraySound")));
        PLAYER.stopUsingItem();
        // Lava sprays magma globs, a dye paint globs.
        for (Map.Entry<Fluid, Class<?>> glob : Map.<Fluid, Class<?>>of(Fluids.LAVA, MagmaGlobParticle.class,
                DyeFluids.of(DyeColor.LIME).source().get(), PaintGlobParticle.class).entrySet()) {
            // Each fluid runs the same use cycle from a clean particle list, then looks for its
            // own glob class.
            MC.particleEngine.clearParticles();
            PLAYER.setItemInHand(InteractionHand.MAIN_HAND, soakerOf(glob.getKey()));
            PLAYER.startUsingItem(InteractionHand.MAIN_HAND);
            HOST.tick(3);
            PLAYER.stopUsingItem();
            assertTrue(MC.particleEngine.getParticles().stream().anyMatch(glob.getValue()::isInstance), glob.getKey().toString());
        }
        // An empty hand and two ticks end the spray before the next test.
        PLAYER.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        HOST.tick(2);
    }

    @Test
    void j40_soakerWindowFluidHoseToBacktankAndFeedSwap() {
        ItemStack soaker = soakerOf(Fluids.WATER);
        PLAYER.setItemInHand(InteractionHand.MAIN_HAND, soaker);
        PLAYER.setItemSlot(EquipmentSlot.CHEST, new ItemStack(HoseItems.COPPER_FLUID_BACKTANK.get()));
        MultiBufferSource.BufferSource buffers = MultiBufferSource.immediate(new ByteBufferBuilder(256));
        int before = SuperByteBuffer.renderCount;
        // Rendered through the registered custom renderer with a model lambda that returns no
        // quads, so only the renderer's own drawing is counted.
        SimpleCustomRenderer.CUSTOM_RENDERED_ITEMS.get(HoseItems.SUPER_SOAKER.get()).renderByItem(soaker, (state, side, random) -> java.util.List.of(),
                ItemDisplayContext.FIRST_PERSON_RIGHT_HAND, new PoseStack(), buffers, 0xF000F0, 0);
        // endBatch flushes the buffers before drawnVertices is read for the translucent cull block
        // sheet.
        buffers.endBatch();
        assertTrue(buffers.drawnVertices(Sheets.translucentCullBlockSheet()) > 0, "the window shows the water");
        assertTrue(SuperByteBuffer.renderCount > before, "a hose runs from the worn tank to the soaker");

        // Ctrl+scroll with a two-tank suit asks the server to switch the feed.
        ItemStack suit = new ItemStack(HoseItems.NETHERITE_DUAL_FLUID_BACKTANK.get());
        // The client gets a copy and the server gets the stack itself, so each side holds its own
        // suit.
        PLAYER.setItemSlot(EquipmentSlot.CHEST, suit.copy());
        SERVER_PLAYER.setItemSlot(EquipmentSlot.CHEST, suit);
        InputEvent.MouseScrollingEvent scroll = new InputEvent.MouseScrollingEvent(1.0);
        NeoForge.EVENT_BUS.post(scroll);
        assertFalse(scroll.isCanceled(), "without ctrl the hotbar scrolls");
        // Control is released right after posting, before the assertions, so a failing check
        // cannot leave it held for later tests.
        InputConstants.setKeyDown(GLFW.GLFW_KEY_LEFT_CONTROL, true);
        scroll = new InputEvent.MouseScrollingEvent(1.0);
        NeoForge.EVENT_BUS.post(scroll);
        InputConstants.setKeyDown(GLFW.GLFW_KEY_LEFT_CONTROL, false);
        assertTrue(scroll.isCanceled());
        assertTrue(NetworkRegistry.delivered().getLast() instanceof BacktankFeed.SwapPacket);
        // The server's tank is switched to PULL_LEFT once the swap packet arrives.
        assertEquals(FluidBacktankItem.PULL_LEFT, FluidBacktankItem.pullMode(SERVER_PLAYER.getItemBySlot(EquipmentSlot.CHEST)));
        PLAYER.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
        PLAYER.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }

    /** A click on a ghost slot with an item on the cursor, as the screen and the server's copy of the menu both apply it. */
    private static void ghost(AbstractContainerMenu menu, Player player, int slot, ItemStack item) {
        // Clicks menu slot 36 + slot with PICKUP and button 0 while the item is on the cursor,
        // then empties the cursor so nothing stays carried.
        menu.setCarried(item);
        menu.clicked(36 + slot, 0, ClickType.PICKUP, player);
        menu.setCarried(ItemStack.EMPTY);
    }

    /**
     * Clicks one pixel inside the point at offset (30 + x, 27) from the screen's top-left, read
     * from the private leftPos and topPos; for example, leftPos 100, topPos 50 and x 14 give (145,
     * 78).
     */
    private static void press(AbstractContainerScreen<?> screen, int x) throws Exception {
        Field left = AbstractContainerScreen.class.getDeclaredField("leftPos"), top = AbstractContainerScreen.class.getDeclaredField("topPos");
        left.setAccessible(true);
        top.setAccessible(true);
        double mx = left.getInt(screen) + 30 + x + 1, my = top.getInt(screen) + 27 + 1;
        // A press followed by its release, making one full click.
        screen.mouseClicked(mx, my, 0);
        screen.mouseReleased(mx, my, 0);
    }

    @Test
    @SuppressWarnings("unchecked")
    void j41_linkFrequencyScreenOpensOnMenuAndSendsTwoItems() throws Exception {
        BlockPos pos = new BlockPos(40, 64, 0);
        // The connector is placed on both levels, so the server can open the menu and the client
        // menu can find the block.
        LEVEL.setBlock(pos, HoseBlocks.MAGNETIC_HOSE_CONNECTOR.get().defaultBlockState(), 3);
        PLAYER.clientLevel.setBlock(pos, HoseBlocks.MAGNETIC_HOSE_CONNECTOR.get().defaultBlockState(), 3);
        SERVER_PLAYER.setPos(40.5, 65, 2);
        SERVER_PLAYER.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // Shift with an empty hand opens the menu on the server; shift is released at once.
        SERVER_PLAYER.setShiftKeyDown(true);
        LEVEL.getBlockState(pos).useWithoutItem(LEVEL, SERVER_PLAYER, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        SERVER_PLAYER.setShiftKeyDown(false);
        LinkFrequencyMenu server = assertInstanceOf(LinkFrequencyMenu.class, SERVER_PLAYER.containerMenu);

        // The client builds its menu from the position the server wrote, and opens the registered screen on it.
        RegistryFriendlyByteBuf data = new RegistryFriendlyByteBuf(Unpooled.buffer(), LEVEL.registryAccess());
        data.writeBlockPos(pos);
        // Created with the server menu's container id and the written position, as the client does
        // when the menu opens.
        LinkFrequencyMenu menu = HoseMenuTypes.LINK_FREQUENCY.get().create(server.containerId, PLAYER.getInventory(), data);
        assertNotNull(menu.contentHolder, "the client menu found the connector");
        RegisterMenuScreensEvent screens = HOST.modBus.post(new RegisterMenuScreensEvent());
        var factory = (MenuScreens.ScreenConstructor<LinkFrequencyMenu, LinkFrequencyScreen>) screens.getScreens().get(HoseMenuTypes.LINK_FREQUENCY.get());
        LinkFrequencyScreen screen = factory.create(menu, PLAYER.getInventory(), Component.empty());
        // PLAYER.containerMenu and Minecraft's screen are set as opening would set them.
        PLAYER.containerMenu = menu;
        MC.setScreen(screen);

        // Both menus get the same ghost click, keeping the screen's menu and the server's copy in
        // step.
        ghost(menu, PLAYER, 0, new ItemStack(Items.BONE_MEAL));
        ghost(server, SERVER_PLAYER, 0, new ItemStack(Items.BONE_MEAL));
        // x 14 is the reset button: the first press only arms it, and the second clears slot 36 on
        // both sides.
        press(screen, 14);
        assertFalse(menu.getSlot(36).getItem().isEmpty(), "one reset press only arms it");
        press(screen, 14);
        assertTrue(menu.getSlot(36).getItem().isEmpty());
        assertTrue(server.getSlot(36).getItem().isEmpty(), "the clear packet reached the server's menu");

        // Fills slots 0 and 1 with bone meal and a bucket on both menus alike.
        for (var m : java.util.List.of(Map.entry(menu, (Player) PLAYER), Map.entry(server, SERVER_PLAYER))) {
            ghost(m.getKey(), m.getValue(), 0, new ItemStack(Items.BONE_MEAL));
            ghost(m.getKey(), m.getValue(), 1, new ItemStack(Items.BUCKET));
        }
        // x 84 confirms; once the server also closes its container, the connector stores bone meal
        // first and the bucket last.
        press(screen, 84);
        assertNull(MC.screen, "confirm closes the screen");
        SERVER_PLAYER.closeContainer();
        FrequencyHolder holder = (FrequencyHolder) LEVEL.getBlockEntity(pos);
        assertTrue(holder.getLinkFrequency().getFirst().is(Items.BONE_MEAL) && holder.getLinkFrequency().getLast().is(Items.BUCKET));
    }

    /** Simulated's client tick of its hold interactions: an active hold ticks (and ends when asked), an idle one looks for a start. */
    private static void holdTick() {
        // Only BlockHoldInteraction callbacks are ticked; the others are skipped.
        for (InteractCallback callback : SimClickInteractions.all()) {
            if (!(callback instanceof BlockHoldInteraction hold)) continue;
            // The branch is chosen afresh on each call, so a hold started here gets activeTick
            // only on the next call.
            if (!hold.isActive()) hold.clientTick(MC.level, PLAYER);
            else if (hold.activeTick(MC.level, PLAYER)) hold.stop();
        }
    }

    private static HoseGrabPacket lastGrab() {
        // Searches the delivered packets newest first and returns the latest HoseGrabPacket; it
        // throws if none was sent.
        return (HoseGrabPacket) NetworkRegistry.delivered().reversed().stream().filter(HoseGrabPacket.class::isInstance).findFirst().orElseThrow();
    }

    @Test
    void j42_useKeyGrabsNozzleInSubLevelAndAttackTriggersIt() {
        // A client sub-level with a random UUID; the nozzle sits at its plot centre at height 64,
        // and its world position comes from projecting that centre out of the sub-level.
        SubLevel sub = SubLevelContainer.getContainer(MC.level).addClientSubLevel(java.util.UUID.randomUUID());
        BlockPos pos = sub.getPlotCenter(64);
        MC.level.setBlock(pos, HoseBlocks.PRESSURE_NOZZLE.get().defaultBlockState(), 3);
        Vec3 world = Sable.HELPER.projectOutOfSubLevel(MC.level, Vec3.atCenterOf(pos));
        // Eyes level with the nozzle's centre and 3 blocks toward +z, which the start packet
        // reports as distance 3.
        PLAYER.setPos(world.x, world.y - PLAYER.getEyeHeight(), world.z + 3);
        PLAYER.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // The hit result targets the nozzle's south face, the side the player stands on.
        MC.hitResult = new BlockHitResult(Vec3.atCenterOf(pos), Direction.SOUTH, pos, false);
        HoseGrabClientHandler grab = (HoseGrabClientHandler) SimClickInteractions.all().stream()
                .filter(HoseGrabClientHandler.class::isInstance).findFirst().orElseThrow();

        // The first tick runs without the use key, so no hold starts.
        holdTick();
        assertFalse(grab.isActive(), "no grab without the use key");
        // Use is held for exactly one hold tick to start the grab, then released so later ticks do
        // not see it held.
        MC.options.keyUse.setDown(true);
        holdTick();
        MC.options.keyUse.setDown(false);
        assertTrue(grab.isCarryingNozzle());
        // The start packet names the nozzle's position inside the sub-level and carries neither
        // release nor trigger.
        HoseGrabPacket start = lastGrab();
        assertEquals(pos, start.pos());
        assertEquals(3f, start.distance(), 1e-4);
        assertFalse(start.release() || start.trigger());

        // The attack key fires the carried nozzle; the attack itself is swallowed.
        InputEvent.InteractionKeyMappingTriggered attack = new InputEvent.InteractionKeyMappingTriggered(0, InteractionHand.MAIN_HAND);
        // Button 0 is the attack press; the handler cancels it without a swing.
        NeoForge.EVENT_BUS.post(attack);
        assertTrue(attack.isCanceled() && !attack.shouldSwingHand());
        // Holding attack through one hold tick sends a trigger packet.
        MC.options.keyAttack.setDown(true);
        holdTick();
        MC.options.keyAttack.setDown(false);
        assertTrue(lastGrab().trigger());
        // Stopping the grab sends a release packet without a trigger.
        grab.stop();
        assertTrue(lastGrab().release() && !lastGrab().trigger());
        // hitResult is cleared so later tests see no target.
        MC.hitResult = null;
    }

    @Test
    void j44_dyeFluidLookTossedItemAndSoakerTooltip() {
        // Red and blue dye fluids share the dye still texture and differ only in tint.
        IClientFluidTypeExtensions red = IClientFluidTypeExtensions.of(DyeFluids.of(DyeColor.RED).type().get());
        IClientFluidTypeExtensions blue = IClientFluidTypeExtensions.of(DyeFluids.of(DyeColor.BLUE).type().get());
        assertEquals(SimulatedHosesMod.asResource("fluid/dye_still"), red.getStillTexture());
        // The tint is the dye's diffuse colour with alpha forced to 0xFF.
        assertEquals(0xFF000000 | DyeColor.RED.getTextureDiffuseColor(), red.getTintColor());
        assertEquals(0xFF000000 | DyeColor.BLUE.getTextureDiffuseColor(), blue.getTintColor());
        Vector3f fog = red.modifyFogColor(new Camera(), 0, MC.level, 8, 0, new Vector3f());
        // The fog's red channel is bits 16 to 23 of the tint divided by 255; for example, a red
        // byte of 0xB0 gives 176 / 255, about 0.69.
        assertEquals(((red.getTintColor() >> 16) & 0xFF) / 255f, fog.x, 1e-6);

        // A tumbling tossed item is drawn as a spinning item; the vanilla path draws it too.
        TossedItemEntity tossed = new TossedItemEntity(MC.level, 0, 70, 0, new ItemStack(Items.BONE_MEAL));
        assertTrue(tossed.isTumbling());
        @SuppressWarnings("unchecked")
        EntityRenderer<TossedItemEntity> renderer = (EntityRenderer<TossedItemEntity>) MC.getEntityRenderDispatcher().getRenderer(tossed);
        assertInstanceOf(TossedItemRenderer.class, renderer);
        // The item renderer's count must rise by exactly one for a single render of the tossed
        // item.
        int drawn = MC.getItemRenderer().renderedCount();
        renderer.render(tossed, 0, 0.5f, new PoseStack(), MultiBufferSource.immediate(new ByteBufferBuilder(256)), 0xF000F0);
        assertEquals(drawn + 1, MC.getItemRenderer().renderedCount());

        // Two tooltips are appended to one list: the filled soaker's line first, then the empty
        // soaker's line.
        List<Component> lines = new ArrayList<>();
        HoseItems.SUPER_SOAKER.get().appendHoverText(soakerOf(Fluids.WATER), Item.TooltipContext.EMPTY, lines, TooltipFlag.NORMAL);
        HoseItems.SUPER_SOAKER.get().appendHoverText(new ItemStack(HoseItems.SUPER_SOAKER.get()), Item.TooltipContext.EMPTY, lines, TooltipFlag.NORMAL);
        assertEquals("item.simulatedhoses.super_soaker.contents", lines.get(0).getKey());
        // Argument 1 of the contents line is the 1000 units that soakerOf put in.
        assertEquals(1000, lines.get(0).getArgs()[1]);
        assertEquals("item.simulatedhoses.super_soaker.empty", lines.get(1).getKey());
    }

    @Test
    void j43_coatedWearerStillDrawsHoseToHeldSoaker() {
        ItemStack soaker = soakerOf(Fluids.WATER);
        PLAYER.setItemInHand(InteractionHand.MAIN_HAND, soaker);
        PLAYER.setItemSlot(EquipmentSlot.CHEST, new ItemStack(HoseItems.COPPER_FLUID_BACKTANK.get()));
        // The coating is sent and one tick run so the client sees PLAYER as coated.
        PacketDistributor.sendToPlayer(SERVER_PLAYER, new PlantFoodCoating.Packet(PLAYER.getId(), PlantFoodCoating.DURATION));
        HOST.tick(1);
        // The after-sky and after-level stages bracket the soaker and player renders, as in one
        // level frame.
        renderStage(RenderLevelStageEvent.Stage.AFTER_SKY, PLAYER.getEyePosition());
        MultiBufferSource.BufferSource buffers = MultiBufferSource.immediate(new ByteBufferBuilder(256));
        // The held soaker is rendered in third person into the same buffers the player render
        // uses.
        SimpleCustomRenderer.CUSTOM_RENDERED_ITEMS.get(HoseItems.SUPER_SOAKER.get()).renderByItem(soaker, (state, side, random) -> java.util.List.of(),
                ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, new PoseStack(), buffers, 0xF000F0, 0);
        Set<RenderType> asked = new HashSet<>();
        @SuppressWarnings("unchecked")
        EntityRenderer<LocalPlayer> renderer = (EntityRenderer<LocalPlayer>) MC.getEntityRenderDispatcher().getRenderer(PLAYER);
        // The same recording lambda as in the vision test collects every render type the player
        // render asks for.
        renderer.render(PLAYER, 0, 0, new PoseStack(), type -> asked.add(type) ? buffers.getBuffer(type) : buffers.getBuffer(type), 0xF000F0);
        renderStage(RenderLevelStageEvent.Stage.AFTER_LEVEL, PLAYER.getEyePosition());
        // The coat's film pass must leave the held soaker's end to the hose layer's own pass.
        assertTrue(asked.contains(RenderType.cutout()), "the hose to the held soaker is drawn");
        // Coating, chest and hand are reset for the tests that share PLAYER.
        PacketDistributor.sendToPlayer(SERVER_PLAYER, new PlantFoodCoating.Packet(PLAYER.getId(), 0));
        PLAYER.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
        PLAYER.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }

    @Test
    void j43_coatedMobTintedOverItsOwnTexture() {
        // Two zombies, one coated and one plain, are rendered through the same recording buffers.
        Zombie coated = EntityType.ZOMBIE.create(MC.level), plain = EntityType.ZOMBIE.create(MC.level);
        PacketDistributor.sendToPlayer(SERVER_PLAYER, new PlantFoodCoating.Packet(coated.getId(), PlantFoodCoating.DURATION));
        MultiBufferSource buffers = MultiBufferSource.immediate(new ByteBufferBuilder(256));
        RenderType tint = RenderType.entityTranslucent(ResourceLocation.withDefaultNamespace("textures/entity/zombie/zombie.png"));
        for (Zombie zombie : new Zombie[] {coated, plain}) {
            @SuppressWarnings("unchecked")
            EntityRenderer<Zombie> renderer = (EntityRenderer<Zombie>) MC.getEntityRenderDispatcher().getRenderer(zombie);
            Set<RenderType> asked = new HashSet<>();
            renderer.render(zombie, 0, 0, new PoseStack(), type -> asked.add(type) ? buffers.getBuffer(type) : buffers.getBuffer(type), 0xF000F0);
            // Only the coated zombie asks for the translucent type on its own zombie texture.
            assertEquals(zombie == coated, asked.contains(tint), asked.toString());
        }
        PacketDistributor.sendToPlayer(SERVER_PLAYER, new PlantFoodCoating.Packet(coated.getId(), 0));
    }

    @Test
    void j38_turningLineHumsAndShowsIndicatorsToGoggles() {
        // Connectors at x 60 and x 64, placed on both levels; the client block entities spin at
        // 128 so the line turns on the client.
        BlockPos a = new BlockPos(60, 64, 0), b = new BlockPos(64, 64, 0);
        ItemStack item = new ItemStack(HoseItems.FLEXIBLE_AUGER.get(), 2);
        for (BlockPos p : new BlockPos[] {a, b}) {
            LEVEL.setBlock(p, HoseBlocks.FLEXIBLE_AUGER_CONNECTOR.get().defaultBlockState(), 3);
            MC.level.setBlock(p, HoseBlocks.FLEXIBLE_AUGER_CONNECTOR.get().defaultBlockState(), 3);
            ((KineticBlockEntity) MC.level.getBlockEntity(p)).setSpeed(128);
            item.getItem().useOn(click(item, p));
        }
        HOST.tick(2);
        FlexibleAuger auger = FlexibleAugers.get(LEVEL).at(a);
        // The newest sync packet for this line, found by searching the delivered packets in
        // reverse.
        FlexibleAugerPacket synced = (FlexibleAugerPacket) NetworkRegistry.delivered().reversed().stream()
                .filter(p -> p instanceof FlexibleAugerPacket f && f.id().equals(auger.id)).findFirst().orElseThrow();
        // The same middle-segment offset as in the hovered-auger test, with the eyes two blocks
        // above that point.
        int mid = 12 + 7 * (synced.segments() / 2);
        PLAYER.setPos(synced.data()[mid], synced.data()[mid + 1] + 2 - PLAYER.getEyeHeight(), synced.data()[mid + 2]);
        PLAYER.setXRot(90);
        PLAYER.setItemSlot(EquipmentSlot.HEAD, new ItemStack(new GogglesItem(new Item.Properties())));
        renderStage(RenderLevelStageEvent.Stage.AFTER_ENTITIES, PLAYER.getEyePosition());
        // Sound requests and particles are cleared after the render stage and before the tick, so
        // only that tick's hum and indicators are counted.
        SoundScapes.REQUESTS.clear();
        MC.particleEngine.clearParticles();
        HOST.tick(1);
        assertEquals(auger.id, FlexibleAugerClientHandler.hovered());
        assertEquals(60, MC.particleEngine.getParticles().stream().filter(AugerLineIndicatorParticle.class::isInstance).count());
        // Each turning end hums at its block, and the line at each segment; 128 rpm gives pitch 0.95.
        List<SoundScapes.Request> hum = SoundScapes.REQUESTS;
        assertTrue(hum.stream().anyMatch(r -> r.pos().equals(a)) && hum.stream().anyMatch(r -> r.pos().equals(b)), hum.toString());
        // At least one hum per segment plus one for each end.
        assertTrue(hum.size() >= 2 + synced.segments(), hum.toString());
        assertTrue(hum.stream().allMatch(r -> r.group() == SoundScapes.AmbienceGroup.KINETIC && Math.abs(r.pitch() - 0.95f) < 1e-6));
        // Goggles and pitch are reset for the tests that share PLAYER.
        PLAYER.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
        PLAYER.setXRot(0);
    }
}
