package edn.lakeopossmc.simulatedhoses.backtank;

import com.simibubi.create.AllDataComponents;
import com.simibubi.create.AllEnchantments;
import com.simibubi.create.AllItems;
import com.simibubi.create.Create;
import com.simibubi.create.content.equipment.armor.AllArmorMaterials;
import com.simibubi.create.content.equipment.armor.BacktankItem;
import com.simibubi.create.content.equipment.armor.BacktankUtil;
import com.simibubi.create.foundation.item.LayeredArmorItem;

import edn.lakeopossmc.simulatedhoses.HoseDataComponents;
import edn.lakeopossmc.simulatedhoses.HoseItems;
import edn.lakeopossmc.simulatedhoses.SimulatedHosesMod;
import edn.lakeopossmc.simulatedhoses.compat.HoseDyeing;
import edn.lakeopossmc.simulatedhoses.items.FluidDeposits;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.SlotAccess;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickAction;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.ArmorMaterials;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.ItemLike;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.SimpleFluidContent;
import net.neoforged.neoforge.fluids.capability.templates.FluidHandlerItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * A copper or netherite diving backtank that holds fluid as well as air, in
 * one or two tanks. The tank size grows with the Capacity enchantment.
 */
public class FluidBacktankItem extends BacktankItem {
	/** Tank size without the Capacity enchantment, in mB. */
	public static final int CAPACITY = 4000;

	/** What each level of Capacity adds, in mB. */
	public static final int CAPACITY_PER_LEVEL = 500;

	/** How many fluid tanks this backtank holds. */
	private final int tankCount;

	/** The item whose name this backtank takes. */
	private final Supplier<? extends ItemLike> named;

	/**
	 * Which tank the Super Soaker drinks from. Cycles left -> right -> both.
	 * Read it through {@link #pullMode}.
	 */
	public static final int PULL_LEFT = 0;

	/** The right-hand tank of a two-tank suit. A one-tank suit only ever answers {@link #PULL_LEFT}. */
	public static final int PULL_RIGHT = 1;

	/** Each hand drinks from the tank on its own side. */
	public static final int PULL_BOTH = 2;

	/** How many modes there are. */
	public static final int PULL_MODES = 3;

	/**
	 * tankCount is how many fluid tanks the suit holds; named supplies the item whose description
	 * id this one reports.
	 */
	public FluidBacktankItem(
		Holder<ArmorMaterial> material,
		Item.Properties properties,
		ResourceLocation textureLoc,
		Supplier<BacktankBlockItem> placeable,
		int tankCount,
		Supplier<? extends ItemLike> named
	) {
		super(material, properties, textureLoc, placeable);
		this.tankCount = tankCount;
		this.named = named;
	}

	/**
	 * Copper always has one tank and shares the name of Create's copper backtank.
	 */
	public static FluidBacktankItem copper(Item.Properties properties, Supplier<BacktankBlockItem> placeable) {
		return new FluidBacktankItem(AllArmorMaterials.COPPER, properties, Create.asResource("copper_diving"), placeable, 1, AllItems.COPPER_BACKTANK);
	}

	public static FluidBacktankItem netherite(Item.Properties properties, Supplier<BacktankBlockItem> placeable, int tankCount) {
		// Netherite suits are always fire resistant, whatever properties are passed in.
		return new Netherite(properties.fireResistant(), placeable, tankCount);
	}

	public int tankCount() {
		return tankCount;
	}

	/** How many tanks the stack's backtank holds, 0 if it is not a fluid backtank. */
	public static int tankCount(ItemStack stack) {
		// Any other item, including Create's plain backtanks, answers 0.
		return stack.getItem() instanceof FluidBacktankItem i ? i.tankCount : 0;
	}

	/** The data component holding the given tank's fluid. */
	public static Supplier<DataComponentType<SimpleFluidContent>> component(int tank) {
		// Every index other than 0 maps to the second component, so there are never more than two
		// distinct tanks.
		return tank == 0 ? HoseDataComponents.BACKTANK_FLUID : HoseDataComponents.BACKTANK_SECOND_FLUID;
	}

	/** The handler for one tank of {@code stack}. */
	public static FluidHandlerItemStack tank(ItemStack stack, int tank) {
		// Both tanks get the same capacity, read from the stack's enchantments on each call.
		return new FluidHandlerItemStack(component(tank), stack, capacity(stack));
	}

	/** Every tank of {@code stack}, at least one. */
	public static BacktankTanks tanks(ItemStack stack) {
		// At least one handler is built, so a stack that is not a fluid backtank still yields a
		// one-tank view on the first component.
		FluidHandlerItemStack[] tanks = new FluidHandlerItemStack[Math.max(1, tankCount(stack))];
		for (int i = 0; i < tanks.length; i++) tanks[i] = tank(stack, i);
		return new BacktankTanks(stack, pullMode(stack), tanks);
	}

	/** One colour to a mode — left, right, both. */
	private static final int[] PULL_COLORS = {0x5384C3, 0xBE5143, 0x5FA55A};

	private static final String[] PULL_NAMES = {"left", "right", "both"};

	/**
	 * {@code stack}'s pull mode. A one-tank backtank is always {@link #PULL_LEFT};
	 * otherwise the stored value, defaulting to {@link #PULL_BOTH}, wrapped into range.
	 */
	public static int pullMode(ItemStack stack) {
		// floorMod keeps a stored value in 0..2 even if it is out of range, e.g. 4 becomes 1 and
		// -1 becomes 2. The stored value is ignored on a one-tank suit.
		return tankCount(stack) > 1 ? Math.floorMod(stack.getOrDefault(HoseDataComponents.BACKTANK_FEED, PULL_BOTH), PULL_MODES) : PULL_LEFT;
	}

	/** The tank that gets filled — the left one when pulling from both. */
	public static int feedTank(ItemStack stack) {
		int mode = pullMode(stack);
		return mode == PULL_BOTH ? PULL_LEFT : mode;
	}

	/**
	 * The tooltip line naming which tank is pulled from, coloured by mode.
	 *
	 * @param mode a {@link #PULL_LEFT}, {@link #PULL_RIGHT} or {@link #PULL_BOTH}
	 */
	public static Component pullingFrom(int mode) {
		// mode indexes both arrays, so a value outside 0..2 throws.
		return Component.translatable("simulatedhoses.tank.pulling_from").withStyle(ChatFormatting.GRAY)
			.append(Component.translatable("simulatedhoses.tank.side." + PULL_NAMES[mode]).withStyle(s -> s.withColor(PULL_COLORS[mode])));
	}

	/**
	 * The wearer's tank on the side of {@code hand}, taking the player's main
	 * arm into account.
	 *
	 * @return 0 or 1
	 */
	public static int tankBeside(Player player, InteractionHand hand) {
		// For a right-handed player the main hand gives true == false, so tank 1, and the off hand
		// gives tank 0. A left-handed player gets the reverse.
		boolean leftHand = (hand == InteractionHand.MAIN_HAND) == (player.getMainArm() == HumanoidArm.LEFT);
		return leftHand ? 0 : 1;
	}

	public static int capacityFor(int capacityLevel) {
		// For example, Capacity III gives 4000 + 500 * 3 = 5500 mB.
		return CAPACITY + CAPACITY_PER_LEVEL * capacityLevel;
	}

	public static int capacity(ItemStack stack) {
		ItemEnchantments enchantments = stack.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
		for (Object2IntMap.Entry<Holder<Enchantment>> entry : enchantments.entrySet()) {
			// The first Capacity entry decides; with none the base 4000 mB applies.
			if (entry.getKey().is(AllEnchantments.CAPACITY)) return capacityFor(entry.getIntValue());
		}
		return CAPACITY;
	}

	/** A copy of the fluid in {@code stack}'s given tank. */
	public static FluidStack getFluid(ItemStack stack, int tank) {
		// A copy, so changing the result never changes the stored fluid.
		return stack.getOrDefault(component(tank), SimpleFluidContent.EMPTY).copy();
	}

	@Override
	public boolean overrideOtherStackedOnMe(ItemStack tank, ItemStack carried, Slot slot, ClickAction action, Player player, SlotAccess access) {
		// Pour the carried container into the tanks, or fill it from them.
		BacktankTanks tanks = tanks(tank);
		// Pouring is tried first. Drawing is tried only if pouring did not take the click, and
		// only from the tanks the pull mode allows.
		return FluidDeposits.pour(tank, tanks, carried, action, player, access) || FluidDeposits.draw(tank, tanks, tanks.drainable(), carried, action, player, access);
	}

	@Override
	public ItemStack getDefaultInstance() {
		ItemStack stack = super.getDefaultInstance();

		// The air lookup may fail if things are not loaded yet; hand the plain
		// stack over then.
		try {
			stack.set(AllDataComponents.BACKTANK_AIR, BacktankUtil.maxAirWithoutEnchants());
			return stack;
		} catch (RuntimeException notLoaded) {
			return stack;
		}
	}

	@Override
	@Nullable
	public ResourceLocation getArmorTexture(
		ItemStack stack,
		Entity entity,
		EquipmentSlot slot,
		ArmorMaterial.Layer layer,
		boolean innerModel
	) {
		// Dyed textures apply only to the copper fluid backtank, and only when dyeing compat is
		// loaded.
		DyeColor color = HoseDyeing.isLoaded() && stack.is(HoseItems.COPPER_FLUID_BACKTANK.get()) ? stack.get(HoseDataComponents.BACKTANK_COLOR) : null;

		if (color != null && HoseDyeing.TEXTURED_COLOURS.contains(color.getName())) {
			// The same layer-1 file is used for every slot and layer. Colours without a texture
			// fall through to the default.
			return SimulatedHosesMod.asResource("textures/models/armor/dyed/copper_diving_layer_1_" + color.getName() + ".png");
		}

		return super.getArmorTexture(stack, entity, slot, layer, innerModel);
	}

	@Override
	public String getDescriptionId() {
		// Sharing the named item's description id makes this item show that item's name.
		return named.get().asItem().getDescriptionId();
	}

	@Override
	public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
		super.appendHoverText(stack, context, tooltip, flag);

		// A single tank gets an unnamed line and no pull-mode lines, since it is always pulled
		// from the left.
		if (tankCount == 1) {
			FluidStack fluid = getFluid(stack, PULL_LEFT);
			tooltip.add(fluid.isEmpty()
				? Component.translatable("simulatedhoses.tank.empty", capacity(stack)).withStyle(ChatFormatting.GRAY)
				: Component.translatable("simulatedhoses.tank.contents", fluid.getHoverName(), fluid.getAmount(), capacity(stack)).withStyle(ChatFormatting.GRAY));
			return;
		}

		for (int tank = 0; tank < tankCount; tank++) {
			FluidStack fluid = getFluid(stack, tank);
			tooltip.add(fluid.isEmpty()
				? Component.translatable("simulatedhoses.tank.named_empty", tankName(tank), capacity(stack)).withStyle(ChatFormatting.GRAY)
				: Component.translatable("simulatedhoses.tank.named_contents", tankName(tank), fluid.getHoverName(), fluid.getAmount(), capacity(stack)).withStyle(ChatFormatting.GRAY));
		}

		tooltip.add(pullingFrom(pullMode(stack)));
		tooltip.add(Component.translatable("simulatedhoses.tank.feed_hint").withStyle(ChatFormatting.DARK_GRAY));
	}

	/** Which tank a line is for — left or right. */
	public static Component tankName(int tank) {
		return Component.translatable(tank == 0 ? "simulatedhoses.tank.left" : "simulatedhoses.tank.right");
	}

	/** The netherite backtank, rendered with layered armor textures. */
	public static class Netherite extends FluidBacktankItem
		implements LayeredArmorItem {
		private Netherite(
			Item.Properties properties,
			Supplier<BacktankBlockItem> placeable,
			int tankCount
		) {
			super(ArmorMaterials.NETHERITE, properties, Create.asResource("netherite_diving"), placeable, tankCount, AllItems.NETHERITE_BACKTANK);
		}

		@Override
		public String getArmorTextureLocation(LivingEntity entity, EquipmentSlot slot, ItemStack stack, int layer) {
			// Locale.ROOT keeps the layer number in ASCII digits, so the path is the same in every
			// locale.
			return String.format(
				Locale.ROOT,
				"%s:textures/models/armor/%s_layer_%d.png",
				textureLoc.getNamespace(),
				textureLoc.getPath(),
				layer
			);
		}
	}
}
