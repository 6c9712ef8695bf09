/*
 * Lets a block that is not itself a redstone link listen on Create's link network. The owning
 * FrequencyHolder calls tick every server tick, which joins the network once a key is set and then
 * takes the strongest in-range transmitter as the received power. set and read re-key it, leaving
 * the network first, and leave drops it on unload. isAlive ties its membership to the holder still
 * existing.
 */
package edn.lakeopossmc.simulatedhoses.blocks;

import com.simibubi.create.Create;
import com.simibubi.create.content.redstone.link.IRedstoneLinkable;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler.Frequency;

import dev.ryanhcode.sable.Sable;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A redstone link receiver keyed by two items, held by a block that is not a link itself. It
 * joins Create's link network on its first server tick and works out its own power from the
 * transmitters of its frequency, since the network only tells listeners of later changes.
 */
public class LinkFrequency implements IRedstoneLinkable {
	/**
	 * Supplies the level, position and removal state this link uses.
	 */
	private final FrequencyHolder holder;
	private ItemStack first = ItemStack.EMPTY;
	private ItemStack last = ItemStack.EMPTY;
	/**
	 * True only while it is registered with the network handler.
	 */
	private boolean joined;
	/**
	 * Last polled strength; zero while it is not joined.
	 */
	private int received;

	public LinkFrequency(FrequencyHolder holder) {
		// The holder is not in a level yet, so nothing is joined here.
		this.holder = holder;
	}

	/** Every server tick: join once, then poll the transmitters of the frequency. */
	public void tick() {
		Level level = holder.getLevel();
		if (level == null || level.isClientSide) return;
		// Unset links would all share the empty-empty network, so they stay out of it.
		if (!joined && !(first.isEmpty() && last.isEmpty())) {
			// Set before the call, so the next tick does not add it again.
			joined = true;
			Create.REDSTONE_LINK_NETWORK_HANDLER.addToNetwork(level, this);
		}
		if (!joined) return;
		// Takes the strongest transmitter in range, excluding this one and any that report dead;
		// with none, the result is 0.
		int strength = 0;
		for (IRedstoneLinkable other : Create.REDSTONE_LINK_NETWORK_HANDLER.getNetworkOf(level, this)) {
			// Range is measured between getLocation results, so it counts world positions, not
			// sub-level ones.
			if (other != this && other.isAlive() && RedstoneLinkNetworkHandler.withinRange(this, other))
				strength = Math.max(strength, other.getTransmittedStrength());
		}
		// Replaced every tick, so a value pushed through setReceivedStrength lasts only until the
		// next poll.
		received = strength;
	}

	public boolean isPowered() {
		return received > 0;
	}

	/** Sets both items (one of each kept); true when either changed. */
	public boolean set(ItemStack first, ItemStack last) {
		// Counts are cut to one, so stacks that differ only in count are the same key.
		ItemStack newFirst = first.copyWithCount(1);
		ItemStack newLast = last.copyWithCount(1);
		// An unchanged key keeps it in the network and keeps its received power.
		if (ItemStack.isSameItemSameComponents(this.first, newFirst) && ItemStack.isSameItemSameComponents(this.last, newLast))
			return false;
		// The network finds members by their current key, so leave before re-keying.
		leave();
		// The new key is joined on the next server tick, after leave cleared joined.
		this.first = newFirst;
		this.last = newLast;
		return true;
	}

	public ItemStack getFirst() {
		return first.copy();
	}

	public ItemStack getLast() {
		return last.copy();
	}

	public void write(CompoundTag tag, HolderLookup.Provider registries) {
		tag.put("FrequencyFirst", first.saveOptional(registries));
		tag.put("FrequencyLast", last.saveOptional(registries));
	}

	/**
	 * Goes through set, so loading a different key also leaves the old network.
	 */
	public void read(CompoundTag tag, HolderLookup.Provider registries) {
		set(ItemStack.parseOptional(registries, tag.getCompound("FrequencyFirst")),
			ItemStack.parseOptional(registries, tag.getCompound("FrequencyLast")));
	}

	/** Leaves the network on unload or removal; the next tick joins again if still there. */
	public void leave() {
		Level level = holder.getLevel();
		if (joined && level != null && !level.isClientSide)
			Create.REDSTONE_LINK_NETWORK_HANDLER.removeFromNetwork(level, this);
		// Cleared even on the client or without a level, so the next server tick starts clean.
		joined = false;
		received = 0;
	}

	@Override
	public int getTransmittedStrength() {
		// Never transmits, so other members never see power from it.
		return 0;
	}

	@Override
	public void setReceivedStrength(int power) {
		received = power;
	}

	@Override
	public boolean isListening() {
		return true;
	}

	@Override
	public boolean isAlive() {
		// Goes false once the holder is removed, so other links treat it as gone.
		return joined && !holder.isRemoved();
	}

	@Override
	public Couple<Frequency> getNetworkKey() {
		// Items map straight to the key, so it must not change while joined; set leaves before
		// re-keying.
		return Couple.create(Frequency.of(first), Frequency.of(last));
	}

	/** Where the holder is in the world, out of its sub-level, so link range works on ships. */
	@Override
	public BlockPos getLocation() {
		Level level = holder.getLevel();
		Vec3 center = Vec3.atCenterOf(holder.getBlockPos());
		// Before the holder has a level, its raw block position is used.
		return level == null ? holder.getBlockPos() : BlockPos.containing(Sable.HELPER.projectOutOfSubLevel(level, center));
	}
}
