/*
 * Upgrades placed and crafted backtanks, swaps the creative-tab entries, and feeds worn fluid
 * backtanks into held Super Soakers. The item and block ladders map a backtank to the one a rung
 * higher, and climb() reads them. The recipe climbs the item ladder, and right-clicking a placed
 * backtank with a Fluid Tank climbs the block ladder by one rung. Each server tick, fluid moves
 * from the backtank in the chest slot to a soaker in either hand.
 */
package edn.lakeopossmc.simulatedhoses.backtank;

import com.simibubi.create.AllBlocks;
import com.simibubi.create.AllDataComponents;
import com.simibubi.create.AllItems;
import com.simibubi.create.content.equipment.armor.BacktankBlock;
import com.simibubi.create.content.equipment.armor.BacktankBlockEntity;
import com.simibubi.create.content.equipment.armor.BacktankUtil;

import edn.lakeopossmc.simulatedhoses.HoseBlocks;
import edn.lakeopossmc.simulatedhoses.HoseItems;
import edn.lakeopossmc.simulatedhoses.items.SuperSoakerItem;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.IFluidHandlerItem;

import org.jetbrains.annotations.Nullable;

/**
 * Upgrading backtanks with Fluid Tanks, filling the creative tabs, and feeding
 * a held Super Soaker from a worn fluid backtank.
 */
public final class FluidBacktanks {
	/** The most the Super Soaker draws from the backtank each tick, in mB. */
	private static final int FEED_PER_TICK = 100;

	// The BacktankBlockEntity tags carried over when a placed backtank is upgraded.
	private static final String[] KEPT_TAGS = {"Air", "Timer", "CapacityEnchantment", "CustomName", "Components", "Tank", "SecondTank", "Feed"};

	/** The rungs a backtank can stand on, fewest tanks first. */
	private static List<List<Item>> itemLadders() {
		// Each inner list is one ladder, and an entry's index is its rung: the copper ladder has
		// two rungs and the netherite one has three. The lists are rebuilt on every call.
		return List.of(
			List.of(AllItems.COPPER_BACKTANK.get(), HoseItems.COPPER_FLUID_BACKTANK.get()),
			List.of(AllItems.NETHERITE_BACKTANK.get(), HoseItems.NETHERITE_FLUID_BACKTANK.get(), HoseItems.NETHERITE_DUAL_FLUID_BACKTANK.get())
		);
	}

	private static List<List<Block>> blockLadders() {
		return List.of(
			List.of(AllBlocks.COPPER_BACKTANK.get(), HoseBlocks.COPPER_FLUID_BACKTANK.get()),
			List.of(AllBlocks.NETHERITE_BACKTANK.get(), HoseBlocks.NETHERITE_FLUID_BACKTANK.get(), HoseBlocks.NETHERITE_DUAL_FLUID_BACKTANK.get())
		);
	}

	/** @return the backtank {@code steps} rungs up, or null past the top of its ladder */
	public static @Nullable Item withMoreTanks(Item backtank, int steps) {
		return climb(itemLadders(), backtank, steps);
	}

	public static @Nullable Block withMoreTanks(Block backtank, int steps) {
		return climb(blockLadders(), backtank, steps);
	}

	/** The first ladder containing {@code from} decides. */
	@Nullable
	private static <T> T climb(List<List<T>> ladders, T from, int steps) {
		for (List<T> ladder : ladders) {
			int at = ladder.indexOf(from);
			// Example: the netherite fluid backtank sits at index 1, so one step gives index 2,
			// the dual backtank, while two steps reach index 3, which is past the end of a
			// three-entry ladder, so the result is null.
			if (at >= 0) return at + steps < ladder.size() ? ladder.get(at + steps) : null;
		}
		// Anything on no ladder cannot be upgraded.
		return null;
	}

	private FluidBacktanks() {}

	public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
		Player player = event.getEntity();
		Level level = event.getLevel();
		BlockPos pos = event.getPos();
		ItemStack held = event.getItemStack();
		BlockState state = level.getBlockState(pos);
		// The block one rung up, or null when the clicked block is no backtank or is already at
		// the top of its ladder.
		@Nullable
		Block fittedBlock = FluidBacktanks.withMoreTanks(state.getBlock(), 1);

		// Sneaking places the tank normally.
		if (player.isShiftKeyDown()) return;
		if (!held.is(AllBlocks.FLUID_TANK.asItem())) return;
		if (fittedBlock == null) return;

		// Cancelling on both sides stops the Fluid Tank from being placed as a block; only the
		// server goes on to change the world.
		event.setCanceled(true);
		event.setCancellationResult(InteractionResult.sidedSuccess(level.isClientSide));

		if (level.isClientSide) return;

		// If the block entity is of another kind, the click stays cancelled and the Fluid Tank is
		// not used up.
		if (!(level.getBlockEntity(pos) instanceof BacktankBlockEntity old)) return;

		// Keep the placed backtank's air, enchantments, name and fluid.
		CompoundTag saved = old.saveWithoutMetadata(level.registryAccess());
		CompoundTag kept = new CompoundTag();
		for (String key : KEPT_TAGS) if (saved.contains(key)) kept.put(key, saved.get(key));

		// Facing and waterlogging are copied so the upgraded block keeps its orientation and any
		// water.
		BlockState fitted = fittedBlock.defaultBlockState()
			.setValue(BacktankBlock.HORIZONTAL_FACING, state.getValue(BacktankBlock.HORIZONTAL_FACING))
			.setValue(BlockStateProperties.WATERLOGGED, state.getValue(BlockStateProperties.WATERLOGGED));
		level.setBlockAndUpdate(pos, fitted);

		// The kept tag is loaded into the new block entity, marked for saving, and its data is
		// sent out.
		if (level.getBlockEntity(pos) instanceof FluidBacktankBlockEntity be) {
			be.loadWithComponents(kept, level.registryAccess());
			be.setChanged();
			be.sendData();
		}

		level.playSound(null, pos, fitted.getSoundType(level, pos, player).getPlaceSound(), SoundSource.BLOCKS, 1f, 0.9f);

		// Players in creative mode keep their Fluid Tank.
		if (!player.getAbilities().instabuild) held.shrink(1);
	}

	/** Replaces the fluid backtanks in the creative tabs with ones full of air. */
	public static void fillCreativeBacktanks(BuildCreativeModeTabContentsEvent event) {
		fillCreative(event, HoseItems.COPPER_FLUID_BACKTANK.get());
		fillCreative(event, HoseItems.NETHERITE_FLUID_BACKTANK.get());
		fillCreative(event, HoseItems.NETHERITE_DUAL_FLUID_BACKTANK.get());
	}

	private static void fillCreative(BuildCreativeModeTabContentsEvent event, Item item) {
		ItemStack empty = new ItemStack(item);
		// The full stack is added only where the plain stack was listed, either in its tab or in
		// search.
		boolean inTab = event.getParentEntries().contains(empty);
		boolean inSearch = event.getSearchEntries().contains(empty);
		if (!inTab && !inSearch) return;

		CreativeModeTab.TabVisibility visibility = inTab && inSearch
			? CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS
			: inTab ? CreativeModeTab.TabVisibility.PARENT_TAB_ONLY : CreativeModeTab.TabVisibility.SEARCH_TAB_ONLY;
		ItemStack full = empty.copy();
		// Full of air, ready to use.
		full.set(AllDataComponents.BACKTANK_AIR, BacktankUtil.maxAirWithoutEnchants());

		// The plain stack is the anchor for insertAfter, so it is removed only after the full one
		// has been placed next to it.
		event.insertAfter(empty, full, visibility);
		event.remove(empty, visibility);
	}

	public static void onPlayerTick(PlayerTickEvent.Post event) {
		Player player = event.getEntity();
		// The fluid moves only on the server.
		if (player.level().isClientSide) return;

		ItemStack backtank = player.getItemBySlot(EquipmentSlot.CHEST);
		if (!(backtank.getItem() instanceof FluidBacktankItem)) return;

		// A soaker in either hand is fed.
		for (InteractionHand hand : InteractionHand.values()) {
			ItemStack soaker = player.getItemInHand(hand);
			if (!(soaker.getItem() instanceof SuperSoakerItem)) continue;

			IFluidHandlerItem soakerTank = SuperSoakerItem.tank(soaker);
			BacktankTanks tanks = FluidBacktankItem.tanks(backtank);

			// When pulling from both, each hand drinks from the tank on its own side.
			int[] order = FluidBacktankItem.pullMode(backtank) == FluidBacktankItem.PULL_BOTH
				? new int[] {FluidBacktankItem.tankBeside(player, hand)}
				: tanks.drainable();

			for (int tank : order) {
				FluidStack stored = tanks.getFluidInTank(tank);
				if (stored.isEmpty()) continue;

				// A simulated fill offering at most FEED_PER_TICK finds how much the soaker would
				// take. Example: with 250 mB stored and 60 mB of room left, room is 60.
				int room = soakerTank.fill(stored.copyWithAmount(Math.min(FEED_PER_TICK, stored.getAmount())), IFluidHandler.FluidAction.SIMULATE);
				// A soaker that is full, or will not take this fluid, moves on to the next tank in
				// the order.
				if (room <= 0) continue;

				soakerTank.fill(tanks.tank(tank).drain(room, IFluidHandler.FluidAction.EXECUTE), IFluidHandler.FluidAction.EXECUTE);
				// Stopping after the first tank that gave fluid caps each hand at FEED_PER_TICK
				// per tick.
				break;
			}
		}
	}
}
