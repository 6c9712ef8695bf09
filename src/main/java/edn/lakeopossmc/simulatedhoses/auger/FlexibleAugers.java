package edn.lakeopossmc.simulatedhoses.auger;

import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import edn.lakeopossmc.simulatedhoses.HoseFeedback;
import edn.lakeopossmc.simulatedhoses.HoseItems;
import edn.lakeopossmc.simulatedhoses.blocks.KineticLinks;
import edn.lakeopossmc.simulatedhoses.hose.HoseHolderBehavior;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * The server-side registry of flexible augers, stored in a level's {@link SavedData}.
 * <p>On the physics tick every built auger is damped. Each server level tick reconciles the
 * registry with the world: it builds, reads back and tears down the auger chains as their anchors
 * load and unload, moves held items, syncs each auger to nearby clients, and removes augers whose
 * anchors are gone or whose chain has torn.</p>
 */
public final class FlexibleAugers extends SavedData {

	private static final String NAME = "simulatedhoses_flexible_augers";

	/** How far from an auger's middle a client will receive it, blocks. */
	private static final double SYNC_RANGE = 160;

	/** Ticks between full state broadcasts. */
	private static final int RESYNC_INTERVAL = 20;

	/** A pose value has to change by more than this, squared, before the new pose reaches the clients. */
	private static final double MOVED_SQUARED = 1.0e-6;

	/** How far past arm's length still counts as within reach of one of the auger's segments. */
	private static final double PICK_UP_SLACK = 1.5;

	private static final ResourceLocation WRENCH_ROTATE =
			ResourceLocation.fromNamespaceAndPath("create", "wrench_rotate");

	/**
	 * Insertion order keeps ticks, lookups and saves in the order augers were connected or loaded.
	 * Keys are auger ids.
	 */
	private final Map<UUID, FlexibleAuger> augers = new LinkedHashMap<>();
	/**
	 * Pose each auger last sent to clients. Removing an entry forces the next tick to send the
	 * pose again.
	 */
	private final Map<UUID, double[]> sentPoses = new LinkedHashMap<>();
	private final Map<UUID, List<ItemStack>> sentContents = new LinkedHashMap<>();
	/**
	 * Starts at 0, so the first tick after creation or load broadcasts full state.
	 */
	private int resyncTimer;

	public static FlexibleAugers get(ServerLevel level) {
		// Creates an empty registry when the level has none saved yet.
		return level.getDataStorage()
				.computeIfAbsent(new SavedData.Factory<>(FlexibleAugers::new, FlexibleAugers::load, null), NAME);
	}

	/** The auger that uses this block, if any. */
	@Nullable
	public FlexibleAuger at(BlockPos pos) {
		for (FlexibleAuger auger : augers.values()) {
			if (auger.uses(pos)) {
				return auger;
			}
		}
		return null;
	}

	/**
	 * Connects two auger blocks with a flexible auger.
	 *
	 * @return a failure key, or null on success
	 */
	@Nullable
	public String connect(ServerLevel level, BlockPos start, BlockPos end) {
		// Both ends on one block is refused.
		if (start.equals(end)) {
			return "invalid";
		}
		// A block serves at most one auger, so either end already in use refuses the connection.
		if (at(start) != null || at(end) != null) {
			return "occupied";
		}
		FlexibleAuger.Anchor a = FlexibleAuger.Anchor.of(level, start);
		FlexibleAuger.Anchor b = FlexibleAuger.Anchor.of(level, end);
		if (a == null || b == null) {
			return "invalid";
		}

		FlexibleAuger auger = FlexibleAuger.between(level, a, b, start, end);
		augers.put(auger.id, auger);
		auger.build(level);
		setDirty();

		KineticLinks.relink(level, start, end);
		return null;
	}

	/** Gives an auger back as an item, dropping its contents. */
	public void pickUp(ServerLevel level, UUID id, ServerPlayer player) {
		FlexibleAuger auger = augers.get(id);
		if (auger == null || !inReach(auger, player)) {
			return;
		}
		remove(level, auger, false);

		ItemStack item = new ItemStack(HoseItems.FLEXIBLE_AUGER.get());
		// A player with infinite materials who already holds one gets no duplicate. Everyone else
		// always gets the item back.
		if (!player.hasInfiniteMaterials() || !player.getInventory().contains(item)) {
			player.getInventory().placeItemBackInInventory(item);
		}
	}

	/** Lengthens or shortens an auger by one segment. */
	public void resize(ServerLevel level, UUID id, boolean longer, ServerPlayer player) {
		FlexibleAuger auger = augers.get(id);
		if (auger == null || !inReach(auger, player)) {
			return;
		}

		int segments = auger.segments + (longer ? 1 : -1);
		String refusal = longer ? "cant_lengthen" : "cant_shorten";
		// Shortening stops at one segment, and only lengthening is checked against the maximum
		// hose length. For example, shortening a 1-segment auger gives 0, which is refused.
		if (segments < 1 || longer && FlexibleAugerShape.length(segments) > HoseHolderBehavior.maxHoseLength()) {
			HoseFeedback.showInvalidOperationMessage(player, "item.simulatedhoses.flexible_auger." + refusal);
			return;
		}

		FlexibleAuger.Anchor a = FlexibleAuger.Anchor.of(level, auger.start);
		FlexibleAuger.Anchor b = FlexibleAuger.Anchor.of(level, auger.end);
		ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
		if (a == null || b == null || container == null) {
			return;
		}

		// An end carried by a body can be moved along with the resize, unless both ends share one.
		FlexibleAuger.Carried startCarried = FlexibleAuger.carried(level, auger.start, a);
		FlexibleAuger.Carried endCarried = FlexibleAuger.carried(level, auger.end, b);
		boolean shared = startCarried != null && startCarried.shares(a.body(), b.body(), endCarried)
				|| endCarried != null && endCarried.shares(b.body(), a.body(), startCarried);
		// A free end is one carried by a body that the other end does not share.
		boolean startFree = startCarried != null && !shared;
		boolean endFree = endCarried != null && !shared;

		FlexibleAugerShape.Obstruction obstruction = FlexibleAuger.obstruction(level);
		FlexibleAuger.Spring offer;
		if (startFree || endFree) {
			// The chain slides out of a free end, moving that end with it.
			offer = auger.spring(longer, startFree ? a : null, endFree ? b : null, obstruction);
		} else {
			// Both ends stay where they are: fit a chain of the new length between them.
			double[] poses = FlexibleAugerShape.fitExactly(
					a.world(), a.worldFacing(), b.world(), b.worldFacing(), segments, obstruction);
			// With both ends fixed there is no shift and no end moves.
			offer = poses == null ? null : new FlexibleAuger.Spring(poses, 0, null, null);
		}
		if (offer == null) {
			HoseFeedback.showInvalidOperationMessage(player, "item.simulatedhoses.flexible_auger." + refusal);
			return;
		}

		// The old chain is unlinked and torn down before any body moves or the resized chain is
		// built.
		KineticLinks.beforeUnlink(level, auger.start, auger.end);
		auger.unbuild();
		if (offer.startMove() != null) {
			FlexibleAuger.apply(container.physicsSystem(), offer.startMove().carrying(startCarried.partner()));
		}
		if (offer.endMove() != null) {
			FlexibleAuger.apply(container.physicsSystem(), offer.endMove().carrying(endCarried.partner()));
		}
		FlexibleAuger resized = auger.resized(level, offer.poses(), offer.shift());

		augers.put(id, resized);
		// Dropping both caches makes the next tick send the resized pose and contents whatever
		// changed.
		sentPoses.remove(id);
		sentContents.remove(id);
		resized.build(level);
		KineticLinks.relink(level, auger.start, auger.end);
		setDirty();

		Vec3 middle = resized.middle();
		level.playSound(null, middle.x, middle.y, middle.z,
				longer ? SoundEvents.CHAIN_PLACE : SoundEvents.CHAIN_HIT,
				SoundSource.BLOCKS, 0.8F, longer ? 0.9F : 1.1F);
	}

	/** Toggles the cog on one segment. */
	public void toggleCog(ServerLevel level, UUID id, int segment, ServerPlayer player) {
		FlexibleAuger auger = augers.get(id);
		// Range check comes before indexing the cog array. Requests outside 0 to segments - 1 are
		// ignored.
		if (auger == null || segment < 0 || segment >= auger.segments || !inReach(auger, player)) {
			return;
		}
		auger.cogs[segment] = !auger.cogs[segment];
		setDirty();
		// Force the contents packet through, so the cog change reaches the clients.
		sentContents.remove(auger.id);

		Vector3d at = FlexibleAugerShape.position(auger.poses, segment, new Vector3d());
		// Looked up by id, so this may be null when nothing is registered under that id. Then no
		// sound plays.
		SoundEvent sound = BuiltInRegistries.SOUND_EVENT.get(WRENCH_ROTATE);
		if (sound != null) {
			// Pitch falls between 0.5 and 1.5.
			level.playSound(null, at.x, at.y, at.z, sound, SoundSource.BLOCKS, 1, level.random.nextFloat() + 0.5F);
		}
	}

	/** Whether a segment of the auger is within the player's reach. */
	private static boolean inReach(FlexibleAuger auger, ServerPlayer player) {
		// Squared distances avoid a square root. For example, a range of 4.5 plus 1.5 slack gives
		// 6, compared against 36.
		double reach = player.blockInteractionRange() + PICK_UP_SLACK;
		Vec3 eye = player.getEyePosition();
		Vector3d p = new Vector3d();
		for (int i = 0; i < auger.segments; i++) {
			FlexibleAugerShape.position(auger.poses, i, p);
			if (p.distanceSquared(eye.x, eye.y, eye.z) <= reach * reach) {
				return true;
			}
		}
		return false;
	}

	/** Points any auger that used {@code from} at {@code to} instead. */
	public void relocate(BlockPos from, BlockPos to) {
		// Does not stop at the first match. Every auger using the old block is repointed and has
		// its pose resent.
		for (FlexibleAuger auger : augers.values()) {
			if (auger.uses(from)) {
				auger.relocate(from, to);
				sentPoses.remove(auger.id);
				setDirty();
			}
		}
	}

	/** Removes the auger using {@code pos}, dropping it as an item. */
	public void removeAt(ServerLevel level, BlockPos pos) {
		FlexibleAuger auger = at(pos);
		if (auger != null) {
			remove(level, auger, true);
		}
	}

	public void remove(ServerLevel level, FlexibleAuger auger, boolean dropItem) {
		// beforeUnlink runs while the auger is still registered and built. relink runs only after
		// it has left the map.
		KineticLinks.beforeUnlink(level, auger.start, auger.end);
		auger.unbuild();
		auger.dropContents(level);
		augers.remove(auger.id);
		KineticLinks.relink(level, auger.start, auger.end);
		sentPoses.remove(auger.id);
		sentContents.remove(auger.id);
		setDirty();

		// Particles and the drop use the stored poses, which are still readable after unbuild.
		Vec3 middle = auger.middle();
		ItemParticleOption sparks = new ItemParticleOption(ParticleTypes.ITEM,
				new ItemStack(HoseItems.FLEXIBLE_AUGER.get()));
		Vector3d p = new Vector3d();
		for (int i = 0; i < auger.segments; i++) {
			FlexibleAugerShape.position(auger.poses, i, p);
			level.sendParticles(sparks, p.x, p.y, p.z, 4, 0.15, 0.3, 0.15, 0.05);
		}
		level.playSound(null, middle.x, middle.y, middle.z,
				SoundEvents.CHAIN_BREAK, SoundSource.BLOCKS, 0.9F, 0.8F);

		if (dropItem) {
			level.addFreshEntity(new ItemEntity(level, middle.x, middle.y, middle.z,
					new ItemStack(HoseItems.FLEXIBLE_AUGER.get())));
		}

		// Sent whether or not an item dropped.
		PacketDistributor.sendToPlayersInDimension(level, FlexibleAugerPacket.removed(auger.id));
	}

	// --- The physics tick ----------------------------------------------------------------------

	/** Damps every built auger on the physics tick. */
	public static void onPhysicsTick(SubLevelPhysicsSystem system, double timeStep) {
		// Uses get rather than computeIfAbsent, so the physics tick never creates the registry.
		// Null means nothing is stored for this level.
		FlexibleAugers augers = system.getLevel().getDataStorage()
				.get(new SavedData.Factory<>(FlexibleAugers::new, FlexibleAugers::load, null), NAME);
		if (augers == null) {
			return;
		}
		PhysicsPipeline pipeline = system.getPipeline();
		for (FlexibleAuger auger : augers.augers.values()) {
			if (auger.isBuilt()) {
				auger.damp(pipeline, timeStep);
			}
		}
	}

	public static void onLevelTick(LevelTickEvent.Post event) {
		if (event.getLevel() instanceof ServerLevel level) {
			get(level).tick(level);
		}
	}

	/** Reconciles augers with the world: build, read back, tear down, carry items, sync. */
	private void tick(ServerLevel level) {
		// An empty registry also leaves the resync timer untouched.
		if (augers.isEmpty()) {
			return;
		}
		// Decrement before comparing. With an interval of 20 this fires once every 20 ticks.
		boolean resync = --resyncTimer <= 0;
		if (resync) {
			resyncTimer = RESYNC_INTERVAL;
		}

		List<FlexibleAuger> broken = new ArrayList<>();
		for (FlexibleAuger auger : augers.values()) {
			boolean startLoaded = level.isLoaded(auger.start);
			boolean endLoaded = level.isLoaded(auger.end);

			// Only a loaded end can prove its anchor is gone. An unloaded end is never treated as
			// broken.
			if (startLoaded && FlexibleAuger.Anchor.of(level, auger.start) == null
					|| endLoaded && FlexibleAuger.Anchor.of(level, auger.end) == null) {
				// A loaded anchor that is gone: the auger has been broken.
				broken.add(auger);
				continue;
			}
			if (!startLoaded || !endLoaded) {
				// An end is not loaded, so the physical chain is torn down.
				auger.unbuild();
				continue;
			}

			// A failed build is retried on the next tick.
			if (!auger.isBuilt() && !auger.build(level)) {
				continue;
			}
			if (!auger.readBack(level)) {
				auger.unbuild();
				continue;
			}
			if (auger.isTorn()) {
				broken.add(auger);
				continue;
			}

			auger.moveItems(level);
			// Marked dirty every tick, since poses and held items can change whenever the auger
			// runs.
			setDirty();
			sync(level, auger, resync);
		}
		// Removal happens after the loop, because remove() deletes from the map being iterated.
		for (FlexibleAuger auger : broken) {
			remove(level, auger, true);
		}
	}

	/** Sends an auger's pose and its contents to nearby clients when they have changed. */
	private void sync(ServerLevel level, FlexibleAuger auger, boolean resync) {
		Vec3 middle = auger.middle();

		double[] sent = sentPoses.get(auger.id);
		if (resync || sent == null || moved(sent, auger.poses)) {
			// A copy, so later changes to the live poses do not move the baseline.
			sentPoses.put(auger.id, auger.poses.clone());
			PacketDistributor.sendToPlayersNear(level, null, middle.x, middle.y, middle.z, SYNC_RANGE,
					FlexibleAugerPacket.of(auger, level.getGameTime()));
		}

		List<ItemStack> contents = auger.contents();
		List<ItemStack> sentItems = sentContents.get(auger.id);
		if (resync || sentItems == null || !ItemStack.listMatches(sentItems, contents)) {
			sentContents.put(auger.id, contents);
			PacketDistributor.sendToPlayersNear(level, null, middle.x, middle.y, middle.z, SYNC_RANGE,
					new FlexibleAugerContentsPacket(auger.id, contents, auger.cogBytes()));
		}
	}

	/** Whether any segment has moved meaningfully since the pose the clients were last given. */
	private static boolean moved(double[] before, double[] now) {
		// A length change, as after a resize, always counts as moved.
		if (before.length != now.length) {
			return true;
		}
		for (int i = 0; i < now.length; i++) {
			double d = now[i] - before[i];
			// A threshold of 1e-6 squared means one value must change by more than 0.001.
			if (d * d > MOVED_SQUARED) {
				return true;
			}
		}
		return false;
	}

	// --- Persistence ---------------------------------------------------------------------------

	private FlexibleAugers() {
	}

	private static FlexibleAugers load(CompoundTag tag, HolderLookup.Provider registries) {
		FlexibleAugers augers = new FlexibleAugers();
		// A missing "Augers" key reads as an empty list.
		ListTag list = tag.getList("Augers", Tag.TAG_COMPOUND);
		for (int i = 0; i < list.size(); i++) {
			FlexibleAuger auger = FlexibleAuger.load(list.getCompound(i), registries);
			// Entries that fail to load are skipped and vanish on the next save.
			if (auger != null) {
				augers.augers.put(auger.id, auger);
			}
		}
		return augers;
	}

	@Override
	public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
		ListTag list = new ListTag();
		for (FlexibleAuger auger : augers.values()) {
			list.add(auger.save(registries));
		}
		tag.put("Augers", list);
		return tag;
	}
}
