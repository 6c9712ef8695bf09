/*
 * Menu holding two ghost slots for a FrequencyHolder's link frequency. The server builds it from
 * the holder directly, and the client rebuilds it by reading the holder's position from the open
 * packet. createGhostInventory seeds both slots from the holder's current items, and saveData
 * writes the slots back through setFrequencies on the server only. stillValid closes the menu once
 * the player is out of reach, measured through sub-levels.
 */
package edn.lakeopossmc.simulatedhoses.blocks;

import com.simibubi.create.foundation.gui.menu.GhostItemMenu;

import dev.ryanhcode.sable.Sable;

import edn.lakeopossmc.simulatedhoses.HoseMenuTypes;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.SlotItemHandler;

/**
 * The two-item frequency panel of any FrequencyHolder. The ghost slots start with the holder's
 * frequency and are written back through setFrequencies when the menu closes on the server.
 */
public class LinkFrequencyMenu extends GhostItemMenu<FrequencyHolder> {
	/** Reach, squared, measured through sub-levels. */
	private static final double REACH_SQR = 64;

	public LinkFrequencyMenu(int id, Inventory inv, FrequencyHolder holder) {
		super(HoseMenuTypes.LINK_FREQUENCY.get(), id, inv, holder);
	}

	/**
	 * Client constructor: the buffer holds what the server wrote when it opened the menu.
	 */
	public LinkFrequencyMenu(int id, Inventory inv, RegistryFriendlyByteBuf extraData) {
		super(HoseMenuTypes.LINK_FREQUENCY.get(), id, inv, extraData);
	}

	/** The server sends the holder's position; the client finds it in its own level. */
	@Override
	@OnlyIn(Dist.CLIENT)
	protected FrequencyHolder createOnClient(RegistryFriendlyByteBuf extraData) {
		// Reads the position the block's use handler writes. Anything but a FrequencyHolder there
		// gives null.
		BlockPos pos = extraData.readBlockPos();
		return Minecraft.getInstance().level.getBlockEntity(pos) instanceof FrequencyHolder holder ? holder : null;
	}

	@Override
	protected ItemStackHandler createGhostInventory() {
		// Runs from the super constructor, after contentHolder is set but before this class's
		// fields are.
		ItemStackHandler inventory = new ItemStackHandler(2);
		// The holder is null when the client could not find it, which leaves the slots empty.
		if (contentHolder != null) {
			inventory.setStackInSlot(0, contentHolder.getLinkFrequency().getFirst());
			inventory.setStackInSlot(1, contentHolder.getLinkFrequency().getLast());
		}
		return inventory;
	}

	@Override
	protected boolean allowRepeats() {
		// The same item may key both slots.
		return true;
	}

	@Override
	protected void addSlots() {
		// Player slots first: slot ids below 36 are the player's.
		addPlayerSlots(8, 94);
		// With the 36 player slots added first, the two ghost slots are slot ids 36 and 37.
		addSlot(new SlotItemHandler(ghostInventory, 0, 72, 28));
		addSlot(new SlotItemHandler(ghostInventory, 1, 90, 28));
	}

	@Override
	protected void saveData(FrequencyHolder holder) {
		// Runs only on the server and only for a holder still in a level.
		if (holder == null || holder.isRemoved() || holder.getLevel() == null || holder.getLevel().isClientSide) return;
		holder.setFrequencies(ghostInventory.getStackInSlot(0), ghostInventory.getStackInSlot(1));
	}

	@Override
	public boolean stillValid(Player player) {
		if (contentHolder == null || contentHolder.isRemoved() || contentHolder.getLevel() != player.level()) return false;
		// A squared reach of 64 means the eye must be within 8 blocks of the holder's centre.
		return Sable.HELPER.distanceSquaredWithSubLevels(player.level(), player.getEyePosition(),
			Vec3.atCenterOf(contentHolder.getBlockPos())) <= REACH_SQR;
	}
}
