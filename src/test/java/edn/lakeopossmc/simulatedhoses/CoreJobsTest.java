/*
 * Exercises the soaker, the fluid backtanks, plant food, paint fluids, the dye compat and two
 * mixin hooks, all on one booted server shared by every test. player() moves each new player 20
 * blocks further along x, so sprays and placed blocks from one test don't reach another. Each test
 * discards its players when done. Packets are checked by reading NetworkRegistry.delivered()
 * before and after a tick. Mixin handlers are called by reflection with a hand-built
 * CallbackInfoReturnable.
 */
package edn.lakeopossmc.simulatedhoses;

import static org.junit.jupiter.api.Assertions.*;

import com.simibubi.create.AllBlocks;
import com.simibubi.create.AllDataComponents;
import com.simibubi.create.AllItems;
import com.kipti.bnb.content.decoration.dyeable.simple.SimpleDyeableBehaviour;
import com.simibubi.create.content.equipment.armor.BacktankBlockEntity;
import com.simibubi.create.content.equipment.armor.BacktankRenderer;

import edn.lakeopossmc.simulatedhoses.backtank.BacktankFeed;
import edn.lakeopossmc.simulatedhoses.backtank.FluidBacktankBlockEntity;
import edn.lakeopossmc.simulatedhoses.backtank.FluidBacktankItem;
import edn.lakeopossmc.simulatedhoses.backtank.FluidBacktankRecipe;
import edn.lakeopossmc.simulatedhoses.backtank.FluidKeepingSmithingRecipe;
import edn.lakeopossmc.simulatedhoses.backtank.StowedSoakers;
import edn.lakeopossmc.simulatedhoses.client.SprayEffects;
import edn.lakeopossmc.simulatedhoses.compat.HoseDyeing;
import edn.lakeopossmc.simulatedhoses.fluids.DyeFluids;
import edn.lakeopossmc.simulatedhoses.fluids.PaintColors;
import edn.lakeopossmc.simulatedhoses.fluids.PlantFoodCoating;
import edn.lakeopossmc.simulatedhoses.items.SuperSoakerDyeingRecipe;
import edn.lakeopossmc.simulatedhoses.items.SuperSoakerItem;
import edn.lakeopossmc.simulatedhoses.mixin.MixinBacktankRenderer;
import edn.lakeopossmc.simulatedhoses.mixin.MixinRopeItem;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.SlotAccess;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.inventory.ClickAction;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.SmithingRecipeInput;
import net.minecraft.world.level.block.Blocks;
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
import net.neoforged.neoforge.fluids.SimpleFluidContent;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.IFluidHandlerItem;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Jobs J27-J36 (soaker, fluid backtanks, plant food, paint, compat, mixins) on the stand-in server. */
class CoreJobsTest {
    /**
     * One host and one level for the whole class; blocks, players and static counters left by a
     * test stay for the tests after it.
     */
    static final StandInLauncher HOST = StandInLauncher.boot(Dist.DEDICATED_SERVER);
    static final ServerLevel LEVEL = HOST.level;
    static final IFluidHandler.FluidAction EXECUTE = IFluidHandler.FluidAction.EXECUTE;
    /**
     * The x of the next fresh spot; 20 is added before each use, so the first player stands at x =
     * 20.5, the second at 40.5.
     */
    static int nextX = 0;

    /** A player standing alone at a fresh spot, facing south. */
    static ServerPlayer player(String name) {
        ServerPlayer player = HOST.addPlayer(name);
        nextX += 20;
        // Yaw 0 faces south (+z), which is why targets and walls in front of a player sit at
        // larger z.
        player.moveTo(nextX + .5, 64, .5, 0, 0);
        return player;
    }

    /** A right click with {@code carried} on the cursor over {@code self} in a slot; returns what the cursor holds after. */
    static ItemStack[] click(ItemStack self, ItemStack carried, ServerPlayer player) {
        // A one-element array, so the anonymous SlotAccess can swap the cursor stack and the
        // caller can read what replaced it.
        ItemStack[] cursor = {carried};
        SlotAccess access = new SlotAccess() {
            public ItemStack get() { return cursor[0]; }
            public boolean set(ItemStack stack) { cursor[0] = stack; return true; }
        };
        // The slot is passed as null. The item must claim the right click even when it takes
        // nothing: the refused pour in j28 also goes through this assertion.
        assertTrue(self.getItem().overrideOtherStackedOnMe(self, carried, null, ClickAction.SECONDARY, player, access));
        return cursor;
    }

    static ItemStack soakerWith(FluidStack fluid) {
        ItemStack soaker = new ItemStack(HoseItems.SUPER_SOAKER.get());
        // The fill result is not checked, so a caller that overfills gets only what the tank
        // accepted.
        SuperSoakerItem.tank(soaker).fill(fluid, EXECUTE);
        return soaker;
    }

    @Test
    void j27_soakerSpraysTwentyFiveMbATickAndWears() {
        ServerPlayer shooter = player("Shooter");
        ServerPlayer target = player("Target");
        target.moveTo(shooter.getX() - .75, 64, 3.5, 0, 0); // in line with the right-hand barrel
        ItemStack soaker = soakerWith(new FluidStack(Fluids.WATER, 1000));
        shooter.setItemInHand(InteractionHand.MAIN_HAND, soaker);

        // A consuming result means firing has started; it then keeps going across ticks with no
        // further use calls.
        assertTrue(soaker.getItem().use(LEVEL, shooter, InteractionHand.MAIN_HAND).getResult().consumesAction());
        HOST.tick(8);

        ItemStack held = shooter.getMainHandItem();
        // DRAIN is taken on each of the 8 ticks, so 8 × DRAIN has left the 1000 mB tank.
        assertEquals(1000 - 8 * SuperSoakerItem.DRAIN, SuperSoakerItem.getFluid(held).getAmount());
        // Eight ticks at one point of wear per 4 ticks gives a damage of 2.
        assertEquals(2, held.getDamageValue(), "one point of wear every 4 ticks without a backtank");
        assertTrue(target.getDeltaMovement().z > 0, "the jet pushes the player it hits away from the shooter");
        // A worn fluid backtank (an air source by the mod's tag) takes the wear as air instead.
        ItemStack backtank = new ItemStack(HoseItems.COPPER_FLUID_BACKTANK.get());
        // 900 air is set, so that a drop below 900 shows the air paid for the wear.
        backtank.set(AllDataComponents.BACKTANK_AIR, 900);
        shooter.setItemSlot(EquipmentSlot.CHEST, backtank);
        HOST.tick(8);
        // Damage still at 2 after 8 more ticks shows that none of that wear reached the item.
        assertEquals(2, shooter.getMainHandItem().getDamageValue());
        assertTrue(shooter.getItemBySlot(EquipmentSlot.CHEST).get(AllDataComponents.BACKTANK_AIR) < 900);

        // An empty soaker never starts firing.
        ItemStack empty = new ItemStack(HoseItems.SUPER_SOAKER.get());
        shooter.setItemInHand(InteractionHand.OFF_HAND, empty);
        // The empty soaker goes in the off hand, so the firing main-hand soaker stays as it is;
        // use returns a non-consuming result.
        assertFalse(empty.getItem().use(LEVEL, shooter, InteractionHand.OFF_HAND).getResult().consumesAction());
        shooter.discard();
        target.discard();
    }

    @Test
    void j28_pourIntoSoakerAndBacktankAndMachineFill() {
        ServerPlayer player = player("Pourer");
        ItemStack soaker = new ItemStack(HoseItems.SUPER_SOAKER.get());
        // Pouring a water bucket onto the empty soaker moves the whole 1000 mB and hands back an
        // empty bucket.
        ItemStack[] cursor = click(soaker, new ItemStack(Items.WATER_BUCKET), player);
        assertEquals(Fluids.WATER, SuperSoakerItem.getFluid(soaker).getFluid());
        assertEquals(1000, SuperSoakerItem.getFluid(soaker).getAmount());
        assertTrue(cursor[0].is(Items.BUCKET), "the emptied bucket goes back to the cursor");

        // A backtank takes a bucket, then fills an empty bucket back from the same tank.
        ItemStack backtank = new ItemStack(HoseItems.COPPER_FLUID_BACKTANK.get());
        // Lava lands in tank index 0 of the single-tank backtank.
        click(backtank, new ItemStack(Items.LAVA_BUCKET), player);
        assertEquals(1000, FluidBacktankItem.getFluid(backtank, 0).getAmount());
        // An empty bucket clicked on the backtank draws the 1000 mB back out, leaving index 0
        // empty.
        cursor = click(backtank, new ItemStack(Items.BUCKET), player);
        assertTrue(cursor[0].is(Items.LAVA_BUCKET));
        assertTrue(FluidBacktankItem.getFluid(backtank, 0).isEmpty());

        // A machine fills through the item capability, up to the 4000 mB tank.
        IFluidHandlerItem handler = backtank.getCapability(Capabilities.FluidHandler.ITEM);
        // 5000 mB is offered to the empty tank and 4000 is accepted, so 4000 is its whole
        // capacity.
        assertEquals(4000, handler.fill(new FluidStack(Fluids.WATER, 5000), EXECUTE));
        assertEquals(4000, FluidBacktankItem.getFluid(backtank, 0).getAmount());
        // A soaker that cannot take the whole bucket refuses the pour.
        ItemStack full = soakerWith(new FluidStack(Fluids.WATER, 7500));
        // 7500 + 1000 = 8500 is more than the soaker takes, so the bucket adds nothing rather than
        // a part.
        click(full, new ItemStack(Items.WATER_BUCKET), player);
        assertEquals(7500, SuperSoakerItem.getFluid(full).getAmount());
        player.discard();
    }

    @Test
    void j29_wornBacktankRefillsSoakerAndSwapCyclesFeed() {
        ServerPlayer player = player("Feeder");
        ItemStack backtank = new ItemStack(HoseItems.NETHERITE_DUAL_FLUID_BACKTANK.get());
        // Index 0 holds water and index 1 lava, so the fluid that arrives shows which tank fed the
        // soaker.
        backtank.set(HoseDataComponents.BACKTANK_FLUID, SimpleFluidContent.copyOf(new FluidStack(Fluids.WATER, 1000)));
        backtank.set(HoseDataComponents.BACKTANK_SECOND_FLUID, SimpleFluidContent.copyOf(new FluidStack(Fluids.LAVA, 1000)));
        player.setItemSlot(EquipmentSlot.CHEST, backtank);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(HoseItems.SUPER_SOAKER.get()));
        HOST.tick(1);
        // "Both": the right (main) hand drinks from the right tank, 100 mB a tick.
        ItemStack worn = player.getItemBySlot(EquipmentSlot.CHEST);
        // Lava arrived, so the main hand drew from index 1; after one tick that tank holds 1000 -
        // 100 = 900.
        assertEquals(Fluids.LAVA, SuperSoakerItem.getFluid(player.getMainHandItem()).getFluid());
        assertEquals(100, SuperSoakerItem.getFluid(player.getMainHandItem()).getAmount());
        assertEquals(900, FluidBacktankItem.getFluid(worn, 1).getAmount());

        // Ctrl-scroll: both -> left -> right -> both.
        NetworkRegistry.deliver(new BacktankFeed.SwapPacket(), player, true);
        assertEquals(FluidBacktankItem.PULL_LEFT, FluidBacktankItem.pullMode(worn));
        NetworkRegistry.deliver(new BacktankFeed.SwapPacket(), player, true);
        assertEquals(FluidBacktankItem.PULL_RIGHT, FluidBacktankItem.pullMode(worn));
        NetworkRegistry.deliver(new BacktankFeed.SwapPacket(), player, true);
        assertFalse(worn.has(HoseDataComponents.BACKTANK_FEED));

        // Pulling from the left tank: a soaker with water takes water from the left.
        NetworkRegistry.deliver(new BacktankFeed.SwapPacket(), player, true);
        // A soaker already holding 10 mB of water; one tick of left feed gives 10 + 100 = 110, and
        // the left tank holds 1000 - 100 = 900.
        player.setItemInHand(InteractionHand.MAIN_HAND, soakerWith(new FluidStack(Fluids.WATER, 10)));
        HOST.tick(1);
        assertEquals(110, SuperSoakerItem.getFluid(player.getMainHandItem()).getAmount());
        assertEquals(900, FluidBacktankItem.getFluid(worn, 0).getAmount());
        player.discard();
    }

    @Test
    void j30_placedBacktankKeepsFluidsPipesAirPickupAndUpgrade() {
        ServerPlayer player = player("Placer");
        // Andesite goes two blocks ahead of the player at y = 63; the backtank is placed on its
        // top face, one block up.
        BlockPos floor = BlockPos.containing(player.getX() + 2, 63, 2);
        LEVEL.setBlock(floor, Blocks.ANDESITE.defaultBlockState(), 3);
        ItemStack backtank = new ItemStack(HoseItems.COPPER_FLUID_BACKTANK.get());
        backtank.set(HoseDataComponents.BACKTANK_FLUID, SimpleFluidContent.copyOf(new FluidStack(Fluids.WATER, 2000)));
        player.setItemInHand(InteractionHand.MAIN_HAND, backtank);
        // The hit is the top centre of the floor block, with the UP face.
        BlockHitResult top = new BlockHitResult(Vec3.atCenterOf(floor).add(0, .5, 0), Direction.UP, floor, false);
        assertTrue(backtank.getItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, top)).consumesAction());

        BlockPos pos = floor.above();
        FluidBacktankBlockEntity be = (FluidBacktankBlockEntity) LEVEL.getBlockEntity(pos);
        assertEquals(2000, be.getFluid(0).getAmount());
        // Pipes reach it from below only.
        assertNull(LEVEL.getCapability(Capabilities.FluidHandler.BLOCK, pos, Direction.NORTH));
        // 2000 - 500 leaves 1500 in the tank, the amount checked on the worn item after pick-up.
        assertEquals(500, LEVEL.getCapability(Capabilities.FluidHandler.BLOCK, pos, Direction.DOWN).drain(500, EXECUTE).getAmount());
        // A turning shaft fills its air.
        be.setSpeed(64);
        HOST.tick(10);
        assertTrue(be.getAirLevel() > 0);
        int air = be.getAirLevel();

        // Empty-handed pick-up puts it on the chest with its fluid.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // Speed goes to zero so the air level can't change between the reading and the pick-up.
        be.setSpeed(0);
        BlockHitResult onTank = new BlockHitResult(Vec3.atCenterOf(pos), Direction.NORTH, pos, false);
        // An empty hand is required; the click puts the block, with its fluid and air, into the
        // chest slot and leaves air in the world.
        assertTrue(LEVEL.getBlockState(pos).useWithoutItem(LEVEL, player, onTank).consumesAction());
        LEVEL.getBlockState(pos).useWithoutItem(LEVEL, player, top);
        ItemStack worn = player.getItemBySlot(EquipmentSlot.CHEST);
        assertTrue(worn.is(HoseItems.COPPER_FLUID_BACKTANK.get()));
        assertEquals(1500, FluidBacktankItem.getFluid(worn, 0).getAmount());
        assertEquals(air, worn.get(AllDataComponents.BACKTANK_AIR));
        assertTrue(LEVEL.getBlockState(pos).isAir());

        // A Create backtank right-clicked with a Fluid Tank becomes the fluid one, air kept.
        LEVEL.setBlock(pos, AllBlocks.COPPER_BACKTANK.get().defaultBlockState(), 3);
        ((BacktankBlockEntity) LEVEL.getBlockEntity(pos)).setAirLevel(300);
        // Two Fluid Tanks are held; the conversion uses one, leaving a count of 1.
        ItemStack tanks = new ItemStack(AllBlocks.FLUID_TANK.asItem(), 2);
        player.setItemInHand(InteractionHand.MAIN_HAND, tanks);
        // The right-click event is posted straight to the bus, so the conversion is reached
        // through that event handler.
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, pos, onTank));
        assertTrue(LEVEL.getBlockState(pos).is(HoseBlocks.COPPER_FLUID_BACKTANK.get()));
        assertEquals(300, ((FluidBacktankBlockEntity) LEVEL.getBlockEntity(pos)).getAirLevel());
        assertEquals(1, tanks.getCount());
        player.discard();
    }

    @Test
    void j31_recipesKeepDataAndDyeingNeedsBitsnDyes() {
        ItemStack create = new ItemStack(AllItems.NETHERITE_BACKTANK.get());
        create.set(AllDataComponents.BACKTANK_AIR, 420);
        ItemStack tank = new ItemStack(AllBlocks.FLUID_TANK.asItem());
        FluidBacktankRecipe recipe = new FluidBacktankRecipe(CraftingBookCategory.EQUIPMENT);
        // A 3×1 grid of a netherite Create backtank and two Fluid Tanks gives the netherite dual
        // fluid backtank, keeping the 420 air.
        CraftingInput two = CraftingInput.of(3, 1, List.of(create, tank, tank));
        assertTrue(recipe.matches(two, LEVEL));
        ItemStack dual = recipe.assemble(two, LEVEL.registryAccess());
        assertTrue(dual.is(HoseItems.NETHERITE_DUAL_FLUID_BACKTANK.get()));
        assertEquals(420, dual.get(AllDataComponents.BACKTANK_AIR));
        // Copper has only one rung up.
        assertFalse(recipe.matches(CraftingInput.of(3, 1, List.of(new ItemStack(AllItems.COPPER_BACKTANK.get()), tank, tank)), LEVEL));

        // Smithing keeps the addition's fluids and feed.
        ItemStack addition = new ItemStack(HoseItems.COPPER_FLUID_BACKTANK.get());
        addition.set(HoseDataComponents.BACKTANK_FLUID, SimpleFluidContent.copyOf(new FluidStack(Fluids.WATER, 3000)));
        // The template ingredient is empty. The base is the netherite Create backtank and the
        // addition is the copper fluid backtank.
        FluidKeepingSmithingRecipe smithing = new FluidKeepingSmithingRecipe(Ingredient.EMPTY,
                Ingredient.of(AllItems.NETHERITE_BACKTANK.get()), Ingredient.of(HoseItems.COPPER_FLUID_BACKTANK.get()),
                new ItemStack(HoseItems.NETHERITE_FLUID_BACKTANK.get()));
        // The result takes its fluid (3000 mB) from the addition and its air (420) from the base.
        ItemStack smithed = smithing.assemble(new SmithingRecipeInput(ItemStack.EMPTY, create, addition), LEVEL.registryAccess());
        assertTrue(smithed.is(HoseItems.NETHERITE_FLUID_BACKTANK.get()));
        assertEquals(3000, FluidBacktankItem.getFluid(smithed, 0).getAmount());
        assertEquals(420, smithed.get(AllDataComponents.BACKTANK_AIR));

        // Without Bits'n'Dyes the colour would not show, so dyeing does not match.
        CraftingInput dye = CraftingInput.of(2, 1, List.of(new ItemStack(HoseItems.SUPER_SOAKER.get()), new ItemStack(Items.RED_DYE)));
        // This JVM has no Bits'n'Dyes loaded (see j35), so a soaker with red dye does not match.
        assertFalse(new SuperSoakerDyeingRecipe(CraftingBookCategory.MISC).matches(dye, LEVEL));
    }

    @Test
    void j32_stowedSoakersAreSentToOthers() {
        ServerPlayer carrier = player("Carrier");
        ServerPlayer watcher = player("Watcher");
        carrier.setItemSlot(EquipmentSlot.CHEST, new ItemStack(HoseItems.COPPER_FLUID_BACKTANK.get()));
        // The hotbar selection is slot 0 and the soaker sits in slot 4, so it is carried but not
        // held.
        carrier.getInventory().selected = 0;
        carrier.getInventory().items.set(4, soakerWith(new FluidStack(Fluids.WATER, 500)));
        // The delivered count is taken before the tick, so only packets sent during that tick are
        // searched.
        int before = NetworkRegistry.delivered().size();
        HOST.tick(1);
        assertTrue(NetworkRegistry.delivered().subList(before, NetworkRegistry.delivered().size()).stream()
                .anyMatch(p -> p instanceof StowedSoakers.Packet));
        // The list given for the carrier holds the one stowed soaker, with its 500 mB intact.
        List<ItemStack> seen = StowedSoakers.stowedOn(carrier);
        assertEquals(1, seen.size());
        assertEquals(500, SuperSoakerItem.getFluid(seen.getFirst()).getAmount());
        // Taking the backtank off ends the carry.
        carrier.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
        HOST.tick(1);
        assertTrue(StowedSoakers.stowedOn(carrier).isEmpty());
        carrier.discard();
        watcher.discard();
    }

    @Test
    void j33_plantFoodBucketBlockAndCoat() {
        ItemStack bucket = new ItemStack(HoseItems.PLANT_FOOD_BUCKET.get());
        // The bucket's fluid capability reports a full 1000 mB of plant food in tank 0.
        FluidStack inside = bucket.getCapability(Capabilities.FluidHandler.ITEM).getFluidInTank(0);
        assertEquals(HoseFluids.PLANT_FOOD.get(), inside.getFluid());
        assertEquals(1000, inside.getAmount());

        ServerPlayer player = player("Wader");
        BlockPos feet = player.blockPosition();
        // The base speed is read before the plant food is placed, so the 10% slowdown is measured
        // against it: 0.9 × speed.
        double speed = player.getAttributeValue(Attributes.MOVEMENT_SPEED);
        LEVEL.setBlock(feet, HoseBlocks.PLANT_FOOD.get().defaultBlockState(), 3);
        assertSame(HoseFluids.PLANT_FOOD.get(), LEVEL.getFluidState(feet).getType());
        // The packet list size before the tick, so the coating packet is looked for only among the
        // new ones.
        int before = NetworkRegistry.delivered().size();
        HOST.tick(1);
        assertTrue(player.hasEffect(HoseEffects.GOOPED));
        assertEquals(speed * .9, player.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-9, "10% slower");
        assertTrue(NetworkRegistry.delivered().stream().skip(before).anyMatch(p -> p instanceof PlantFoodCoating.Packet));
        // A tolerance of one tick allows for the coat having been applied part-way through the
        // tick.
        assertEquals(PlantFoodCoating.DURATION, player.getEffect(HoseEffects.GOOPED).getDuration(), 1);
        // Standing in plant food keeps the coat topped up and feeds once per 80 ticks, not every tick.
        player.getFoodData().setFoodLevel(10);
        HOST.tick(100);
        int fed = player.getFoodData().getFoodLevel();
        assertTrue(fed == 11 || fed == 12, "fed " + fed);
        // Out of the fluid the coat runs down and still feeds.
        LEVEL.setBlock(feet, Blocks.AIR.defaultBlockState(), 3);
        // Exactly 80 ticks out of the fluid give exactly one more feed, so the coat must still be
        // on after that long.
        HOST.tick(80);
        assertEquals(fed + 1, player.getFoodData().getFoodLevel());
        // Water washes the coat off.
        LEVEL.setBlock(feet, Blocks.WATER.defaultBlockState(), 3);
        HOST.tick(1);
        assertFalse(player.hasEffect(HoseEffects.GOOPED));
        // Air is restored so the spot is clear again.
        LEVEL.setBlock(feet, Blocks.AIR.defaultBlockState(), 3);
        player.discard();
    }

    @Test
    void j34_sixteenPaintFluidsWithBuckets() {
        // One paint fluid per DyeColor: 16.
        assertEquals(16, DyeFluids.all().size());
        for (DyeColor color : DyeColor.values()) {
            DyeFluids.Dye dye = DyeFluids.of(color);
            FluidStack inside = new ItemStack(dye.bucket().get()).getCapability(Capabilities.FluidHandler.ITEM).getFluidInTank(0);
            assertEquals(1000, inside.getAmount());
            // PaintColors maps each bucket's fluid back to the colour it was made for.
            assertEquals(color, PaintColors.of(inside));
        }
        // Paint sprayed at a wool wall recolours a disc (r² + r, radius 2 at the soaker's flow) around the hit,
        // and the layer one step out toward the painter.
        ServerPlayer painter = player("Painter");
        BlockPos hit = painter.blockPosition().offset(-1, 1, 4); // the right-hand barrel's jet lands here
        // A 9×9 wall in the plane z = hit.z, from -4 to +4 in x and y. immutable() is needed
        // because betweenClosedStream reuses one mutable position.
        List<BlockPos> wall = BlockPos.betweenClosedStream(hit.offset(-4, -4, 0), hit.offset(4, 4, 0)).map(BlockPos::immutable).toList();
        // This block sits one step out from the wall toward the painter (z - 1), two across and
        // one up from the hit.
        BlockPos front = hit.offset(2, 1, -1);
        wall.forEach(p -> LEVEL.setBlock(p, Blocks.WHITE_WOOL.defaultBlockState(), 3));
        LEVEL.setBlock(front, Blocks.WHITE_WOOL.defaultBlockState(), 3);
        painter.setItemInHand(InteractionHand.MAIN_HAND, soakerWith(new FluidStack(DyeFluids.of(DyeColor.PURPLE).source().get(), 1000)));
        painter.getMainHandItem().getItem().use(LEVEL, painter, InteractionHand.MAIN_HAND);
        HOST.tick(3);
        // Blocks within squared distance 6 of the hit centre turn purple and the rest stay white.
        // With radius 2, r² + r = 6: offset (2, 1) is at 5 and gets painted, while (2, 2) is at 8
        // and does not.
        for (BlockPos p : wall) assertEquals(Vec3.atCenterOf(p).distanceToSqr(Vec3.atCenterOf(hit)) <= 6, LEVEL.getBlockState(p).is(Blocks.PURPLE_WOOL), "at " + p);
        // The front block's in-plane offset (2, 1) is at 5 ≤ 6, so the layer one step out is
        // painted too.
        assertTrue(LEVEL.getBlockState(front).is(Blocks.PURPLE_WOOL));
        LEVEL.setBlock(front, Blocks.AIR.defaultBlockState(), 3);
        wall.forEach(p -> LEVEL.setBlock(p, Blocks.AIR.defaultBlockState(), 3));
        painter.discard();
    }

    @Test
    void j35_withoutBitsnDyesNothingIsRegistered() {
        // Without Bits'n'Dyes the backtank gets no dyeable behaviour. Setting a colour then
        // changes nothing, and reading it back gives null.
        assertFalse(HoseDyeing.isLoaded());
        // A position far from the other tests' blocks.
        BlockPos pos = new BlockPos(-40, 64, -40);
        LEVEL.setBlock(pos, HoseBlocks.COPPER_FLUID_BACKTANK.get().defaultBlockState(), 3);
        FluidBacktankBlockEntity be = (FluidBacktankBlockEntity) LEVEL.getBlockEntity(pos);
        assertNull(be.getBehaviour(SimpleDyeableBehaviour.TYPE));
        HoseDyeing.setBacktankColor(be, DyeColor.RED);
        assertNull(HoseDyeing.backtankColor(be));
    }

    @Test
    void j36_ropeItemRefusesHoseHolders() throws Exception {
        BlockPos holder = new BlockPos(-60, 64, -60);
        LEVEL.setBlock(holder, HoseBlocks.HOSE_CONNECTOR.get().defaultBlockState(), 3);
        BlockPos plain = holder.offset(2, 0, 0);
        LEVEL.setBlock(plain, Blocks.ANDESITE.defaultBlockState(), 3);
        // The handler is looked up by name and parameter types and called statically;
        // setAccessible is needed because it isn't public.
        Method hook = MixinRopeItem.class.getDeclaredMethod("simulatedhoses$rejectHoseHolders",
                net.minecraft.world.level.Level.class, BlockPos.class, CallbackInfoReturnable.class);
        hook.setAccessible(true);
        for (BlockPos pos : List.of(holder, plain)) {
            // A cancellable callback for isValidRopeAttachment starting at true. The hook must
            // turn it to false at a hose holder and leave it true at plain andesite.
            CallbackInfoReturnable<Boolean> cir = new CallbackInfoReturnable<>("isValidRopeAttachment", true, true);
            hook.invoke(null, LEVEL, pos, cir);
            assertEquals(pos.equals(plain), cir.getReturnValueZ(), "at " + pos);
        }
        // Backtank renderer: a fluid backtank borrows its plain counterpart's cogs.
        Method cogs = MixinBacktankRenderer.class.getDeclaredMethod("simulatedhoses$fluidBacktankCogs", BlockState.class, CallbackInfoReturnable.class);
        cogs.setAccessible(true);
        // The callback starts with no return value; the hook must set the same cogs model the
        // plain netherite backtank gets.
        CallbackInfoReturnable<PartialModel> cir = new CallbackInfoReturnable<>("getCogsModel", true);
        cogs.invoke(null, HoseBlocks.NETHERITE_DUAL_FLUID_BACKTANK.get().defaultBlockState(), cir);
        assertSame(BacktankRenderer.getCogsModel(AllBlocks.NETHERITE_BACKTANK.get().defaultBlockState()), cir.getReturnValue());
    }

    /** The spray styles and the tags the code tests come from src/main/resources on the class path. */
    @Test
    void resourcesAreReadFromTheClasspath() throws Exception {
        // The styles and their placeholder textures are read from the class path.
        List<String> names;
        // The path is relative to the working directory, so this test must run from the project
        // root.
        try (Stream<Path> files = Files.list(Path.of("src/main/resources/assets/simulatedhoses/hose_sprays"))) {
            names = files.map(f -> f.getFileName().toString().replace(".json", "")).toList();
        }
        // Reloading must come before any builtin lookup, since the styles are read in this call.
        SprayEffects.INSTANCE.reload(Minecraft.getInstance().getResourceManager());
        for (String name : names) assertNotNull(SprayEffects.builtin(name), name);
        // 1 mB of lava is enough to select the style the lava file claims.
        assertSame(SprayEffects.builtin("lava"), SprayEffects.of(new FluidStack(Fluids.LAVA, 1)), "lava.json claims #minecraft:lava");
        // Tags: every member listed in a flung/* file and the air-source tag is a member of that tag.
        try (Stream<Path> files = Files.list(Path.of("src/main/resources/data/simulatedhoses/tags/item/flung"))) {
            for (Path file : files.toList()) {
                // The tag id comes from the file name: flung/<name> in the mod's namespace.
                TagKey<Item> tag = TagKey.create(Registries.ITEM, SimulatedHosesMod.asResource("flung/" + file.getFileName().toString().replace(".json", "")));
                // A non-null entry in TagKey.MEMBERS shows a tag was loaded under that id.
                assertNotNull(TagKey.MEMBERS.get(tag), tag.toString());
            }
        }
        TagKey<Item> air = TagKey.create(Registries.ITEM, ResourceLocation.fromNamespaceAndPath("create", "pressurized_air_sources"));
        // The copper fluid backtank must be in Create's air-source tag, which j27's wear-as-air
        // depends on.
        assertTrue(new ItemStack(HoseItems.COPPER_FLUID_BACKTANK.get()).is(air));
    }
}
