/*
 * Drives the hose features on one shared booted level: coupling holders, cutting and breaking
 * hoses, fluid flow, pipe pressure, open ends, goggles, grabbing and dragging connectors on their
 * own bodies, nozzles, quick connects, magnetic connectors, link frequencies and the winch. The
 * helpers act as a player would: use() follows the game's right-click order, couple() clicks two
 * holders with a coupler, grab() sends the grab packet, and onOwnBody() lets a placed block
 * assemble into its own sub-level and returns its new position. Each test works at its own z.
 * Static state, such as the player counter and the tag and recipe maps, carries over between
 * tests.
 */
package edn.lakeopossmc.simulatedhoses;

import static org.junit.jupiter.api.Assertions.*;

import com.simibubi.create.AllBlocks;
import com.simibubi.create.Create;
import com.simibubi.create.content.fluids.FluidPropagator;
import com.simibubi.create.content.fluids.PipeConnection;
import com.simibubi.create.content.fluids.pipes.FluidPipeBlock;
import com.simibubi.create.content.kinetics.fan.processing.AllFanProcessingTypes;
import com.simibubi.create.content.kinetics.fan.processing.FanProcessing;
import com.simibubi.create.content.processing.basin.BasinBlockEntity;
import com.simibubi.create.content.redstone.link.IRedstoneLinkable;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler.Frequency;

import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.simulated_team.simulated.index.SimSoundEvents;
import dev.simulated_team.simulated.index.SimTags;

import edn.lakeopossmc.simulatedhoses.backtank.FluidBacktankBlockEntity;
import edn.lakeopossmc.simulatedhoses.blocks.FluidQuickConnectBlock;
import edn.lakeopossmc.simulatedhoses.blocks.FluidQuickConnectBlockEntity;
import edn.lakeopossmc.simulatedhoses.blocks.FunnelAttachmentBlockEntity;
import edn.lakeopossmc.simulatedhoses.blocks.HoseConnectorBlock;
import edn.lakeopossmc.simulatedhoses.blocks.HoseConnectorBlockEntity;
import edn.lakeopossmc.simulatedhoses.blocks.HoseWinchBlockEntity;
import edn.lakeopossmc.simulatedhoses.blocks.LinkFrequencyMenu;
import edn.lakeopossmc.simulatedhoses.blocks.MagneticHoseConnectorBlock;
import edn.lakeopossmc.simulatedhoses.blocks.MagneticHoseConnectorBlockEntity;
import edn.lakeopossmc.simulatedhoses.blocks.PressureNozzleBlock;
import edn.lakeopossmc.simulatedhoses.blocks.PressureNozzleBlockEntity;
import edn.lakeopossmc.simulatedhoses.fluids.DyeFluids;
import edn.lakeopossmc.simulatedhoses.fluids.PlantFoodCoating;
import edn.lakeopossmc.simulatedhoses.hose.HoseGrabHandler;
import edn.lakeopossmc.simulatedhoses.hose.HoseGrabPacket;
import edn.lakeopossmc.simulatedhoses.hose.HoseHolderBehavior;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler.FluidAction;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.joml.Quaternionf;
import org.junit.jupiter.api.Test;

class HoseJobsTest {
    /**
     * One host for all tests; they share LEVEL and everything left in it.
     */
    static final StandInLauncher L = StandInLauncher.boot(Dist.DEDICATED_SERVER);
    static final ServerLevel LEVEL = L.level;
    /**
     * Counts players so each gets a unique name (T0, T1, …); the post-increment uses the old
     * value.
     */
    static int players;

    static ServerPlayer player() {
        return L.addPlayer("T" + players++);
    }

    static BlockHitResult hit(BlockPos pos) {
        // Always the top face at the block's centre, whatever side a test has in mind.
        return new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
    }

    static <T> T place(BlockPos pos, BlockState state) {
        LEVEL.setBlock(pos, state, 3);
        // The cast is unchecked; the caller's declared type decides, and a mismatch fails with a
        // ClassCastException at the caller's assignment.
        @SuppressWarnings("unchecked") T be = (T) LEVEL.getBlockEntity(pos);
        return be;
    }

    static HoseConnectorBlockEntity connector(BlockPos pos, Direction facing) {
        return place(pos, HoseBlocks.HOSE_CONNECTOR.get().defaultBlockState().setValue(HoseConnectorBlock.FACING, facing));
    }

    /** A placed fluid backtank, whose tanks are reached from below. */
    static FluidBacktankBlockEntity tank(BlockPos pos) {
        return place(pos, HoseBlocks.COPPER_FLUID_BACKTANK.get().defaultBlockState());
    }

    /** A right click on the block with the held item, in the game's order: block with item, block, then item. */
    static void use(ServerPlayer player, BlockPos pos) {
        ItemStack stack = player.getMainHandItem();
        BlockState state = LEVEL.getBlockState(pos);
        // First the block reacts to the held item; a consuming result ends the click there.
        ItemInteractionResult result = state.useItemOn(stack, LEVEL, player, InteractionHand.MAIN_HAND, hit(pos));
        if (result.consumesAction()) return;
        // The empty-handed block use runs only when the item step passes to default interaction;
        // any other non-consuming result goes straight to the item.
        if (result == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION
                && state.useWithoutItem(LEVEL, player, hit(pos)).consumesAction()) return;
        // Last, the item's own useOn; its result is ignored.
        stack.getItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, hit(pos)));
    }

    /** The player clicks both holders with a coupler; returns the coupler stack. */
    static ItemStack couple(ServerPlayer player, BlockPos a, BlockPos b) {
        // Four couplers; a completed coupling uses one, which is why j05 expects 3 left.
        ItemStack coupler = new ItemStack(HoseItems.HOSE_COUPLER.get(), 4);
        player.setItemInHand(InteractionHand.MAIN_HAND, coupler);
        use(player, a);
        use(player, b);
        return coupler;
    }

    static String lastMessage(ServerPlayer player) {
        // An empty string when no message was shown, so contains() checks fail cleanly instead of
        // throwing.
        return player.shownMessages.isEmpty() ? "" : player.shownMessages.getLast().getString();
    }

    static FluidStack water(int amount) {
        return new FluidStack(Fluids.WATER, amount);
    }

    @Test
    void j05_hoseCouplerJoinsTwoHolders() {
        ServerPlayer player = player();
        // far is 60 blocks from a, beyond the coupler's reach; b is 4 away.
        BlockPos a = new BlockPos(0, 64, 0), b = new BlockPos(4, 64, 0), far = new BlockPos(60, 64, 0);
        connector(a, Direction.UP);
        connector(b, Direction.UP);
        connector(far, Direction.UP);

        // Shift-click cancels the pending first end.
        ItemStack coupler = new ItemStack(HoseItems.HOSE_COUPLER.get(), 4);
        player.setItemInHand(InteractionHand.MAIN_HAND, coupler);
        use(player, a);
        // The first end is stored on the coupler stack and makes it glint while it waits for the
        // second.
        assertEquals(a, coupler.get(HoseDataComponents.HOSE_FIRST_CONNECTION));
        assertTrue(coupler.getItem().isFoil(coupler));
        // Sneaking on the second click clears the stored end instead of coupling.
        player.setShiftKeyDown(true);
        use(player, b);
        player.setShiftKeyDown(false);
        assertNull(coupler.get(HoseDataComponents.HOSE_FIRST_CONNECTION));

        // Out of range and the same block twice are refused, nothing used.
        couple(player, a, far);
        assertTrue(lastMessage(player).contains("hose_coupler.too_far"), lastMessage(player));
        couple(player, a, a);
        assertTrue(lastMessage(player).contains("hose_coupler.invalid"), lastMessage(player));
        assertFalse(HoseHolderBehavior.get(LEVEL, a).isAttached());
        // Two winches 3 apart: coupling winch to winch is refused as invalid.
        BlockPos w1 = new BlockPos(0, 64, 4), w2 = new BlockPos(3, 64, 4);
        place(w1, HoseBlocks.HOSE_WINCH.get().defaultBlockState());
        place(w2, HoseBlocks.HOSE_WINCH.get().defaultBlockState());
        couple(player, w1, w2);
        assertTrue(lastMessage(player).contains("hose_coupler.invalid"), lastMessage(player));
        assertFalse(HoseHolderBehavior.get(LEVEL, w1).isAttached());

        coupler = couple(player, a, b);
        // 4 - 1 = 3: exactly one coupler was spent.
        assertEquals(3, coupler.getCount());
        HoseHolderBehavior ha = HoseHolderBehavior.get(LEVEL, a), hb = HoseHolderBehavior.get(LEVEL, b);
        // a, clicked first, owns the rope, and each end's partner is the other block entity.
        assertTrue(ha.ownsRope());
        assertTrue(hb.isAttached());
        assertSame(LEVEL.getBlockEntity(b), ha.getPartner());
        assertSame(LEVEL.getBlockEntity(a), hb.getPartner());
        assertTrue(LEVEL.sounds.stream().anyMatch(s -> s.sound() == SoundEvents.COPPER_PLACE));

        // An attached holder is no longer a valid end.
        assertFalse(edn.lakeopossmc.simulatedhoses.items.HoseCouplerItem.isValidHoseAttachment(LEVEL, a));
    }

    @Test
    void j06_cuttingOrBreakingAHoseGivesTheCouplerBack() {
        ServerPlayer player = player();
        BlockPos a = new BlockPos(0, 64, 10), b = new BlockPos(4, 64, 10);
        connector(a, Direction.UP);
        connector(b, Direction.UP);
        couple(player, a, b);
        assertTrue(HoseHolderBehavior.get(LEVEL, a).ownsRope());

        // A rope cutter on the non-owning end cut the hose; the coupler goes to the player.
        TagKey.MEMBERS.put(SimTags.Items.DESTROYS_ROPE, Set.of(BuiltInRegistries.ITEM.getKey(Items.GLASS_BOTTLE)));
        ItemStack cutter = new ItemStack(Items.GLASS_BOTTLE);
        player.setItemInHand(InteractionHand.MAIN_HAND, cutter);
        // The particle count before the cut, to show the cut adds some.
        int particles = LEVEL.particles.size();
        // Cutting at b, the end that doesn't own the rope, still detaches both ends and gives the
        // coupler to the player.
        use(player, b);
        assertFalse(HoseHolderBehavior.get(LEVEL, a).isAttached());
        assertFalse(HoseHolderBehavior.get(LEVEL, b).isAttached());
        assertTrue(player.getInventory().contains(new ItemStack(HoseItems.HOSE_COUPLER.get())));
        assertTrue(LEVEL.particles.size() > particles);
        assertTrue(LEVEL.sounds.stream().anyMatch(s -> s.sound() == SoundEvents.COPPER_BREAK));

        // Breaking an end drops the coupler into the world.
        couple(player, a, b);
        LEVEL.destroyBlock(b, false);
        assertFalse(HoseHolderBehavior.get(LEVEL, a).isAttached());
        assertTrue(LEVEL.getEntitiesOfClass(ItemEntity.class, new net.minecraft.world.phys.AABB(a).inflate(6))
                .stream().anyMatch(e -> e.getItem().is(HoseItems.HOSE_COUPLER.get())));
    }

    @Test
    void j07_fluidFlowsThroughHose() {
        ServerPlayer player = player();
        BlockPos a = new BlockPos(0, 64, 20), b = new BlockPos(4, 64, 20);
        connector(a, Direction.UP);
        // A connector's port is on the side opposite its facing: a faces up and is reached from
        // below, while b faces down so its port meets the tank above it.
        connector(b, Direction.DOWN);
        FluidBacktankBlockEntity tank = tank(b.above());
        couple(player, a, b);
        // One tick lets the new link settle before fluid is offered.
        L.tick(1);

        IFluidHandler port = LEVEL.getCapability(Capabilities.FluidHandler.BLOCK, a, Direction.DOWN);
        assertNotNull(port);
        assertNull(LEVEL.getCapability(Capabilities.FluidHandler.BLOCK, a, Direction.UP));
        // At most 250 mB passes per tick: 500 offered gives 250, and a second fill in the same
        // tick gives 0.
        assertEquals(250, port.fill(water(500), FluidAction.EXECUTE));
        assertEquals(0, port.fill(water(250), FluidAction.EXECUTE));
        assertEquals(250, tank.getFluid(0).getAmount() + tank.getFluid(1).getAmount());
        // The next tick frees room for another 250, so the far tank reaches 500 across its two
        // tanks.
        L.tick(1);
        assertEquals(250, port.fill(water(250), FluidAction.EXECUTE));
        assertEquals(500, tank.getFluid(0).getAmount() + tank.getFluid(1).getAmount());
        L.tick(1);
        // Draining through the hose takes it back out of the far tank.
        assertEquals(100, port.drain(100, FluidAction.EXECUTE).getAmount());
        assertEquals(400, tank.getFluid(0).getAmount() + tank.getFluid(1).getAmount());
        assertTrue(((HoseConnectorBlockEntity) LEVEL.getBlockEntity(b)).getHoseFlow() >= 0);
    }

    @Test
    void j08_hoseEndDrivesPressureIntoCreatePipe() {
        ServerPlayer player = player();
        BlockPos a = new BlockPos(0, 64, 30), b = new BlockPos(4, 64, 30);
        // Vertical pipes under each connector, reaching their DOWN-side ports.
        BlockState pipe = AllBlocks.FLUID_PIPE.getDefaultState().setValue(FluidPipeBlock.AXIS, Direction.Axis.Y);
        connector(a, Direction.UP);
        connector(b, Direction.UP);
        place(a.below(), pipe);
        place(b.below(), pipe);
        couple(player, a, b);

        // A pump on the near pipe pushes into the hose end at a.
        PipeConnection near = FluidPropagator.getPipe(LEVEL, a.below()).getConnection(Direction.UP);
        // Pressure added on the near pipe's upward connection acts as a pump feeding the hose at
        // a.
        near.addPressure(false, 16f);
        PipeConnection far = FluidPropagator.getPipe(LEVEL, b.below()).getConnection(Direction.UP);
        L.tick(20);
        // Pressure in the get(true) direction on the far pipe shows the hose end driving it.
        assertTrue(far.getPressure().get(true) > 0, "far pipe pulls from the hose port");

        // Once the outside pump stops, the drive is taken back.
        near.addPressure(false, -16f);
        L.tick(20);
        assertEquals(0f, far.getPressure().get(true));
    }

    @Test
    void j09_openHoseEndSpillsIntoWorld() {
        ServerPlayer player = player();
        // b is 6 blocks up with nothing under its open end, so fluid reaching it spills into the
        // world.
        BlockPos a = new BlockPos(0, 64, 40), b = new BlockPos(4, 70, 40);
        connector(a, Direction.UP);
        connector(b, Direction.UP);
        couple(player, a, b);
        L.tick(1);
        IFluidHandler port = LEVEL.getCapability(Capabilities.FluidHandler.BLOCK, a, Direction.DOWN);
        // Four ticks of 250 mB is 1000 mB, enough to leave a water source under b.
        for (int i = 0; i < 4; i++) {
            assertEquals(250, port.fill(water(250), FluidAction.EXECUTE));
            L.tick(1);
        }
        assertTrue(LEVEL.getBlockState(b.below()).is(Blocks.WATER), "a source block under the open end");
        assertTrue(((HoseConnectorBlockEntity) LEVEL.getBlockEntity(b)).getPortHandler().isSpraying());

        // The open end draws the source back while it is submerged.
        FluidStack drawn = port.drain(250, FluidAction.EXECUTE);
        assertEquals(Fluids.WATER, drawn.getFluid());
        assertEquals(250, drawn.getAmount());

        // An open quick connect on its own takes nothing: it only marks a spray.
        BlockPos q = new BlockPos(0, 64, 46);
        FluidQuickConnectBlockEntity open = place(q, HoseBlocks.FLUID_QUICK_CONNECT.get().defaultBlockState());
        L.tick(1);
        assertEquals(0, open.getPortHandler().fill(water(250), FluidAction.EXECUTE));
        assertTrue(open.getPortHandler().isSpraying());
    }

    @Test
    void j10_gogglesShowHoseFlow() {
        ServerPlayer player = player();
        BlockPos a = new BlockPos(0, 64, 50), b = new BlockPos(4, 64, 50);
        HoseConnectorBlockEntity ca = connector(a, Direction.UP);
        List<Component> tooltip = new ArrayList<>();
        // Before coupling, no lines are added and false is returned, so the same list is empty for
        // the next call.
        assertFalse(ca.addToGoggleTooltip(tooltip, false), "no hose, no readout");
        connector(b, Direction.DOWN);
        tank(b.above());
        couple(player, a, b);
        L.tick(1);
        // 200 mB goes in; after one tick the third tooltip line carries a flow of 200.
        ca.getPortHandler().fill(water(200), FluidAction.EXECUTE);
        L.tick(1);
        assertTrue(ca.addToGoggleTooltip(tooltip, false));
        assertEquals(3, tooltip.size());
        assertEquals(200, flowArg(tooltip.get(2)));

        // Docked in a quick connect, with no hose on the dock: its readout follows the docked connector,
        // whose client packet carries the dock so clients can follow it too.
        BlockPos[] docked = new BlockPos[1];
        FluidQuickConnectBlockEntity dock = dockSetup(new BlockPos(0, 64, 56), docked);
        List<Component> dockTooltip = new ArrayList<>();
        assertTrue(dock.addToGoggleTooltip(dockTooltip, false));
        assertEquals(3, dockTooltip.size());
        // The docked connector's update tag carries a QuickConnect entry.
        assertTrue(LEVEL.getBlockEntity(docked[0]).getUpdateTag(LEVEL.registryAccess()).contains("QuickConnect"));
    }

    /** The block is placed by a player: it assembles itself into its own body next tick; returns its new position. */
    static BlockPos onOwnBody(BlockPos pos) {
        BlockState state = LEVEL.getBlockState(pos);
        // Placing with a null placer and an empty stack triggers self-assembly; two ticks let it
        // finish.
        state.getBlock().setPlacedBy(LEVEL, pos, state, null, ItemStack.EMPTY);
        L.tick(2);
        Vec3 center = Vec3.atCenterOf(pos);
        // The body whose pose is within 1e-6 of the old block's centre and that holds blocks; its
        // first block is the connector's new position.
        for (SubLevel body : SubLevelContainer.getContainer(LEVEL).getAllSubLevels())
            if (body.logicalPose().position().distance(center.x, center.y, center.z) < 1e-6 && !body.getBlocks().isEmpty())
                return body.getBlocks().iterator().next();
        // fail is generic in its return type, so it stands in as the return value when no body was
        // found.
        return fail("not assembled");
    }

    static BlockState magnet(Direction facing, boolean inverted) {
        // Facing plus the INVERTED flag, which sets polarity: two magnets couple only when their
        // flags differ (see j15).
        return HoseBlocks.MAGNETIC_HOSE_CONNECTOR.get().defaultBlockState().setValue(HoseConnectorBlock.FACING, facing)
                .setValue(MagneticHoseConnectorBlock.INVERTED, inverted);
    }

    static void grab(ServerPlayer player, BlockPos pos, boolean trigger) {
        // A reach of 2, identity rotation and the trigger flag. j11 sends the same packet with the
        // third argument true to let go.
        NetworkRegistry.deliver(new HoseGrabPacket(pos, 2f, false, false, new Quaternionf(), trigger), player, true);
    }

    @Test
    void j11_grabAndCarryAConnector() {
        ServerPlayer player = player(), watcher = player();
        BlockPos at = new BlockPos(0, 64, 70);
        connector(at, Direction.UP);
        // The player stands about 2 blocks from the connector; the watcher, at z = 90.5, is around
        // 18 away and out of reach.
        player.setPos(0.5, 64, 72.5);
        // A connector in the world (no body) cannot be grabbed, nor one out of reach.
        grab(player, at, false);
        // Still a plain block in the world, not on a body, so the grab is ignored.
        assertNull(HoseGrabHandler.getCarrier(LEVEL, at));
        BlockPos carried = onOwnBody(at);
        watcher.setPos(0.5, 64, 90.5);
        grab(watcher, carried, false);
        assertNull(HoseGrabHandler.getCarrier(LEVEL, carried));

        // The packet count before the grab, so the carry_pose packet is looked for only among new
        // packets.
        int delivered = NetworkRegistry.delivered().size();
        grab(player, carried, false);
        L.tick(1);
        assertSame(player, HoseGrabHandler.getCarrier(LEVEL, carried));
        assertNotNull(HoseGrabHandler.getCarryTarget(LEVEL, carried));
        assertTrue(NetworkRegistry.delivered().subList(delivered, NetworkRegistry.delivered().size()).stream()
                .anyMatch(p -> p.type().id().getPath().equals("carry_pose")), "carry pose sent");

        // Letting go releases it; so does not renewing the grab for 20 ticks.
        NetworkRegistry.deliver(new HoseGrabPacket(carried, 2f, true, false, new Quaternionf(), false), player, true);
        assertNull(HoseGrabHandler.getCarrier(LEVEL, carried));
        grab(player, carried, false);
        L.tick(20);
        assertNull(HoseGrabHandler.getCarrier(LEVEL, carried));
    }

    /** A quick connect facing down with a tank above its port, and a connector on its own body just under it. */
    static FluidQuickConnectBlockEntity dockSetup(BlockPos q, BlockPos[] connectorOut) {
        FluidQuickConnectBlockEntity dock = place(q, HoseBlocks.FLUID_QUICK_CONNECT.get().defaultBlockState()
                .setValue(FluidQuickConnectBlock.FACING, Direction.DOWN));
        // A tank above the down-facing dock; the connector under it faces down and is assembled
        // onto its own body.
        tank(q.above());
        connector(q.below(), Direction.DOWN);
        connectorOut[0] = onOwnBody(q.below());
        // Four ticks let the dock capture the connector.
        L.tick(4);
        return dock;
    }

    @Test
    void j12_dragDockedConnectorOut() {
        ServerPlayer player = player();
        BlockPos[] c = new BlockPos[1];
        FluidQuickConnectBlockEntity dock = dockSetup(new BlockPos(0, 64, 80), c);
        HoseConnectorBlockEntity connector = (HoseConnectorBlockEntity) LEVEL.getBlockEntity(c[0]);
        assertSame(dock, connector.getDock());
        // Twenty idle ticks leave it docked.
        L.tick(20);
        assertSame(dock, connector.getDock(), "stays docked while nobody drags it");

        // The player drags it sideways, far from the port: strain builds, then it pops out.
        player.setPos(3.5, 63, 80.5);
        player.setYRot(90);
        // At most 20 ticks of renewed grabs, stopping early once it pops out; after the loop it
        // must be out.
        for (int i = 0; i < 20 && connector.getQuickConnectPos() != null; i++) {
            grab(player, c[0], false);
            L.tick(1);
        }
        assertNull(connector.getQuickConnectPos());
        assertFalse(dock.isCoupled());
        assertTrue(LEVEL.sounds.stream().anyMatch(s -> s.sound() == SimSoundEvents.ROPE_WINCH_STRETCH.event()), "strain creaks");
    }

    @Test
    void j13_pressureNozzleSpraysWhileTriggerHeld() {
        ServerPlayer player = player(), target = player();
        // The rig sprays down at z = 90; the target stands in the jet, under the nozzle.
        Nozzle n = nozzle(player, 90);
        target.setPos(4.5, 66, 90.5);

        // With the trigger up the nozzle takes no fluid and does not spray.
        L.tick(1);
        // With the trigger up, the feed port takes 0 mB.
        assertEquals(0, n.port().fill(water(250), FluidAction.EXECUTE));
        assertFalse(n.be().isSpraying());
        spray(player, n, water(250), 3);
        assertTrue(n.be().isSpraying());
        // Carrying a nozzle slows the carrier.
        assertTrue(player.getAttributeValue(Attributes.MOVEMENT_SPEED) < target.getAttributeValue(Attributes.MOVEMENT_SPEED));
        // A negative y velocity: the downward jet pushed the target down.
        assertTrue(target.getDeltaMovement().y < 0, "the jet pushes what it hits: " + target.getDeltaMovement());
    }

    /**
     * The nozzle's block entity, the connector position to grab, and the feed connector's port.
     */
    record Nozzle(PressureNozzleBlockEntity be, BlockPos grab, IFluidHandler port) {}

    /** A feed connector coupled to a connector on its own body carrying a nozzle that sprays down over (4, 64, z). */
    static Nozzle nozzle(ServerPlayer player, int z) {
        // The feed sits on the ground; c is 6 blocks up and gets its own body, with the nozzle
        // placed under it facing down.
        BlockPos feed = new BlockPos(0, 64, z), c = new BlockPos(4, 70, z);
        connector(feed, Direction.UP);
        connector(c, Direction.UP);
        BlockPos onBody = onOwnBody(c);
        PressureNozzleBlockEntity nozzle = place(onBody.below(), HoseBlocks.PRESSURE_NOZZLE.get().defaultBlockState()
                .setValue(PressureNozzleBlock.FACING, Direction.DOWN));
        // Coupling is done after assembly, to the connector's new position on its body.
        couple(player, feed, onBody);
        // The carrier stands within grab reach of the body.
        player.setPos(6.5, 68, z + 0.5);
        return new Nozzle(nozzle, onBody, LEVEL.getCapability(Capabilities.FluidHandler.BLOCK, feed, Direction.DOWN));
    }

    /** The carrier grabs the nozzle's connector and holds the trigger while 250 mB a tick reaches it. */
    static void spray(ServerPlayer player, Nozzle n, FluidStack fluid, int ticks) {
        // The first grab and tick start the carry; each later tick renews the grab with the
        // trigger held. Without renewal the carry would end after 20 ticks, as j11 shows.
        grab(player, n.grab(), true);
        L.tick(1);
        for (int i = 0; i < ticks; i++) {
            grab(player, n.grab(), true);
            // Every tick must accept exactly 250 mB, so a nozzle that stops drawing fails here.
            assertEquals(250, n.port().fill(fluid.copyWithAmount(250), FluidAction.EXECUTE));
            L.tick(1);
        }
    }

    @Test
    void j13_nozzleSprayEffects() {
        ServerPlayer player = player(), target = player();
        Nozzle n = nozzle(player, 200);
        BlockPos ground = new BlockPos(4, 64, 200);
        // A basin under the jet with fire above it, and a burning item next to it.
        BasinBlockEntity basin = place(ground, AllBlocks.BASIN.get().defaultBlockState());
        place(ground.above(), Blocks.FIRE.defaultBlockState());
        ItemEntity burning = new ItemEntity(LEVEL, 4.5, 65, 200.5, new ItemStack(Items.GLASS_BOTTLE), 0, 0, 0);
        burning.igniteForSeconds(10);
        LEVEL.addFreshEntity(burning);

        // Water landing in a basin fills it, and puts out the fire and the burning item around it.
        spray(player, n, water(250), 3);
        // 3 × 250 = 750 mB: every tick's water landed in the basin.
        assertEquals(750, basin.getFluidHandler().getFluidInTank(0).getAmount());
        assertTrue(LEVEL.getBlockState(ground.above()).isAir(), "fire doused");
        assertFalse(burning.isOnFire());
        // Loose items it lands by are washed like in a fan's splashing (a recipe from the data: purple dye washes to white).
        AllFanProcessingTypes.SPLASHING.recipes.put(Items.PURPLE_DYE, new ItemStack(Items.WHITE_DYE));
        ItemEntity dye = new ItemEntity(LEVEL, 4.2, 65, 200.2, new ItemStack(Items.PURPLE_DYE, 2), 0, 0, 0);
        LEVEL.addFreshEntity(dye);
        // Spraying for one fan processing time converts the whole stack of 2.
        spray(player, n, water(250), FanProcessing.PROCESSING_TIME);
        assertTrue(dye.getItem().is(Items.WHITE_DYE) && dye.getItem().getCount() == 2, dye.getItem().toString());

        // Plant food coats a living thing it hits.
        target.setPos(4.5, 65, 200.5);
        spray(player, n, new FluidStack(HoseFluids.PLANT_FOOD.get(), 250), 2);
        assertTrue(PlantFoodCoating.isCoated(target));
        // ...and, through bone meal in the carrier's name, grows the crop where it lands.
        target.setPos(20.5, 65, 200.5);
        place(ground, Blocks.FARMLAND.defaultBlockState());
        // Default wheat is age 0; one tick of plant food must bring it to age 2 or more.
        place(ground.above(), Blocks.WHEAT.defaultBlockState());
        spray(player, n, new FluidStack(HoseFluids.PLANT_FOOD.get(), 250), 1);
        assertTrue(LEVEL.getBlockState(ground.above()).getValue(CropBlock.AGE) >= 2);

        // A dye paints the block it lands on.
        place(ground, Blocks.WHITE_WOOL.defaultBlockState());
        spray(player, n, new FluidStack(DyeFluids.of(DyeColor.PURPLE).source().get(), 250), 2);
        assertTrue(LEVEL.getBlockState(ground).is(Blocks.PURPLE_WOOL));
    }

    @Test
    void j14_quickConnectCapturesConnectorAndPassesFluid() {
        ServerPlayer player = player();
        BlockPos[] c = new BlockPos[1];
        BlockPos q = new BlockPos(0, 64, 100), feed = new BlockPos(4, 64, 100);
        FluidQuickConnectBlockEntity dock = dockSetup(q, c);
        assertTrue(dock.isCoupled());
        // The dock reports the assembled connector's position as its partner, and the iron
        // trapdoor sound marks the capture.
        assertEquals(c[0], dock.getCoupledConnectorPos());
        assertTrue(LEVEL.sounds.stream().anyMatch(s -> s.sound() == SoundEvents.IRON_TRAPDOOR_CLOSE));

        connector(feed, Direction.UP);
        // The feed is coupled to the docked connector, so fluid runs feed → hose → connector →
        // dock → tank.
        couple(player, feed, c[0]);
        L.tick(1);
        IFluidHandler port = LEVEL.getCapability(Capabilities.FluidHandler.BLOCK, feed, Direction.DOWN);
        // Of 300 mB offered, 250 passes and arrives in the tank above the dock.
        assertEquals(250, port.fill(water(300), FluidAction.EXECUTE));
        FluidBacktankBlockEntity tank = (FluidBacktankBlockEntity) LEVEL.getBlockEntity(q.above());
        assertEquals(250, tank.getFluid(0).getAmount() + tank.getFluid(1).getAmount());

        // Redstone retracts the port, which lets the connector go.
        place(q.relative(Direction.EAST), Blocks.REDSTONE_BLOCK.defaultBlockState());
        L.tick(3);
        assertFalse(dock.isCoupled());
    }

    @Test
    void j14_quickConnectsPairFaceToFace() {
        BlockPos q1 = new BlockPos(0, 64, 150), q2 = q1.below();
        BlockState down = HoseBlocks.FLUID_QUICK_CONNECT.get().defaultBlockState().setValue(FluidQuickConnectBlock.FACING, Direction.DOWN);
        FluidQuickConnectBlockEntity top = place(q1, down);
        FluidBacktankBlockEntity tank = tank(q1.above());
        // The same block turned to face up, directly under the first.
        place(q2, down.setValue(FluidQuickConnectBlock.FACING, Direction.UP));
        // The lower port sits on a body that is brought up against the upper one, faces 0.375 apart.
        ServerSubLevel body = SubLevelAssemblyHelper.assembleBlocks(LEVEL, q2, List.of(q2), BoundingBox3i.from(List.of(q2)));
        // The returned value is unused, so this raise relies on add changing the pose's own
        // position vector.
        body.logicalPose().position().add(0, 0.5, 0);
        FluidQuickConnectBlockEntity bottom = (FluidQuickConnectBlockEntity) LEVEL.getBlockEntity(body.getBlocks().iterator().next());
        L.tick(4);
        assertSame(bottom, top.getCoupledEndpoint());
        assertSame(top, bottom.getCoupledEndpoint());
        // Filling the bottom port sends 250 of the 1000 mB through the pair into the tank above
        // the top one.
        assertEquals(250, bottom.getPortHandler().fill(water(1000), FluidAction.EXECUTE));
        assertEquals(250, tank.getFluid(0).getAmount() + tank.getFluid(1).getAmount());
    }

    @Test
    void j15_magneticConnectorsCoupleAndPassFluid() {
        ServerPlayer player = player();
        BlockPos a = new BlockPos(0, 64, 110), b = a.relative(Direction.EAST), out = new BlockPos(5, 64, 110);
        place(a, magnet(Direction.WEST, false));
        // b's INVERTED flag differs from a's, so the pair can couple once both are powered.
        place(b, magnet(Direction.EAST, true));
        BlockPos ma = onOwnBody(a), mb = onOwnBody(b);
        connector(out, Direction.DOWN);
        FluidBacktankBlockEntity tank = tank(out.above());
        // A hose from the second magnet to a connector feeding a tank, so fluid put into the first
        // magnet must cross the magnet pair.
        couple(player, mb, out);
        place(ma.relative(Direction.NORTH), Blocks.REDSTONE_BLOCK.defaultBlockState());
        L.tick(3);
        MagneticHoseConnectorBlockEntity first = (MagneticHoseConnectorBlockEntity) LEVEL.getBlockEntity(ma);
        MagneticHoseConnectorBlockEntity second = (MagneticHoseConnectorBlockEntity) LEVEL.getBlockEntity(mb);
        assertTrue(first.isPowered());
        assertNull(first.getCoupledEndpoint(), "one magnet powered does not couple");

        place(mb.relative(Direction.NORTH), Blocks.REDSTONE_BLOCK.defaultBlockState());
        L.tick(3);
        assertSame(second, first.getCoupledEndpoint());
        // 250 of 400 mB crosses the coupling and the hose into the tank.
        assertEquals(250, first.getPortHandler().fill(water(400), FluidAction.EXECUTE));
        assertEquals(250, tank.getFluid(0).getAmount() + tank.getFluid(1).getAmount());

        // One loses power: after the grace ticks they part.
        LEVEL.setBlock(ma.relative(Direction.NORTH), Blocks.AIR.defaultBlockState(), 3);
        // Twenty-five ticks is past the grace period, so both ends report no partner.
        L.tick(25);
        assertFalse(first.isPowered());
        assertNull(first.getCoupledEndpoint());
        assertNull(second.getCoupledEndpoint());
    }

    @Test
    void j15_polarityWrenchAndRedstoneMagnet() {
        ServerPlayer player = player();
        BlockPos a = new BlockPos(0, 64, 140), b = a.relative(Direction.EAST);
        place(a, magnet(Direction.WEST, false));
        // Both uninverted: same polarity, so powering both still doesn't couple them.
        place(b, magnet(Direction.EAST, false));
        BlockPos ma = onOwnBody(a), mb = onOwnBody(b);
        place(ma.relative(Direction.NORTH), Blocks.REDSTONE_BLOCK.defaultBlockState());
        place(mb.relative(Direction.NORTH), Blocks.REDSTONE_BLOCK.defaultBlockState());
        L.tick(3);
        MagneticHoseConnectorBlockEntity first = (MagneticHoseConnectorBlockEntity) LEVEL.getBlockEntity(ma);
        assertTrue(first.isPowered());
        assertNull(first.getCoupledEndpoint(), "same polarity never couples");

        // The wrench flips one: now they couple.
        BlockState state = LEVEL.getBlockState(mb);
        ((MagneticHoseConnectorBlock) state.getBlock()).onWrenched(state,
                new UseOnContext(player, InteractionHand.MAIN_HAND, hit(mb)));
        assertTrue(LEVEL.getBlockState(mb).getValue(MagneticHoseConnectorBlock.INVERTED));
        L.tick(3);
        assertSame(LEVEL.getBlockEntity(mb), first.getCoupledEndpoint());

        // A redstone magnet turns a plain connector magnetic in place; its hose stays on.
        ResourceLocation magnetId = ResourceLocation.fromNamespaceAndPath("simulated", "redstone_magnet");
        // A plain item is registered under simulated:redstone_magnet if it's missing; the check
        // avoids registering the same id twice.
        if (!BuiltInRegistries.ITEM.containsKey(magnetId))
            Registry.register(BuiltInRegistries.ITEM, magnetId, new Item(new Item.Properties()));
        BlockPos c = new BlockPos(0, 64, 146), d = new BlockPos(4, 64, 146);
        connector(c, Direction.NORTH);
        connector(d, Direction.UP);
        couple(player, c, d);
        // Two magnets held; converting the connector uses one.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(BuiltInRegistries.ITEM.get(magnetId), 2));
        PlayerInteractEvent.RightClickBlock click = NeoForge.EVENT_BUS.post(
                new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, c, hit(c)));
        // The event comes back cancelled, so the usual right-click handling doesn't also run on
        // it.
        assertTrue(click.isCanceled());
        assertTrue(LEVEL.getBlockState(c).is(HoseBlocks.MAGNETIC_HOSE_CONNECTOR.get()));
        assertEquals(Direction.NORTH, LEVEL.getBlockState(c).getValue(HoseConnectorBlock.FACING));
        assertEquals(1, player.getMainHandItem().getCount());
        assertInstanceOf(MagneticHoseConnectorBlockEntity.class, LEVEL.getBlockEntity(c));
        assertTrue(HoseHolderBehavior.get(LEVEL, c).ownsRope());
        // d's partner is now the new block entity at c, so the hose moved onto the replaced block
        // with c still owning the rope.
        assertSame(LEVEL.getBlockEntity(c), HoseHolderBehavior.get(LEVEL, d).getPartner());
    }

    /** Sneak-click with an empty hand, set the two items in the menu, close it. */
    static void setFrequency(ServerPlayer player, BlockPos at) {
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // A sneaking, empty-handed click opens the frequency menu instead of a normal use.
        player.setShiftKeyDown(true);
        use(player, at);
        player.setShiftKeyDown(false);
        LinkFrequencyMenu menu = assertInstanceOf(LinkFrequencyMenu.class, player.containerMenu);
        menu.ghostInventory.setStackInSlot(0, new ItemStack(Items.RED_DYE));
        menu.ghostInventory.setStackInSlot(1, new ItemStack(Items.BLUE_DYE));
        // Closing the menu stores the two dyes as the block's frequency.
        player.closeContainer();
    }

    @Test
    void j16_linkFrequencyPowersMagneticConnectorAndLocksFunnel() {
        ServerPlayer player = player();
        BlockPos at = new BlockPos(0, 64, 120), funnelAt = new BlockPos(3, 64, 120);
        MagneticHoseConnectorBlockEntity magnet = place(at, magnet(Direction.UP, false));
        FunnelAttachmentBlockEntity funnel = place(funnelAt, HoseBlocks.ANDESITE_FUNNEL_ATTACHMENT.get().defaultBlockState());
        // The player stands within reach of both blocks.
        player.setPos(1.5, 65, 121.5);
        setFrequency(player, at);
        setFrequency(player, funnelAt);
        assertTrue(magnet.getLinkFrequency().getFirst().is(Items.RED_DYE));
        assertTrue(magnet.getLinkFrequency().getLast().is(Items.BLUE_DYE));
        // Saved with the block entity, and sent to clients.
        MagneticHoseConnectorBlockEntity copy = place(at.relative(Direction.UP, 3), magnet(Direction.UP, false));
        // The frequency saved from one block loads into a fresh one three blocks above.
        copy.loadWithComponents(magnet.saveWithoutMetadata(LEVEL.registryAccess()), LEVEL.registryAccess());
        assertTrue(copy.getLinkFrequency().getLast().is(Items.BLUE_DYE));
        assertTrue(magnet.getUpdateTag(LEVEL.registryAccess()).toString().contains("blue_dye"));
        // No transmitter yet, so the magnet stays unpowered.
        L.tick(2);
        assertFalse(magnet.isPowered());

        // The key matches the red-then-blue frequency set through the menu.
        Couple<Frequency> key = Couple.create(Frequency.of(new ItemStack(Items.RED_DYE)), Frequency.of(new ItemStack(Items.BLUE_DYE)));
        // A one-element array, so the anonymous transmitter sees later changes to its strength.
        int[] strength = {15};
        IRedstoneLinkable transmitter = new IRedstoneLinkable() {
            public int getTransmittedStrength() { return strength[0]; }
            public void setReceivedStrength(int power) { }
            public boolean isListening() { return false; }
            public boolean isAlive() { return true; }
            public Couple<Frequency> getNetworkKey() { return key; }
            public BlockPos getLocation() { return at.relative(Direction.EAST, 8); }
        };
        // After 2 ticks a strength of 15 powers the magnet and locks the funnel; after strength 0
        // and 2 more ticks, both are released.
        Create.REDSTONE_LINK_NETWORK_HANDLER.addToNetwork(LEVEL, transmitter);
        L.tick(2);
        assertTrue(magnet.isPowered());
        assertTrue(funnel.isLocked());
        strength[0] = 0;
        L.tick(2);
        assertFalse(magnet.isPowered());
        assertFalse(funnel.isLocked());
        // Removed so the transmitter doesn't stay in the shared network for later tests.
        Create.REDSTONE_LINK_NETWORK_HANDLER.removeFromNetwork(LEVEL, transmitter);
    }

    @Test
    void j17_hoseWinchReelsAndPowersMagnet() {
        ServerPlayer player = player();
        BlockPos w = new BlockPos(0, 64, 130), m = new BlockPos(6, 64, 130);
        HoseWinchBlockEntity winch = place(w, HoseBlocks.HOSE_WINCH.get().defaultBlockState());
        MagneticHoseConnectorBlockEntity magnet = place(m, magnet(Direction.UP, false));
        // Clicked magnet first: the winch still becomes the owner.
        couple(player, m, w);
        assertTrue(winch.getHoseHolder().ownsRope());
        var strand = winch.getHoseHolder().getOwnedStrand();
        // The number of strand points measures how much hose is out.
        int points = strand.getPoints().size();

        // A speed of 256 pays hose out and -256 reels it in; reeling never goes below the 2 end
        // points.
        winch.setSpeed(256);
        L.tick(40);
        assertTrue(strand.getPoints().size() > points, "paid out");
        int paidOut = strand.getPoints().size();
        winch.setSpeed(-256);
        L.tick(200);
        assertTrue(strand.getPoints().size() < paidOut, "reeled in");
        assertTrue(strand.getPoints().size() >= 2);
        // Paying out stops at the longest hose.
        winch.setSpeed(256);
        L.tick(600);
        // Length is the interior points (size - 2) plus the partial extension; 20 points with an
        // extension of 0.5 give 18.5. It must be within 1 of the maximum.
        double length = strand.getPoints().size() - 2 + strand.getExtension();
        assertTrue(length <= HoseHolderBehavior.maxHoseLength() && length > HoseHolderBehavior.maxHoseLength() - 1, "length " + length);
        winch.setSpeed(0);

        assertFalse(magnet.isPowered());
        // Redstone beside the winch powers it and, across the hose, the magnet at the other end.
        place(w.relative(Direction.NORTH), Blocks.REDSTONE_BLOCK.defaultBlockState());
        L.tick(2);
        assertTrue(winch.isPowered());
        assertTrue(magnet.isPowered());
    }

    static int flowArg(Component line) {
        // Looks first among the direct siblings for a component whose key ends in goggles.flow and
        // returns its first argument as an Integer.
        for (Component part : line.getSiblings())
            if (part instanceof MutableComponent m && m.getKey() != null && m.getKey().endsWith("goggles.flow"))
                return (Integer) m.getArgs()[0];
        // Otherwise searches each sibling's own siblings; the first non-negative result wins.
        for (Component part : line.getSiblings()) {
            int found = flowArg(part);
            if (found >= 0) return found;
        }
        // -1 means no flow line was found, which fails any assertEquals against a real flow.
        return -1;
    }
}
