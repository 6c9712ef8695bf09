package edn.lakeopossmc.simulatedhoses.blocks;

import com.simibubi.create.content.kinetics.base.IRotate;
import com.simibubi.create.content.kinetics.base.KineticBlock;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.kinetics.base.KineticEffectHandler;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import dev.ryanhcode.sable.util.LevelAccelerator;
import dev.simulated_team.simulated.content.blocks.auger_shaft.AugerInventory;
import dev.simulated_team.simulated.content.blocks.auger_shaft.AugerShaftBlock;
import dev.simulated_team.simulated.content.blocks.auger_shaft.AugerShaftBlockEntity;
import dev.simulated_team.simulated.content.blocks.auger_shaft.BlockHarvester;
import dev.simulated_team.simulated.content.blocks.auger_shaft.ItemReciever;
import dev.simulated_team.simulated.content.blocks.auger_shaft.auger_groups.AugerDistributor;
import dev.simulated_team.simulated.content.particle.AugerIndicatorParticleData;
import dev.simulated_team.simulated.util.SimDirectionUtil;

import edn.lakeopossmc.simulatedhoses.auger.AugerSlot;
import edn.lakeopossmc.simulatedhoses.auger.FlexibleAuger;
import edn.lakeopossmc.simulatedhoses.auger.FlexibleAugers;
import edn.lakeopossmc.simulatedhoses.client.KineticHum;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Clearable;
import net.minecraft.world.Containers;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemHandlerHelper;
import net.neoforged.neoforge.items.ItemStackHandler;

import org.jetbrains.annotations.Nullable;

/**
 * Port at either end of a flexible auger line.
 *
 * <p>A port docks a {@link FlexibleAugerConnectorBlockEntity} or pairs with another port, and moves one
 * carried item at a time between the line and the inventory or auger behind it.
 *
 * <h2>Movement</h2>
 * <ul>
 *   <li>idle when not rotating; otherwise pulling or pushing, taken from the docked connector's flow
 *       or, without one, from the speed and facing
 *   <li>pulling fills the slot from harvested items, an incoming auger, or the inventory behind
 *   <li>pushing empties the slot into the rear auger or the inventory behind
 *   <li>holds one stack and exposes an {@code IItemHandler} on the sides, never on the front
 * </ul>
 *
 * <h2>NBT</h2>
 * <ol>
 *   <li>{@code docking.write(tag)}
 *   <li>{@code pairing.write(tag)}
 *   <li>'Carrying' (slot)
 *   <li>'ActorInventory' (harvested items)
 * </ol>
 */
public class FlexibleAugerPortBlockEntity extends KineticBlockEntity implements ConnectorDock, ItemReciever, PairablePort, Clearable {

	/** Docking geometry tuning. */
	private static final double PORT_SURFACE = 0.625;
	private static final float EXTENDER_RETRACT = 2.0f;
	private static final float PORT_RETRACT = 1.9f;

	/** Easing rate of the port shaft's spin factor toward its target. */
	private static final float PORT_SHAFT_EASE = 0.12f;

	/** Max items pulled from the inventory behind per extraction. */
	private static final int EXTRACT_AMOUNT = 16;

	/** Number of actor-inventory slots. */
	private static final int ACTOR_SLOTS = 8;

	private final ConnectorDocking docking;
	private final PortPairing pairing;

	/** The one item riding inside the tube. */
	private final AugerSlot slot;

	/** Items delivered by harvesters, waiting to enter the tube. */
	private final ItemStackHandler actorInventory;

	/** Distributor group this port receives harvested items from; null when none is attached. */
	@Nullable
	private AugerDistributor attachedGroup;
	/** Cached level accessor used while gathering surrounding harvesters. */
	@Nullable
	private LevelAccelerator accelerator;

	/** Spinning port-shaft angle and spin factor. */
	private float portShaftAngle;
	private float portShaftAnglePrevious;
	private float portShaftSpin;

	/** Set while viewed through goggles, so indicator particles are spawned. */
	private boolean observed;
	/** Lets the effects fire at intervals.*/
	private int particleCooldown;

	/** Particle poof rate while {@link #observed}. */
	private static final int OBSERVED_PARTICLE_INTERVAL = 100;

	private final IItemHandler sideHandler;

	public FlexibleAugerPortBlockEntity(final BlockEntityType<?> type, final BlockPos pos, final BlockState state) {
		super(type, pos, state);
		this.docking = new ConnectorDocking(this, this::getFacing, this::isRetracted, PORT_SURFACE, EXTENDER_RETRACT, PORT_RETRACT);
		this.pairing = new PortPairing(this);
		// While paired, the docking search is blocked, so a port never looks for a connector and a
		// paired port at once.
		this.docking.setSearchBlocked(() -> this.pairing.isPaired());
		this.slot = new AugerSlot();
		this.actorInventory = new ItemStackHandler(ACTOR_SLOTS) {
			@Override
			protected void onContentsChanged(final int slot) {
				FlexibleAugerPortBlockEntity.this.notifyUpdate();
			}
		};
		// The spin factor starts at full, so an extended port's shaft turns at once instead of
		// easing up from rest.
		this.portShaftSpin = 1.0f;
		// Starting at the full interval delays the first goggle particles by that many ticks after
		// load.
		this.particleCooldown = OBSERVED_PARTICLE_INTERVAL;
		this.setLazyTickRate(20);
		this.sideHandler = new IItemHandler() {
			@Override
			public int getSlots() {
				return 1;
			}

			@Override
			public ItemStack getStackInSlot(final int slot) {
				return FlexibleAugerPortBlockEntity.this.slot.getStack();
			}

			@Override
			public ItemStack insertItem(final int slot, final ItemStack stack, final boolean sim) {
				final ItemStack after = FlexibleAugerPortBlockEntity.this.slot.insert(stack, sim);
				// Notifies only on a real insert that changed the count; simulated inserts leave
				// no trace.
				if (!sim && after.getCount() != stack.getCount()) FlexibleAugerPortBlockEntity.this.notifyUpdate();
				return after;
			}

			@Override
			public ItemStack extractItem(final int slot, final int amount, final boolean sim) {
				final ItemStack carried = FlexibleAugerPortBlockEntity.this.slot.getStack();
				final int taken = Math.min(amount, carried.getCount());
				// A zero request or an empty slot returns EMPTY rather than a zero-count copy.
				if (taken <= 0) return ItemStack.EMPTY;
				final ItemStack out = carried.copyWithCount(taken);
				if (!sim) {
					// The carried stack is shrunk in place; once emptied it is swapped for EMPTY
					// so the slot reads as empty.
					carried.shrink(taken);
					if (carried.isEmpty()) FlexibleAugerPortBlockEntity.this.slot.setStack(ItemStack.EMPTY);
					FlexibleAugerPortBlockEntity.this.notifyUpdate();
				}
				return out;
			}

			@Override
			public int getSlotLimit(final int slot) {
				return 64;
			}

			@Override
			public boolean isItemValid(final int slot, final ItemStack stack) {
				return true;
			}
		};
		this.effects = new PortEffects(this);
	}

	/**
	 * Rotation indicators drawn around the port shaft in the direction items flow.
	 */
	private static final class PortEffects extends KineticEffectHandler {
		/** Offset of the port shaft from the block center along the facing. */
		private static final double PORT_SHAFT_CENTER = 0.59375;
		private static final int ARMS = 3;
		private static final int PER_ARM = 20;
		private static final int LIFESPAN = 10;

		private final FlexibleAugerPortBlockEntity port;

		private PortEffects(final FlexibleAugerPortBlockEntity port) {
			super(port);
			this.port = port;
		}

		@Override
		public void spawnRotationIndicators() {
			final Level level = this.port.level;
			final float speed = this.port.getSpeed();
			// Needs a KineticBlock for the particle radii; a stopped port or one without a level
			// spawns nothing.
			if (speed == 0 || level == null || !(this.port.getBlockState().getBlock() instanceof final KineticBlock block)) return;
			final Direction facing = this.port.getFacing();
			// Indicators follow the item flow: along the facing when pulling, against it when
			// pushing.
			final Direction flow = this.port.getMode() == Mode.PUSHING ? facing.getOpposite() : facing;
			final Vec3 at = Vec3.atCenterOf(this.port.worldPosition).add(
					facing.getStepX() * PORT_SHAFT_CENTER, facing.getStepY() * PORT_SHAFT_CENTER, facing.getStepZ() * PORT_SHAFT_CENTER);
			final IRotate.SpeedLevel speedLevel = IRotate.SpeedLevel.of(speed);
			final int particleSpeed = speedLevel.getParticleSpeed() * (int) Math.signum(speed);
			for (int arm = 0; arm < ARMS; arm++) {
				final AugerIndicatorParticleData particle = new AugerIndicatorParticleData(
						speedLevel.getColor(), particleSpeed, block.getParticleInitialRadius(), block.getParticleTargetRadius(), arm / (float) ARMS, LIFESPAN, flow);
				// The server sends PER_ARM particles per arm to clients; a client adds the same
				// count itself.
				if (level instanceof final ServerLevel serverLevel) serverLevel.sendParticles(particle, at.x, at.y, at.z, PER_ARM, 0, 0, 0, 1);
				else for (int i = 0; i < PER_ARM; i++) level.addParticle(particle, at.x, at.y, at.z, 0, 0, 0);
			}
		}
	}

	/**
	 * Emits indicator particles periodically while observed.
	 */
	private void tickObservedParticles() {
		// The cooldown runs down even while unobserved, so the first observed tick after a long
		// gap fires at once.
		if (--this.particleCooldown < 0 && this.observed) {
			this.particleCooldown = OBSERVED_PARTICLE_INTERVAL;
			this.effects.spawnRotationIndicators();
		}
		// Cleared every tick; the goggle tooltip must set it again each tick to keep particles
		// coming.
		this.observed = false;
	}

	public Direction getFacing() {
		return this.getBlockState().getValue(FlexibleAugerPortBlock.FACING);
	}

	public boolean isRetracted() {
		return FlexibleAugerPortBlock.isRetracted(this.getBlockState());
	}

	@Override
	public void tick() {
		super.tick();
		// Docking ticks on both sides; pairing and item transport run only on the server, shaft
		// animation and particles only on the client.
		this.docking.tick();
		if (this.level instanceof final ServerLevel serverLevel) {
			this.pairing.tick();
			this.moveItems(serverLevel);
		} else if (this.level != null) {
			this.tickPortShaft();
			this.tickObservedParticles();
		}
	}

	/**
	 * Eases the shaft spin toward the retract state and advances its angle, wrapping large values.
	 */
	private void tickPortShaft() {
		final float target = this.isRetracted() ? 0f : 1f;
		this.portShaftSpin += (target - this.portShaftSpin) * PORT_SHAFT_EASE;
		// Snapping within 1e-3 lets the easing settle exactly on 0 or 1 instead of approaching
		// forever.
		if (Math.abs(target - this.portShaftSpin) < 1e-3f) this.portShaftSpin = target;
		this.portShaftAnglePrevious = this.portShaftAngle;
		// A retracted port eases its spin factor to 0, so the shaft stops even while the kinetic
		// speed stays.
		this.portShaftAngle += this.flowSpeed() * 0.3f * this.portShaftSpin;
		if (Math.abs(this.portShaftAngle) > 3600) {
			// Removes whole turns from both angles so interpolation is unchanged, e.g. 3725
			// becomes 125 and -3725 becomes -125.
			final float wrap = this.portShaftAngle - (this.portShaftAngle % 360);
			this.portShaftAngle -= wrap;
			this.portShaftAnglePrevious -= wrap;
		}
	}

	private float flowSpeed() {
		final Mode mode = this.getMode();
		if (mode == Mode.IDLE) return 0;
		// Positive for pulling along a positive-facing axis; pushing flips the sign.
		final float along = Math.abs(this.getSpeed()) * this.getFacing().getAxisDirection().getStep();
		return mode == Mode.PULLING ? along : -along;
	}

	public float getPortShaftAngle(final float partialTicks) {
		// Interpolates in degrees, then converts, since the stored angles are degrees.
		return (float) Math.toRadians(this.portShaftAnglePrevious + (this.portShaftAngle - this.portShaftAnglePrevious) * partialTicks);
	}

	/** Which way items travel through this port. */
	public enum Mode { PULLING, PUSHING, IDLE }

	/** Which way this port is currently moving items. */
	public Mode getMode() {
		if (this.getSpeed() == 0) return Mode.IDLE;
		final FlexibleAugerConnectorBlockEntity connector = this.docking.getCoupledConnector();
		// A docked connector decides the direction; speed sign and facing are used only without
		// one.
		if (connector != null) return connector.flowsAway() ? Mode.PULLING : Mode.PUSHING;
		// No docked connector: pull when the speed runs along the facing's axis direction.
		return this.getSpeed() * this.getFacing().getAxisDirection().getStep() > 0 ? Mode.PULLING : Mode.PUSHING;
	}

	/**
	 * Advances the carried item; when pulling, hands it to the docked connector's auger or the paired port;
	 * when pushing, into the rear auger or the inventory behind.
	 */
	private void moveItems(final ServerLevel level) {
		final Mode mode = this.getMode();
		if (mode == Mode.IDLE) {
			// A stopped tube resets its slot.
			this.slot.reset();
			return;
		}
		// A new item is pulled only into an empty slot; the slot holds one stack at a time.
		if (mode == Mode.PULLING && this.slot.isEmpty()) this.extract(level);
		// Items are handed on only on ticks where the slot reports that its advance finished.
		if (!this.slot.advance(AugerSlot.itemSpeed(this.getSpeed()))) return;

		// Remember the count to detect whether anything moved.
		final ItemStack before = this.slot.getStack();
		// Counted before the hand-off, because setStack replaces the stack and the comparison must
		// see the old count.
		int count = before.getCount();
		if (mode == Mode.PULLING) {
			final FlexibleAugerConnectorBlockEntity connector = this.docking.getCoupledConnector();
			final FlexibleAuger auger = connector != null
					? FlexibleAugers.get(level).at(connector.getBlockPos()) : null;
			// The connector's auger takes priority; the paired port is tried only when no auger
			// sits at the connector.
			if (auger != null) this.slot.setStack(auger.receive(level, connector.getBlockPos(), before));
			else if (this.pairing.getPaired() instanceof final FlexibleAugerPortBlockEntity paired)
				this.slot.setStack(paired.acceptFromLine(before));
		} else {
			final AugerShaftBlockEntity auger = this.rearAuger(false);
			if (auger != null) this.slot.setStack(auger.getInventory().insertSlot(before, 0, false));
			else if (!this.isRearPowered()) {
				final IItemHandler inventory = this.getInventory();
				if (inventory != null) this.slot.setStack(ItemHandlerHelper.insertItem(inventory, before, false));
			}
		}
		// Notifies only when the hand-off actually moved items.
		if (this.slot.getStack().getCount() != count) this.notifyUpdate();
	}

	/**
	 * Pulls the next item.
	 *
	 * <p>In order: the fullest actor-inventory stack, an adjacent auger flowing into the port, or, unless
	 * rear-powered, up to {@link #EXTRACT_AMOUNT} items from the first non-empty slot of the inventory behind.
	 */
	private void extract(final ServerLevel level) {
		// Take the largest actor-inventory stack first.
		int largest = -1;
		for (int i = 0; i < this.actorInventory.getSlots(); i++) {
			final ItemStack stack = this.actorInventory.getStackInSlot(i);
			// Strict comparison keeps the lowest index on ties.
			if (!stack.isEmpty() && (largest < 0 || this.actorInventory.getStackInSlot(largest).getCount() < stack.getCount())) largest = i;
		}
		if (largest >= 0) {
			// The whole stack is taken; whatever the slot refuses goes back into the same slot.
			final ItemStack taken = this.actorInventory.extractItem(largest, this.actorInventory.getStackInSlot(largest).getCount(), false);
			final ItemStack left = this.slot.insert(taken);
			if (!left.isEmpty()) this.actorInventory.insertItem(largest, left, false);
		}
		// Harvested items take priority; once the slot holds anything, no other source is tried
		// this tick.
		if (!this.slot.isEmpty()) {
			this.notifyUpdate();
			return;
		}
		final AugerShaftBlockEntity auger = this.incomingAuger();
		if (auger != null) {
			final AugerInventory inventory = auger.getInventory();
			if (!inventory.isEmpty()) {
				final ItemStack taken = inventory.extractSlot(0, inventory.getItem(0).getCount(), false);
				final ItemStack left = this.slot.insert(taken);
				if (!left.isEmpty()) inventory.insertSlot(left, 0, false);
				this.notifyUpdate();
			}
			// An incoming auger blocks the inventory behind even while it is empty, so the two
			// sources never mix.
			return;
		}
		if (this.isRearPowered()) return;
		final IItemHandler inventory = this.getInventory();
		if (inventory == null) return;
		for (int i = 0; i < inventory.getSlots(); i++) {
			// Simulating first finds the first slot that yields items without disturbing the
			// others.
			if (!inventory.extractItem(i, EXTRACT_AMOUNT, true).isEmpty()) {
				this.slot.setStack(inventory.extractItem(i, EXTRACT_AMOUNT, false));
				this.notifyUpdate();
				return;
			}
		}
	}

	/**
	 * The signed flow direction an auger shaft is carrying items.
	 */
	@Nullable
	private static Direction augerFlow(final AugerShaftBlockEntity auger) {
		// Zero speed yields null, which never equals a side, so a stopped auger never counts as
		// flowing.
		if (auger.getSpeed() == 0) return null;
		final Direction.AxisDirection flowing = auger.getSpeed() > 0 ? Direction.AxisDirection.POSITIVE : Direction.AxisDirection.NEGATIVE;
		return Direction.get(flowing, auger.getBlockState().getValue(AugerShaftBlock.AXIS));
	}

	/**
	 * The auger mounted on the back end when it flows in the asked direction; null otherwise.
	 */
	@Nullable
	private AugerShaftBlockEntity rearAuger(final boolean incoming) {
		final Direction side = FlexibleAugerPortBlock.getInventorySide(this.getBlockState());
		if (!(this.level.getBlockEntity(this.worldPosition.relative(side)) instanceof final AugerShaftBlockEntity auger)) return null;
		// Incoming means flowing toward the port (opposite of the side); outgoing means flowing
		// away along it.
		return augerFlow(auger) == (incoming ? side.getOpposite() : side) ? auger : null;
	}

	/**
	 * Finds an adjacent auger, not on the front, that flows into this port.
	 */
	@Nullable
	private AugerShaftBlockEntity incomingAuger() {
		final Direction front = this.getFacing();
		for (final Direction side : Direction.values()) {
			// The front belongs to the line, so augers there are never treated as sources.
			if (side == front) continue;
			if (!(this.level.getBlockEntity(this.worldPosition.relative(side)) instanceof final AugerShaftBlockEntity auger)) continue;
			if (augerFlow(auger) == side.getOpposite()) return auger;
		}
		return null;
	}

	/**
	 * Accepts an item from the line into the tube while pushing; returns the leftover.
	 *
	 * <p>Called by the paired port.
	 */
	public ItemStack acceptFromLine(final ItemStack stack) {
		// Only a pushing port accepts from its pair; otherwise the whole stack comes back
		// unchanged.
		if (this.getMode() != Mode.PUSHING) return stack;
		final int count = stack.getCount();
		final ItemStack left = this.slot.insert(stack);
		if (left.getCount() != count) this.notifyUpdate();
		return left;
	}

	/**
	 * True for the rear-powered port variant.
	 */
	public boolean isRearPowered() {
		return this.getBlockState().getBlock() instanceof FlexibleAugerRearPortBlock;
	}

	/**
	 * The side attached {@code IItemHandler}s.
	 *
	 * <ul>
	 *   <li><b>Front:</b> {@code null}.
	 *   <li><b>Along the rotation axis</b> (the facing axis for the rear-powered variant): {@code null}.
	 *   <li><b>Other sides and no side:</b> the carried-item slot.
	 * </ul>
	 */
	@Nullable
	public IItemHandler getSideHandler(@Nullable final Direction side) {
		// A null side always gets the handler, even though the front and rotation-axis faces do
		// not.
		if (side == null) return this.sideHandler;
		final BlockState state = this.getBlockState();
		if (side == this.getFacing()) return null;
		final boolean blocked = this.isRearPowered() ? side.getAxis() == this.getFacing().getAxis()
				: state.getBlock() instanceof final IRotate rotate && side.getAxis() == rotate.getRotationAxis(state);
		return blocked ? null : this.sideHandler;
	}

	/**
	 * The item handler on the inventory side of the port; may be {@code null}.
	 */
	@Nullable
	public IItemHandler getInventory() {
		final Direction side = FlexibleAugerPortBlock.getInventorySide(this.getBlockState());
		// Queried on the neighbour's face that points back toward this port.
		return this.level.getCapability(Capabilities.ItemHandler.BLOCK, this.worldPosition.relative(side), side.getOpposite());
	}

	/**
	 * Refreshes the harvester links while pulling.
	 */
	@Override
	public void lazyTick() {
		super.lazyTick();
		if (!(this.level instanceof final ServerLevel level)) return;
		// Harvester links matter only while items are pulled into the line.
		if (this.getSpeed() == 0 || this.getMode() != Mode.PULLING) return;
		this.refreshActors(level);
	}

	/**
	 * Joins the distributor of a harvester behind the port and gathers the surrounding harvesters into it.
	 */
	private void refreshActors(final ServerLevel level) {
		// Created once and reused; its cache is cleared after each refresh.
		if (this.accelerator == null) this.accelerator = new LevelAccelerator(level);
		final Direction side = FlexibleAugerPortBlock.getInventorySide(this.getBlockState());
		final BlockPos behind = this.worldPosition.relative(side);
		// Without a block entity behind there is no harvester to join, so only the cache is reset.
		if (!this.accelerator.getBlockState(behind).hasBlockEntity()) {
			this.accelerator.clearCache();
			return;
		}
		if (level.getBlockEntity(behind) instanceof final BlockHarvester harvester) {
			// Leaves the old group before joining, so the port is not left registered in two
			// distributors.
			if (this.attachedGroup != null) this.attachedGroup.removeReceiver(this);
			final AugerDistributor distributor = harvester.simulated$getAssociatedDistributor();
			// A harvester without a distributor gets a fresh one that this port joins.
			this.attachedGroup = distributor != null ? distributor : new AugerDistributor();
			this.attachedGroup.addReceiver(this);
		}
		// Runs even if the harvester behind is gone, as long as an earlier group is still
		// attached.
		if (this.attachedGroup != null) this.attachedGroup.gatherAndAssociateHarvesters(
				SimDirectionUtil.getSurroundingDirections(side.getAxis()), behind, level, this.accelerator);
		this.accelerator.clearCache();
	}

	//--- ItemReciever ---

	@Override
	public ItemStack onRecieveItem(final ItemStack item, final BlockPos fromPos) {
		// Refuses everything while too slow or overstressed; the item is returned whole to the
		// harvester.
		if (!this.isSpeedRequirementFulfilled() || this.isOverStressed()) return item;
		// Merges into matching stacks before filling empty slots.
		return ItemHandlerHelper.insertItemStacked(this.actorInventory, item, false);
	}

	@Override
	public boolean removed() {
		return this.isRemoved();
	}

	@Override
	public boolean isActive() {
		// Mirrors the lazyTick condition for refreshing harvester links.
		return this.getSpeed() != 0 && this.getMode() == Mode.PULLING;
	}

	/**
	 * All items a mounted harvester has banked and not yet moved into the tube
	 */
	private int actorItemCount() {
		int count = 0;
		for (int i = 0; i < this.actorInventory.getSlots(); i++) count += this.actorInventory.getStackInSlot(i).getCount();
		return count;
	}

	/**
	 * Rotation also propagates to the docked connector and the paired port when they are loaded.
	 */
	@Override
	public List<BlockPos> addPropagationLocations(final IRotate block, final BlockState state, final List<BlockPos> neighbours) {
		super.addPropagationLocations(block, state, neighbours);
		final BlockPos connector = this.docking.getCoupledPos();
		// Only loaded positions are added, so propagation never reaches into unloaded chunks.
		if (connector != null && this.level.isLoaded(connector)) neighbours.add(connector);
		final BlockPos paired = this.pairing.getPairedPos();
		if (paired != null && this.level.isLoaded(paired)) neighbours.add(paired);
		return neighbours;
	}

	@Override
	public float propagateRotationTo(final KineticBlockEntity target, final BlockState stateFrom, final BlockState stateTo, final BlockPos diff, final boolean connectedViaAxes, final boolean connectedViaCogs) {
		// Links 1:1 only when both sides agree: this port's coupled connector docks back at this
		// port.
		if (target instanceof final FlexibleAugerConnectorBlockEntity connector
				&& target.getBlockPos().equals(this.docking.getCoupledPos()) && this.worldPosition.equals(connector.getDockPos())) return 1;
		if (target instanceof final FlexibleAugerPortBlockEntity paired
				&& target.getBlockPos().equals(this.pairing.getPairedPos()) && this.worldPosition.equals(paired.pairing.getPairedPos()))
			return -(this.getFacing().getAxisDirection().getStep() * paired.getFacing().getAxisDirection().getStep());
		// Any other neighbour receives no rotation from this port.
		return 0;
	}

	//--- PairablePort ---

	@Override
	public SmartBlockEntity pairingOwner() {
		return this;
	}

	@Override
	public PortPairing getPairing() {
		return this.pairing;
	}

	@Override
	public Direction getPortFacing() {
		return this.getFacing();
	}

	@Override
	public Vec3 getPairFacePosition() {
		return this.docking.getPortPosition();
	}

	@Override
	public boolean isPortRetracted() {
		return this.isRetracted();
	}

	@Override
	public boolean hasDockedConnector() {
		return this.docking.getCoupledPos() != null;
	}

	@Override
	public void beforePairChange() {
		// Links are dropped before the pair changes and rebuilt after, so the kinetic network
		// never sees a half-changed pair.
		KineticLinks.beforeUnlink(this.level, this.worldPosition);
	}

	@Override
	public void afterPairChange() {
		KineticLinks.relink(this.level, this.worldPosition);
	}

	//--- ConnectorDock ---

	public ConnectorDocking getDocking() {
		return this.docking;
	}

	@Override
	@Nullable
	public BlockPos getCoupledConnectorPos() {
		return this.docking.getCoupledPos();
	}

	@Override
	public void pop(final boolean pulled) {
		this.docking.pop(pulled);
	}

	@Override
	public void setPullStrain(final int strain, final int max) {
		this.docking.setPullStrain(strain, max);
	}

	@Override
	public boolean triggerEvent(final int id, final int param) {
		// Docking events are handled first; only unclaimed ids reach the base class.
		return this.docking.handleEvent(id, param) || super.triggerEvent(id, param);
	}

	/**
	 * Extender depth along the facing.
	 */
	public float getExtenderOffset(final float partialTicks) {
		return this.docking.getExtenderOffset(partialTicks);
	}

	/**
	 * Port depth along the facing.
	 */
	public float getPortOffset(final float partialTicks) {
		return this.docking.getPortOffset(partialTicks);
	}

	//--- Audio ---

	/**
	 * Plays the kinetic hum for this port's speed.
	 */
	@OnlyIn(Dist.CLIENT)
	public void tickAudio() {
		KineticHum.block(this.level, this.worldPosition, this.getSpeed());
	}

	//--- Goggles ---

	@Override
	public boolean addToGoggleTooltip(final List<Component> tooltip, final boolean isPlayerSneaking) {
		// Marks the port as observed for this tick's particle check.
		this.observed = true;
		boolean added = super.addToGoggleTooltip(tooltip, isPlayerSneaking);
		final int actorItems = this.actorItemCount();
		if (actorItems > 0) {
			tooltip.add(Component.literal("    ").append(Component.translatable("simulated.auger_shaft.actor_items", actorItems).withStyle(ChatFormatting.GRAY)));
			added = true;
		}
		final ItemStack carried = this.slot.getStack();
		if (!carried.isEmpty()) {
			tooltip.add(Component.literal("    ").append(Component.translatable("create.tooltip.chute.contains",
					Component.translatable(carried.getDescriptionId()).getString(), carried.getCount()).withStyle(ChatFormatting.GREEN)));
			added = true;
		}
		return added;
	}

	//--- Persistence ---

	@Override
	protected void write(final CompoundTag tag, final HolderLookup.Provider registries, final boolean clientPacket) {
		super.write(tag, registries, clientPacket);
		this.docking.write(tag);
		this.pairing.write(tag);
		// The slot is saved with the inverse of the client-packet flag, so client syncs and disk
		// saves can differ.
		tag.put("Carrying", this.slot.save(registries, !clientPacket));
		tag.put("ActorInventory", this.actorInventory.serializeNBT(registries));
	}

	@Override
	protected void read(final CompoundTag tag, final HolderLookup.Provider registries, final boolean clientPacket) {
		super.read(tag, registries, clientPacket);
		this.docking.read(tag);
		this.pairing.read(tag);
		this.slot.load(tag.getCompound("Carrying"), registries, !clientPacket);
		// Missing ActorInventory keeps the current contents rather than clearing them.
		if (tag.contains("ActorInventory")) this.actorInventory.deserializeNBT(registries, tag.getCompound("ActorInventory"));
	}

	@Override
	public void invalidate() {
		super.invalidate();
		this.docking.invalidate();
		this.pairing.invalidate();
	}

	@Override
	public void destroy() {
		this.docking.destroy();
		this.pairing.destroy();
		// Items drop only on the server; both inventories are emptied as they drop so nothing is
		// dropped twice.
		if (this.level instanceof final ServerLevel level) {
			Containers.dropItemStack(level, this.worldPosition.getX(), this.worldPosition.getY(), this.worldPosition.getZ(), this.slot.getStack());
			this.slot.setStack(ItemStack.EMPTY);
			for (int i = 0; i < this.actorInventory.getSlots(); i++)
				Containers.dropItemStack(level, this.worldPosition.getX(), this.worldPosition.getY(), this.worldPosition.getZ(), this.actorInventory.extractItem(i, Integer.MAX_VALUE, false));
		}
		// The base destroy runs last, after docking, pairing and contents are handled.
		super.destroy();
	}

	@Override
	public void clearContent() {
		this.slot.setStack(ItemStack.EMPTY);
		// Clears without dropping anything, unlike destroy.
		for (int i = 0; i < this.actorInventory.getSlots(); i++) this.actorInventory.setStackInSlot(i, ItemStack.EMPTY);
	}
}
