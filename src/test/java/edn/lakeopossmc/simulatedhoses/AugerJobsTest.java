/*
 * Drives flexible augers end to end on one booted dedicated-server host. The tests place ports,
 * connectors, funnels and lines through the mod's own items, packets and events, then tick the
 * host and read back chests, item entities, kinetic speeds and delivered packets. The fixture
 * helpers build on one another: portOnChest sets up a chest, a port and a connector; line joins
 * two of these and drives the inlet; funnelLine builds an open end with a funnel. All tests share
 * one level and one player, so each works in its own x range and sets the player's position, hand
 * and sneaking itself.
 */
package edn.lakeopossmc.simulatedhoses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.content.kinetics.KineticNetwork;
import com.simibubi.create.content.logistics.box.PackageEntity;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.simulated_team.simulated.content.blocks.auger_shaft.AugerShaftBlock;
import dev.simulated_team.simulated.content.blocks.auger_shaft.AugerShaftBlockEntity;
import dev.simulated_team.simulated.index.SimBlocks;

import edn.lakeopossmc.simulatedhoses.auger.AugerStress;
import edn.lakeopossmc.simulatedhoses.auger.FlexibleAuger;
import edn.lakeopossmc.simulatedhoses.auger.FlexibleAugerBreakPacket;
import edn.lakeopossmc.simulatedhoses.auger.FlexibleAugerContentsPacket;
import edn.lakeopossmc.simulatedhoses.auger.FlexibleAugerPacket;
import edn.lakeopossmc.simulatedhoses.auger.FlexibleAugerResizePacket;
import edn.lakeopossmc.simulatedhoses.auger.FlexibleAugerWrenchPacket;
import edn.lakeopossmc.simulatedhoses.auger.FlexibleAugers;
import edn.lakeopossmc.simulatedhoses.auger.TossedItemEntity;
import edn.lakeopossmc.simulatedhoses.blocks.FlexibleAugerConnectorBlockEntity;
import edn.lakeopossmc.simulatedhoses.blocks.FlexibleAugerPortBlockEntity;
import edn.lakeopossmc.simulatedhoses.blocks.KineticLinks;
import edn.lakeopossmc.simulatedhoses.blocks.LinkFrequencyMenu;
import edn.lakeopossmc.simulatedhoses.blocks.MagneticAugerConnectorBlockEntity;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.Snowball;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

/** J18-J26: flexible augers, ports and their kinetics on the stand-in host. */
class AugerJobsTest {
    /**
     * Booted once when the class loads; every test shares this host, its level and its player.
     */
    private static final StandInLauncher HOST = StandInLauncher.boot(Dist.DEDICATED_SERVER);
    private static final ServerLevel LEVEL = HOST.level;
    private static final ServerPlayer PLAYER = HOST.addPlayer("Auger");

    /** A test chest: a block entity with 27 slots, exposed like a vanilla chest's item handler. */
    static final class Chest extends Block implements EntityBlock {
        /**
         * Default block properties are enough, since the block only has to carry a ChestBe.
         */
        Chest() {
            super(BlockBehaviour.Properties.of());
        }

        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            return new ChestBe(pos, state);
        }
    }

    static final class ChestBe extends BlockEntity {
        /**
         * Served by the capability registered below, so ports and chest() reach the same handler.
         */
        final ItemStackHandler items = new ItemStackHandler(27);

        ChestBe(BlockPos pos, BlockState state) {
            // CHEST_TYPE is read here only when a block entity is made, which is after the class's
            // statics are set.
            super(CHEST_TYPE, pos, state);
        }
    }

    /**
     * Must come before CHEST_TYPE, whose builder takes this block as its valid block.
     */
    private static final Chest CHEST = new Chest();
    private static final BlockEntityType<ChestBe> CHEST_TYPE = BlockEntityType.Builder.of(ChestBe::new, CHEST).build(null);

    static {
        // Runs after both fields are set; the side is ignored, so every face exposes the one
        // 27-slot handler.
        new RegisterCapabilitiesEvent().registerBlockEntity(Capabilities.ItemHandler.BLOCK, CHEST_TYPE, (be, side) -> be.items);
    }

    private static UseOnContext click(ItemStack stack, BlockPos pos, Direction face) {
        // Items read the stack from the player's hand, so it is put there before the context is
        // built.
        PLAYER.setItemInHand(InteractionHand.MAIN_HAND, stack);
        // Hit point at the middle of the clicked face: pos (0,80,0) with UP gives (0.5, 81.0,
        // 0.5).
        Vec3 at = Vec3.atCenterOf(pos).add(face.getStepX() * 0.5, face.getStepY() * 0.5, face.getStepZ() * 0.5);
        return new UseOnContext(PLAYER, InteractionHand.MAIN_HAND, new BlockHitResult(at, face, pos, false));
    }

    /** A chest, a port on it facing up and a connector placed on the port; returns the port. */
    private static FlexibleAugerPortBlockEntity portOnChest(BlockPos chest) {
        // Clicking the chest's top puts the port at chest.above(); the connector is then clicked
        // on the port's top face, and the returned block entity is the port.
        LEVEL.setBlock(chest, CHEST.defaultBlockState(), 3);
        HoseItems.FLEXIBLE_AUGER_PORT.get().useOn(click(new ItemStack(HoseItems.FLEXIBLE_AUGER_PORT.get()), chest, Direction.UP));
        HoseItems.FLEXIBLE_AUGER_CONNECTOR.get().useOn(click(new ItemStack(HoseItems.FLEXIBLE_AUGER_CONNECTOR.get()), chest.above(), Direction.UP));
        return (FlexibleAugerPortBlockEntity) LEVEL.getBlockEntity(chest.above());
    }

    /** Two docked connectors over chests, joined by a line laid with the item; the inlet port turns. */
    private static FlexibleAugerPortBlockEntity[] line(int x) {
        // Chests four blocks apart along x; the three ticks give both connectors time to dock,
        // which the asserts check.
        FlexibleAugerPortBlockEntity in = portOnChest(new BlockPos(x, 80, 0));
        FlexibleAugerPortBlockEntity out = portOnChest(new BlockPos(x + 4, 80, 0));
        HOST.tick(3);
        BlockPos a = in.getCoupledConnectorPos(), b = out.getCoupledConnectorPos();
        assertNotNull(a, "the inlet connector docked");
        assertNotNull(b, "the outlet connector docked");
        // The first click marks one end and the second lays the line and uses up the single item.
        ItemStack auger = new ItemStack(HoseItems.FLEXIBLE_AUGER.get());
        HoseItems.FLEXIBLE_AUGER.get().useOn(click(auger, a, Direction.UP));
        HoseItems.FLEXIBLE_AUGER.get().useOn(click(auger, b, Direction.UP));
        assertTrue(auger.isEmpty(), "laying the line uses the item");
        assertNotNull(FlexibleAugers.get(LEVEL).at(a));
        // Speed is set before attachKinetics so the inlet joins its network as a 256 source; the
        // outlet only turns through the line.
        in.setSpeed(256);
        in.attachKinetics();
        return new FlexibleAugerPortBlockEntity[] {in, out};
    }

    /**
     * Assumes a test chest stands at pos, otherwise the cast throws.
     */
    private static ItemStackHandler chest(BlockPos pos) {
        return ((ChestBe) LEVEL.getBlockEntity(pos)).items;
    }

    private static int count(ItemStackHandler chest) {
        int count = 0;
        for (int i = 0; i < chest.getSlots(); i++) count += chest.getStackInSlot(i).getCount();
        return count;
    }

    /**
     * Items buffered in the port, read from slot 0 of its first horizontal side that has a
     * handler; throws if none does.
     */
    private static int held(FlexibleAugerPortBlockEntity port) {
        for (Direction side : Direction.Plane.HORIZONTAL) {
            if (port.getSideHandler(side) != null) return port.getSideHandler(side).getStackInSlot(0).getCount();
        }
        throw new AssertionError("no side handler");
    }

    /**
     * Fixed box around x 0..4 only, so it counts drops from the line at x=0; removed entities are
     * skipped.
     */
    private static int dropped(Item item) {
        int count = 0;
        for (ItemEntity entity : LEVEL.getEntitiesOfClass(ItemEntity.class, new AABB(-5, 60, -5, 10, 100, 5))) {
            if (entity.getItem().is(item) && !entity.isRemoved()) count += entity.getItem().getCount();
        }
        return count;
    }

    /**
     * Starts with 3·64 = 192 bone meal in the inlet chest.
     */
    @Test
    void j18_j19_itemsRideFromChestToChestAndBreakingDropsAll() {
        FlexibleAugerPortBlockEntity[] ports = line(0);
        ItemStackHandler from = chest(new BlockPos(0, 80, 0)), to = chest(new BlockPos(4, 80, 0));
        for (int i = 0; i < 3; i++) from.setStackInSlot(i, new ItemStack(Items.BONE_MEAL, 64));
        HOST.tick(60);
        assertTrue(count(to) >= 16 && to.getStackInSlot(0).is(Items.BONE_MEAL), "items reach the outlet chest");

        BlockPos a = ports[0].getCoupledConnectorPos();
        FlexibleAuger auger = FlexibleAugers.get(LEVEL).at(a);
        // Conservation: with 150 left in the source, 20 in the outlet and 4 and 2 in the ports,
        // 192-150-20-4-2 = 16 are riding.
        int riding = 3 * 64 - count(from) - count(to) - held(ports[0]) - held(ports[1]);
        assertTrue(riding > 0, "items ride the line");
        // Breaking without block drops leaves only what the line drops, so one auger item and
        // exactly the riding bone meal must appear; any loss or duplicate fails.
        LEVEL.destroyBlock(a, false);
        assertNull(FlexibleAugers.get(LEVEL).at(a));
        assertFalse(auger.isBuilt());
        assertEquals(1, dropped(HoseItems.FLEXIBLE_AUGER.get()), "the line drops its item");
        assertEquals(riding, dropped(Items.BONE_MEAL), "the line drops what rode it");
    }

    /**
     * Compares the last chat message by its translation key, so it assumes a translatable
     * component.
     */
    private static String lastMessage() {
        return ((MutableComponent) PLAYER.shownMessages.getLast()).getKey();
    }

    @Test
    void j18_sneakUseOrBreakPacketGiveTheItemBackAndRefusalsAreShown() {
        // Lines from x=20; the far port at x=120 is a hundred blocks from them.
        FlexibleAugerPortBlockEntity[] ports = line(20);
        BlockPos a = ports[0].getCoupledConnectorPos(), b = ports[1].getCoupledConnectorPos();
        // A third connector far away, and an end already in use.
        FlexibleAugerPortBlockEntity far = portOnChest(new BlockPos(120, 80, 0));
        HOST.tick(2);
        ItemStack auger = new ItemStack(HoseItems.FLEXIBLE_AUGER.get(), 2);
        // a already carries a line, so the click is refused and the stack stays at 2.
        HoseItems.FLEXIBLE_AUGER.get().useOn(click(auger, a, Direction.UP));
        assertEquals("item.simulatedhoses.flexible_auger.occupied", lastMessage());
        // Marks the far connector; the chest click below the port leaves that mark in place, so
        // the click on b is refused as too far.
        HoseItems.FLEXIBLE_AUGER.get().useOn(click(auger, far.getCoupledConnectorPos(), Direction.UP));
        // A click on a block that holds no line keeps the mark.
        HoseItems.FLEXIBLE_AUGER.get().useOn(click(auger, ports[0].getBlockPos().below(), Direction.UP));
        HoseItems.FLEXIBLE_AUGER.get().useOn(click(auger, b, Direction.UP));
        assertEquals("item.simulatedhoses.flexible_auger.too_far", lastMessage());
        // Neither refusal uses an item.
        assertEquals(2, auger.getCount());

        // The inventory is emptied first so contains() proves the item came back from the line.
        PLAYER.getInventory().clearContent();
        PLAYER.setShiftKeyDown(true);
        HoseItems.FLEXIBLE_AUGER.get().useOn(click(auger, b, Direction.UP));
        PLAYER.setShiftKeyDown(false);
        assertNull(FlexibleAugers.get(LEVEL).at(a));
        assertTrue(PLAYER.getInventory().contains(new ItemStack(HoseItems.FLEXIBLE_AUGER.get())), "the item is given back");
        assertEquals(0.0f, ((FlexibleAugerConnectorBlockEntity) LEVEL.getBlockEntity(b)).getSpeed(), "the far end stops turning");

        // Laid again, then broken with the break packet from within reach: the item comes back once more.
        HoseItems.FLEXIBLE_AUGER.get().useOn(click(new ItemStack(HoseItems.FLEXIBLE_AUGER.get()), a, Direction.UP));
        HoseItems.FLEXIBLE_AUGER.get().useOn(click(PLAYER.getMainHandItem(), b, Direction.UP));
        PLAYER.getInventory().clearContent();
        // Puts the player near the line before the break packet, which is handled as if sent by
        // PLAYER.
        PLAYER.setPos(22, 82, 1);
        NetworkRegistry.deliver(new FlexibleAugerBreakPacket(FlexibleAugers.get(LEVEL).at(a).id), PLAYER, true);
        assertNull(FlexibleAugers.get(LEVEL).at(a));
        assertTrue(PLAYER.getInventory().contains(new ItemStack(HoseItems.FLEXIBLE_AUGER.get())), "picked up");
    }

    /**
     * Searches newest first, so the latest matching state wins; null when nothing matches.
     */
    private static <T> T lastDelivered(Class<T> type, Predicate<T> match) {
        List<CustomPacketPayload> all = NetworkRegistry.delivered();
        for (int i = all.size() - 1; i >= 0; i--) {
            if (type.isInstance(all.get(i)) && match.test(type.cast(all.get(i)))) return type.cast(all.get(i));
        }
        return null;
    }

    @Test
    void j21_resizePacketAddsASegmentAndWrenchPacketTogglesACog() {
        // Line from x=140; the player stands beside it so the packets count as within reach.
        FlexibleAugerPortBlockEntity[] ports = line(140);
        BlockPos a = ports[0].getCoupledConnectorPos();
        FlexibleAuger before = FlexibleAugers.get(LEVEL).at(a);
        PLAYER.setPos(142, 82, 1);
        HOST.tick(1);
        // Growing adds one segment, say 5 to 6, and the line keeps its id.
        NetworkRegistry.deliver(new FlexibleAugerResizePacket(before.id, true), PLAYER, true);
        FlexibleAuger longer = FlexibleAugers.get(LEVEL).at(a);
        assertEquals(before.segments + 1, longer.segments);
        HOST.tick(2);
        assertTrue(longer.isBuilt(), "the resized line is built and not torn");
        // The pose packet sent for the line carries the new segment count.
        assertEquals(longer.segments, lastDelivered(FlexibleAugerPacket.class, p -> p.id().equals(before.id)).segments());

        // Toggles cog 1 only; the contents packet after a tick shows 1 at index 1 and 0 at index
        // 0.
        NetworkRegistry.deliver(new FlexibleAugerWrenchPacket(before.id, 1), PLAYER, true);
        HOST.tick(1);
        FlexibleAugerContentsPacket contents = lastDelivered(FlexibleAugerContentsPacket.class, p -> p.id().equals(before.id));
        assertEquals(before.id, contents.id());
        assertEquals(1, contents.cogs()[1]);
        assertEquals(0, contents.cogs()[0]);
        // Out of reach, nothing changes; in reach, the line shortens back, keeping the cog.
        PLAYER.setPos(1000, 82, 0);
        NetworkRegistry.deliver(new FlexibleAugerResizePacket(before.id, false), PLAYER, true);
        assertEquals(longer.segments, FlexibleAugers.get(LEVEL).at(a).segments);
        PLAYER.setPos(142, 82, 1);
        NetworkRegistry.deliver(new FlexibleAugerResizePacket(before.id, false), PLAYER, true);
        assertEquals(before.segments, FlexibleAugers.get(LEVEL).at(a).segments);
        HOST.tick(1);
        // After shrinking back, cog 1 is still set.
        assertEquals(1, lastDelivered(FlexibleAugerContentsPacket.class, p -> p.id().equals(before.id)).cogs()[1]);
    }

    @Test
    void j24_rotationCrossesDockAndLineAndStressGrowsWithLength() {
        FlexibleAugerPortBlockEntity[] ports = line(160);
        FlexibleAugerConnectorBlockEntity a = (FlexibleAugerConnectorBlockEntity) LEVEL.getBlockEntity(ports[0].getCoupledConnectorPos());
        FlexibleAugerConnectorBlockEntity b = (FlexibleAugerConnectorBlockEntity) LEVEL.getBlockEntity(ports[1].getCoupledConnectorPos());
        // Both face up: the line reverses the turn, so the ends flow opposite ways.
        assertEquals(256, a.getSpeed());
        assertEquals(-256, b.getSpeed());
        assertEquals(-256, ports[1].getSpeed());
        assertTrue(a.flowsAway());
        assertFalse(b.flowsAway());
        assertEquals(FlexibleAugerPortBlockEntity.Mode.PULLING, ports[0].getMode());
        assertEquals(FlexibleAugerPortBlockEntity.Mode.PUSHING, ports[1].getMode());

        int segments = FlexibleAugers.get(LEVEL).at(a.getBlockPos()).segments;
        double shaft = AugerStress.augerShaft();
        assertTrue(shaft > 0, "Simulated's auger shaft has a stress impact");
        KineticNetwork network = KineticNetwork.of(LEVEL, ports[0].getNetworkId());
        // Four members: two ports and two connectors.
        assertEquals(4, network.getSize());
        // If the shaft impact were 4 with 6 segments, the stress would be 256·(8 + 6·4·2/3) =
        // 256·24 = 6144.
        assertEquals(256 * (2 * shaft + segments * shaft * 2 / 3), network.calculateStress(), 1e-3);

        PLAYER.setPos(162, 82, 1);
        // One added segment raises the stress by 256·shaft·2/3; the network is fetched again by id
        // before it is read.
        NetworkRegistry.deliver(new FlexibleAugerResizePacket(FlexibleAugers.get(LEVEL).at(a.getBlockPos()).id, true), PLAYER, true);
        network = KineticNetwork.of(LEVEL, ports[0].getNetworkId());
        assertEquals(-256, b.getSpeed(), "rotation still reaches the far end");
        assertEquals(256 * (2 * shaft + (segments + 1) * shaft * 2 / 3), network.calculateStress(), 1e-3);
    }

    @Test
    void j22_connectorsDockInFrontAndRearPortsAndPopWhenRetracted() {
        // A front port on a chest at x=180 and a rear port on andesite at x=184, each with a
        // connector clicked onto it.
        FlexibleAugerPortBlockEntity front = portOnChest(new BlockPos(180, 80, 0));
        BlockPos base = new BlockPos(184, 80, 0);
        LEVEL.setBlock(base, Blocks.ANDESITE.defaultBlockState(), 3);
        HoseItems.FLEXIBLE_AUGER_REAR_PORT.get().useOn(click(new ItemStack(HoseItems.FLEXIBLE_AUGER_REAR_PORT.get()), base, Direction.UP));
        HoseItems.FLEXIBLE_AUGER_CONNECTOR.get().useOn(click(new ItemStack(HoseItems.FLEXIBLE_AUGER_CONNECTOR.get()), base.above(), Direction.UP));
        FlexibleAugerPortBlockEntity rear = (FlexibleAugerPortBlockEntity) LEVEL.getBlockEntity(base.above());
        HOST.tick(3);
        assertTrue(rear.isRearPowered());
        for (FlexibleAugerPortBlockEntity port : List.of(front, rear)) {
            BlockPos docked = port.getCoupledConnectorPos();
            assertNotNull(docked);
            FlexibleAugerConnectorBlockEntity connector = (FlexibleAugerConnectorBlockEntity) LEVEL.getBlockEntity(docked);
            assertEquals(port.getBlockPos(), connector.getDockPos());
            assertTrue(connector.isSettled(), "the port holds its connector");
            // Each docked connector sits in a sub-level of its own rather than in the world.
            assertNotNull(Sable.HELPER.getContaining(LEVEL, docked), "the connector became its own body");
        }

        FlexibleAugerConnectorBlockEntity connector = (FlexibleAugerConnectorBlockEntity) LEVEL.getBlockEntity(front.getCoupledConnectorPos());
        // A redstone block on the front port's north side retracts it at once; two ticks later it
        // has let its connector go, and the rear port is unaffected.
        LEVEL.setBlock(front.getBlockPos().relative(Direction.NORTH), Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
        assertTrue(front.isRetracted());
        HOST.tick(2);
        assertNull(front.getCoupledConnectorPos());
        assertFalse(connector.isHeld(), "the retracted port lets its connector go");
        assertNotNull(rear.getCoupledConnectorPos());
    }

    @Test
    void j25_portsOnDifferentBodiesPairAndPassItemsAndRotation() {
        // Chests three blocks apart in y; the lower port faces up from chest A and the upper one
        // hangs under chest B.
        BlockPos chestA = new BlockPos(200, 80, 0), chestB = chestA.offset(0, 3, 0);
        LEVEL.setBlock(chestA, CHEST.defaultBlockState(), 3);
        LEVEL.setBlock(chestB, CHEST.defaultBlockState(), 3);
        HoseItems.FLEXIBLE_AUGER_PORT.get().useOn(click(new ItemStack(HoseItems.FLEXIBLE_AUGER_PORT.get()), chestA, Direction.UP));
        HoseItems.FLEXIBLE_AUGER_PORT.get().useOn(click(new ItemStack(HoseItems.FLEXIBLE_AUGER_PORT.get()), chestB, Direction.DOWN));
        FlexibleAugerPortBlockEntity a = (FlexibleAugerPortBlockEntity) LEVEL.getBlockEntity(chestA.above());
        // The upper port and its chest become a body of their own.
        List<BlockPos> body = List.of(chestB.below(), chestB);
        // B's port and chest become one body; their block entities then sit at new positions, so
        // they are found by scanning the sub-level's blocks.
        ServerSubLevel sub = SubLevelAssemblyHelper.assembleBlocks(LEVEL, chestB, body, BoundingBox3i.from(body));
        FlexibleAugerPortBlockEntity b = null;
        ItemStackHandler to = null;
        for (BlockPos pos : sub.getBlocks()) {
            if (LEVEL.getBlockEntity(pos) instanceof FlexibleAugerPortBlockEntity port) b = port;
            if (LEVEL.getBlockEntity(pos) instanceof ChestBe chest) to = chest.items;
        }
        a.setSpeed(256);
        a.attachKinetics();
        chest(chestA).setStackInSlot(0, new ItemStack(Items.BONE_MEAL, 32));
        HOST.tick(4);
        // Pairing is checked both ways. Facing ports share +256, unlike a line, which reverses the
        // turn.
        assertEquals(b.getBlockPos(), a.getPairing().getPairedPos());
        assertEquals(a.getBlockPos(), b.getPairing().getPairedPos());
        assertEquals(256, b.getSpeed(), "facing ports turn the same way round");
        assertEquals(FlexibleAugerPortBlockEntity.Mode.PUSHING, b.getMode());
        HOST.tick(40);
        assertEquals(32, count(to));
    }

    @Test
    void j26_linesAreSavedWithTheLevelAndSyncedToPlayers() {
        // The player stands near the line so its pose and contents packets are sent to them.
        PLAYER.setPos(222, 82, 1);
        FlexibleAugerPortBlockEntity[] ports = line(220);
        ItemStackHandler from = chest(new BlockPos(220, 80, 0)), to = chest(new BlockPos(224, 80, 0));
        from.setStackInSlot(0, new ItemStack(Items.BONE_MEAL, 64));
        // After 25 ticks some items are still riding, as the last assert checks.
        HOST.tick(25);
        BlockPos a = ports[0].getCoupledConnectorPos();
        FlexibleAuger saved = FlexibleAugers.get(LEVEL).at(a);
        FlexibleAugerPacket pose = lastDelivered(FlexibleAugerPacket.class, p -> p.id().equals(saved.id));
        FlexibleAugerContentsPacket contents = lastDelivered(FlexibleAugerContentsPacket.class, p -> p.id().equals(saved.id));
        assertNotNull(pose, "the line reaches the player");
        assertEquals(saved.segments, pose.segments());
        assertEquals(a, pose.start());
        // The contents packet has one item entry per segment.
        assertEquals(saved.segments, contents.items().size());
        assertTrue(contents.items().stream().anyMatch(stack -> stack.is(Items.BONE_MEAL)), "riding items reach the player");
        assertTrue(count(to) < 64, "items still ride the line");

        // The ports and connectors keep their docks in their saved data.
        for (BlockPos pos : List.of(ports[0].getBlockPos(), a)) {
            BlockEntity be = LEVEL.getBlockEntity(pos);
            BlockEntity copy = be.getType().create(pos, be.getBlockState());
            copy.loadWithComponents(be.saveWithoutMetadata(LEVEL.registryAccess()), LEVEL.registryAccess());
            if (copy instanceof FlexibleAugerPortBlockEntity port) assertEquals(a, port.getCoupledConnectorPos());
            else assertEquals(ports[0].getBlockPos(), ((FlexibleAugerConnectorBlockEntity) copy).getDockPos());
        }
        // Saving and unloading the data storage makes FlexibleAugers.get load the line again: same
        // id and segments, but unbuilt until the host ticks.
        LEVEL.getDataStorage().save();
        LEVEL.getDataStorage().unloadAll();
        FlexibleAuger loaded = FlexibleAugers.get(LEVEL).at(a);
        assertEquals(saved.id, loaded.id);
        assertEquals(saved.segments, loaded.segments);
        assertFalse(loaded.isBuilt());
        HOST.tick(100);
        assertTrue(loaded.isBuilt(), "the loaded line is built again");
        // The 100 ticks rebuild the line and deliver everything that was riding when it was saved.
        assertEquals(64, count(to), "items riding when saved still arrive");
    }

    @Test
    void j20_funnelOnAnOpenEndFlingsItemsOutAndSucksThemIn() {
        FlexibleAugerPortBlockEntity in = funnelLine(new BlockPos(240, 80, 0));
        ItemStackHandler chest = chest(new BlockPos(240, 80, 0));
        chest.setStackInSlot(0, new ItemStack(Items.BONE_MEAL, 16));
        List<TossedItemEntity> flung = List.of();
        // Ticks one at a time, at most 80, until a tossed item shows up in the box above the
        // funnel.
        for (int t = 0; t < 80 && flung.isEmpty(); t++) {
            HOST.tick(1);
            flung = LEVEL.getEntitiesOfClass(TossedItemEntity.class, new AABB(230, 60, -20, 260, 120, 20));
        }
        assertFalse(flung.isEmpty(), "the funnel flings items out");
        assertTrue(flung.getFirst().getItem().is(Items.BONE_MEAL));
        assertTrue(flung.getFirst().getDeltaMovement().y > 0, "flung out of the upward mouth");
        int thrown = flung.stream().mapToInt(entity -> entity.getItem().getCount()).sum();
        // The thrown items are removed so the reversed funnel cannot draw them back and upset the
        // final count.
        flung.forEach(ItemEntity::discard);

        // Turned the other way, the funnel sucks an item above it into the line and the chest.
        KineticLinks.beforeUnlink(LEVEL, in.getBlockPos());
        in.setSpeed(-256);
        in.attachKinetics();
        // Dropped two blocks above the open end at (244,82,0), over the upward funnel.
        LEVEL.addFreshEntity(new ItemEntity(LEVEL, 244.5, 84.5, 0.5, new ItemStack(Items.BONE_MEAL, 5)));
        HOST.tick(120);
        // Everything not thrown comes back, and the five sucked in with it.
        assertEquals(16 - thrown + 5, count(chest));
    }

    @Test
    void j20_funnelFiresProjectilesAndLaunchesPackages() {
        funnelLine(new BlockPos(400, 80, 0));
        ItemStackHandler chest = chest(new BlockPos(400, 80, 0));
        chest.setStackInSlot(0, new ItemStack(Items.SNOWBALL));
        chest.setStackInSlot(1, new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("create", "cardboard_package_12x12"))));
        AABB above = new AABB(390, 60, -20, 420, 200, 20);
        List<Snowball> snowballs = List.of();
        List<PackageEntity> packages = List.of();
        // Ticks at most 160, until both a snowball and a package have appeared.
        for (int t = 0; t < 160 && (snowballs.isEmpty() || packages.isEmpty()); t++) {
            HOST.tick(1);
            if (snowballs.isEmpty()) snowballs = LEVEL.getEntitiesOfClass(Snowball.class, above);
            if (packages.isEmpty()) packages = LEVEL.getEntitiesOfClass(PackageEntity.class, above);
        }
        assertFalse(snowballs.isEmpty(), "a snowball is fired as a projectile");
        assertTrue(ItemStack.parse(LEVEL.registryAccess(), snowballs.getFirst().getPersistentData().get("simulatedhoses:fired_item"))
            .orElseThrow().is(Items.SNOWBALL), "the projectile keeps the item it was fired as");
        assertFalse(packages.isEmpty(), "a package is launched as a package entity");
        // A dot product above 0.999 puts the launch within about 2.6 degrees of straight up.
        assertTrue(packages.getFirst().getDeltaMovement().normalize().dot(new Vec3(0, 1, 0)) > 0.999, "launched along the upward fling");
    }

    @Test
    void j20_anArmedItemHitsWhatItPassesEarlyInItsTick() {
        Zombie target = EntityType.ZOMBIE.create(LEVEL);
        target.setPos(600.5, 80, 0.5);
        LEVEL.addFreshEntity(target);
        // The item starts half a block before the zombie and moves 3 blocks in one tick, so it
        // ends past the zombie; the hurt time shows the target was hit on the way, not only at the
        // end point.
        TossedItemEntity item = new TossedItemEntity(LEVEL, 600, 81, 0.5, new ItemStack(Items.BONE_MEAL));
        item.setDeltaMovement(3, 0, 0);
        item.arm(1);
        LEVEL.addFreshEntity(item);
        HOST.tick(1);
        assertTrue(item.getX() > 602, "the item passed the target within the tick");
        assertTrue(target.hurtTime > 0, "the target it passed is hit");
    }

    /** A port on a chest at {@code at}, laid to an open connector end with an upward funnel, running to fling. */
    private static FlexibleAugerPortBlockEntity funnelLine(BlockPos at) {
        FlexibleAugerPortBlockEntity in = portOnChest(at);
        // The andesite gives the connector a face to be placed under; removing it leaves the
        // connector free, and after three ticks it has become its own body, found through bodyOf.
        BlockPos ground = at.offset(4, 3, 0);
        LEVEL.setBlock(ground, Blocks.ANDESITE.defaultBlockState(), 3);
        HoseItems.FLEXIBLE_AUGER_CONNECTOR.get().useOn(click(new ItemStack(HoseItems.FLEXIBLE_AUGER_CONNECTOR.get()), ground, Direction.DOWN));
        LEVEL.setBlock(ground, Blocks.AIR.defaultBlockState(), 3);
        HOST.tick(3);
        BlockPos open = bodyOf(ground.below());
        // The funnel goes on the open end's flange (up), on the connector's body.
        HoseItems.ANDESITE_FUNNEL_ATTACHMENT.get().useOn(click(new ItemStack(HoseItems.ANDESITE_FUNNEL_ATTACHMENT.get()), open, Direction.UP));
        ItemStack auger = new ItemStack(HoseItems.FLEXIBLE_AUGER.get());
        // One item marks the inlet's connector and lays the line to the open end.
        HoseItems.FLEXIBLE_AUGER.get().useOn(click(auger, in.getCoupledConnectorPos(), Direction.UP));
        HoseItems.FLEXIBLE_AUGER.get().useOn(click(auger, open, Direction.UP));
        in.setSpeed(256);
        in.attachKinetics();
        return in;
    }

    /** The connector whose block sat at the world position before it became a body. */
    private static BlockPos bodyOf(BlockPos world) {
        for (FlexibleAugerConnectorBlockEntity connector : FlexibleAugerConnectorBlockEntity.loaded(LEVEL)) {
            // A connector's position changes when it becomes a body, so each loaded connector's
            // centre is projected back into the world and must lie within 0.1 blocks of the world
            // block's centre.
            if (Sable.HELPER.projectOutOfSubLevel(LEVEL, Vec3.atCenterOf(connector.getBlockPos())).distanceToSqr(Vec3.atCenterOf(world)) < 0.01)
                return connector.getBlockPos();
        }
        throw new AssertionError("no connector at " + world);
    }

    @Test
    void j23_magneticConnectorsCoupleRelayItemsAndRotationAndPartUnpowered() {
        // Ports seven blocks apart, with the two connectors free in between at y 82.
        FlexibleAugerPortBlockEntity in = portOnChest(new BlockPos(260, 80, 0));
        FlexibleAugerPortBlockEntity out = portOnChest(new BlockPos(267, 80, 0));
        BlockPos first = new BlockPos(263, 82, 0), second = new BlockPos(264, 82, 0);
        // The first is placed magnetic; the second is a plain connector, magnetized once its line is laid.
        LEVEL.setBlock(second, Blocks.ANDESITE.defaultBlockState(), 3);
        HoseItems.MAGNETIC_AUGER_CONNECTOR.get().useOn(click(new ItemStack(HoseItems.MAGNETIC_AUGER_CONNECTOR.get()), second, Direction.WEST));
        LEVEL.setBlock(second, Blocks.AIR.defaultBlockState(), 3);
        HoseItems.FLEXIBLE_AUGER_CONNECTOR.get().useOn(click(new ItemStack(HoseItems.FLEXIBLE_AUGER_CONNECTOR.get()), first, Direction.EAST));
        HOST.tick(3);
        BlockPos m1 = bodyOf(first), m2 = bodyOf(second);
        // Two items for two lines; the four clicks go in pairs, inlet to m1 and m2 to outlet.
        ItemStack auger = new ItemStack(HoseItems.FLEXIBLE_AUGER.get(), 2);
        for (BlockPos end : List.of(in.getCoupledConnectorPos(), m1, m2, out.getCoupledConnectorPos()))
            HoseItems.FLEXIBLE_AUGER.get().useOn(click(auger, end, Direction.UP));
        assertTrue(auger.isEmpty(), "two lines laid");
        FlexibleAuger line2 = FlexibleAugers.get(LEVEL).at(m2);
        ItemStack magnet = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("simulated", "redstone_magnet")));
        PLAYER.setItemInHand(InteractionHand.MAIN_HAND, magnet);
        // Right-clicking with a redstone magnet turns the m2 connector magnetic, and its line
        // stays.
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(PLAYER, InteractionHand.MAIN_HAND, m2,
            new BlockHitResult(Vec3.atCenterOf(m2), Direction.UP, m2, false)));
        assertTrue(LEVEL.getBlockEntity(m2) instanceof MagneticAugerConnectorBlockEntity, "the magnet makes the connector magnetic");
        assertEquals(line2, FlexibleAugers.get(LEVEL).at(m2), "its line survives");
        // Sneaking with an empty hand opens its frequency panel.
        PLAYER.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        PLAYER.setShiftKeyDown(true);
        LEVEL.getBlockState(m2).useWithoutItem(LEVEL, PLAYER, new BlockHitResult(Vec3.atCenterOf(m2), Direction.UP, m2, false));
        PLAYER.setShiftKeyDown(false);
        assertTrue(PLAYER.containerMenu instanceof LinkFrequencyMenu);
        // Opposite polarity, and a redstone block on each body.
        HoseBlocks.MAGNETIC_AUGER_CONNECTOR.get().onWrenched(LEVEL.getBlockState(m1), click(ItemStack.EMPTY, m1, Direction.UP));
        LEVEL.setBlock(m1.above(), Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
        LEVEL.setBlock(m2.above(), Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
        HOST.tick(4);
        MagneticAugerConnectorBlockEntity a = (MagneticAugerConnectorBlockEntity) LEVEL.getBlockEntity(m1);
        MagneticAugerConnectorBlockEntity b = (MagneticAugerConnectorBlockEntity) LEVEL.getBlockEntity(m2);
        assertTrue(a.isPowered() && b.isPowered());
        assertEquals(b, a.getCoupledPartner());
        assertEquals(a, b.getCoupledPartner());

        in.setSpeed(256);
        in.attachKinetics();
        // Checked right after attaching, with no tick between.
        assertTrue(out.getSpeed() != 0, "rotation crosses the coupling");
        chest(new BlockPos(260, 80, 0)).setStackInSlot(0, new ItemStack(Items.BONE_MEAL, 16));
        HOST.tick(120);
        assertEquals(16, count(chest(new BlockPos(267, 80, 0))), "items are relayed into the partner's line");

        // Unpowering m1 parts the pair within 25 ticks, and the outlet stops turning.
        LEVEL.setBlock(m1.above(), Blocks.AIR.defaultBlockState(), 3);
        HOST.tick(25);
        assertNull(a.getCoupledPartner());
        assertNull(b.getCoupledPartner());
        assertEquals(0, out.getSpeed(), "the parted line stops");
    }

    @Test
    void j19_rearPortFeedsTheLineFromTheAugerShaftThatDrivesIt() {
        BlockPos shaftPos = new BlockPos(280, 80, 0);
        // The shaft stands upright under the rear port, so it turns into the port's back.
        LEVEL.setBlock(shaftPos, SimBlocks.AUGER_SHAFT.defaultBlockState().setValue(AugerShaftBlock.AXIS, Direction.Axis.Y), 3);
        HoseItems.FLEXIBLE_AUGER_REAR_PORT.get().useOn(click(new ItemStack(HoseItems.FLEXIBLE_AUGER_REAR_PORT.get()), shaftPos, Direction.UP));
        HoseItems.FLEXIBLE_AUGER_CONNECTOR.get().useOn(click(new ItemStack(HoseItems.FLEXIBLE_AUGER_CONNECTOR.get()), shaftPos.above(), Direction.UP));
        FlexibleAugerPortBlockEntity rear = (FlexibleAugerPortBlockEntity) LEVEL.getBlockEntity(shaftPos.above());
        FlexibleAugerPortBlockEntity out = portOnChest(new BlockPos(284, 80, 0));
        HOST.tick(3);
        ItemStack auger = new ItemStack(HoseItems.FLEXIBLE_AUGER.get());
        HoseItems.FLEXIBLE_AUGER.get().useOn(click(auger, rear.getCoupledConnectorPos(), Direction.UP));
        HoseItems.FLEXIBLE_AUGER.get().useOn(click(auger, out.getCoupledConnectorPos(), Direction.UP));
        // The shaft turns upwards, into the port's back.
        AugerShaftBlockEntity shaft = (AugerShaftBlockEntity) LEVEL.getBlockEntity(shaftPos);
        shaft.setSpeed(256);
        shaft.attachKinetics();
        // The rear port takes the shaft's speed with the same sign.
        assertEquals(256, rear.getSpeed(), "the shaft drives the rear port through its back");
        // All 16 items put in shaft slot 0 must leave the shaft and reach the outlet chest at
        // x=284.
        shaft.getInventory().insertSlot(new ItemStack(Items.BONE_MEAL, 16), 0, false);
        HOST.tick(80);
        assertTrue(shaft.getInventory().isEmpty());
        assertEquals(16, count(chest(new BlockPos(284, 80, 0))));
    }

    @Test
    void j22_aPortMovedOntoABodyKeepsItsDockedConnector() {
        FlexibleAugerPortBlockEntity port = portOnChest(new BlockPos(300, 80, 0));
        HOST.tick(3);
        BlockPos connectorPos = port.getCoupledConnectorPos();
        List<BlockPos> body = List.of(new BlockPos(300, 80, 0), new BlockPos(300, 81, 0));
        // The chest and its port become one body, and the connector stays at its own position.
        ServerSubLevel sub = SubLevelAssemblyHelper.assembleBlocks(LEVEL, body.get(1), body, BoundingBox3i.from(body));
        FlexibleAugerPortBlockEntity moved = null;
        for (BlockPos pos : sub.getBlocks()) {
            if (LEVEL.getBlockEntity(pos) instanceof FlexibleAugerPortBlockEntity found) moved = found;
        }
        FlexibleAugerConnectorBlockEntity connector = (FlexibleAugerConnectorBlockEntity) LEVEL.getBlockEntity(connectorPos);
        assertEquals(connectorPos, moved.getCoupledConnectorPos());
        // The connector's dock position now follows the port to its new place, and five ticks
        // later it still holds.
        assertEquals(moved.getBlockPos(), connector.getDockPos(), "the connector follows its port");
        HOST.tick(5);
        assertTrue(connector.isSettled(), "the moved port still holds its connector");
        assertEquals(moved, connector.getDock());
    }

    @Test
    void j19_openEndDeliversIntoTheChestAtItsFlange() {
        FlexibleAugerPortBlockEntity in = portOnChest(new BlockPos(320, 80, 0));
        BlockPos chestB = new BlockPos(324, 80, 0);
        LEVEL.setBlock(chestB, CHEST.defaultBlockState(), 3);
        // The connector is clicked onto chest B's top with no port, so it becomes a free open end
        // that is found through bodyOf.
        HoseItems.FLEXIBLE_AUGER_CONNECTOR.get().useOn(click(new ItemStack(HoseItems.FLEXIBLE_AUGER_CONNECTOR.get()), chestB, Direction.UP));
        HOST.tick(3);
        ItemStack auger = new ItemStack(HoseItems.FLEXIBLE_AUGER.get());
        HoseItems.FLEXIBLE_AUGER.get().useOn(click(auger, in.getCoupledConnectorPos(), Direction.UP));
        HoseItems.FLEXIBLE_AUGER.get().useOn(click(auger, bodyOf(chestB.above()), Direction.UP));
        in.setSpeed(256);
        in.attachKinetics();
        chest(new BlockPos(320, 80, 0)).setStackInSlot(0, new ItemStack(Items.BONE_MEAL, 16));
        HOST.tick(80);
        // The open end is a body of its own, yet its items still land in the world chest at its
        // flange.
        assertEquals(16, count(chest(chestB)), "the open end on its own body finds the chest in the world");
    }

    @Test
    void j22_breakingTheDrivingPortReleasesAndStopsTheLine() {
        FlexibleAugerPortBlockEntity[] ports = line(340);
        FlexibleAugerConnectorBlockEntity a = (FlexibleAugerConnectorBlockEntity) LEVEL.getBlockEntity(ports[0].getCoupledConnectorPos());
        FlexibleAugerConnectorBlockEntity b = (FlexibleAugerConnectorBlockEntity) LEVEL.getBlockEntity(ports[1].getCoupledConnectorPos());
        chest(new BlockPos(340, 80, 0)).setStackInSlot(0, new ItemStack(Items.BONE_MEAL, 16));
        // Two ticks are enough for the port to take all 16 items into its buffer.
        HOST.tick(2);
        assertEquals(16, held(ports[0]));
        // Breaking the port drops the 16 items it held and releases its connector; the line stays,
        // but both its ends and the outlet port stop.
        LEVEL.destroyBlock(ports[0].getBlockPos(), false);
        assertFalse(a.isHeld(), "the connector leaves the broken port");
        assertEquals(0, a.getSpeed());
        assertEquals(0, b.getSpeed(), "the line's far end stops");
        assertEquals(0, ports[1].getSpeed());
        assertNotNull(FlexibleAugers.get(LEVEL).at(a.getBlockPos()), "the line stays");
        List<ItemEntity> drops = LEVEL.getEntitiesOfClass(ItemEntity.class, new AABB(335, 70, -5, 350, 90, 5));
        assertEquals(16, drops.stream().filter(drop -> drop.getItem().is(Items.BONE_MEAL)).mapToInt(drop -> drop.getItem().getCount()).sum());
    }
}
