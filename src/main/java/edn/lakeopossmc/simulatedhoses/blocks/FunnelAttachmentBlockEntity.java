/*
 * Runs a funnel mounted in front of an auger hose connector, reading that connector each tick to
 * pick between sucking and throwing. While the connector turns and flows away, server ticks pull
 * items, packages and funnel-fired projectiles from a cone before the mouth into a one-slot
 * buffer. While it turns the other way, they throw the buffer out as tossed items, launched
 * packages or real projectiles. Stacks that do not fit stay caught in the mouth and are gulped in
 * later, or dropped once suction stops; the caught list is synced to clients, which only draw
 * particles and keep sounds going. A redstone or linked-frequency signal sets POWERED, which halts
 * the motion and locks the exposed item handler, and a brass funnel adds a capped filter that
 * decides what passes and how many go per throw.
 */
package edn.lakeopossmc.simulatedhoses.blocks;

import com.simibubi.create.AllSoundEvents;
import com.simibubi.create.content.logistics.box.PackageEntity;
import com.simibubi.create.content.logistics.box.PackageItem;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.ValueBoxTransform;
import com.simibubi.create.foundation.blockEntity.behaviour.filtering.FilteringBehaviour;
import com.simibubi.create.foundation.particle.AirParticleData;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import edn.lakeopossmc.simulatedhoses.HoseSoundEvents;
import edn.lakeopossmc.simulatedhoses.auger.FlingHits;
import edn.lakeopossmc.simulatedhoses.auger.FlungPackages;
import edn.lakeopossmc.simulatedhoses.auger.TossedItemEntity;
import edn.lakeopossmc.simulatedhoses.client.FunnelAirSound;
import edn.lakeopossmc.simulatedhoses.client.FunnelClogSound;

import java.util.ArrayList;
import java.util.List;

import net.createmod.catnip.math.VecHelper;
import net.createmod.catnip.platform.CatnipServices;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Clearable;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileItem;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * MenuProvider opens the link frequency menu, FrequencyHolder exposes the linked frequency and its
 * texture, and Clearable lets clearContent empty both the buffer and the caught stacks.
 */
public class FunnelAttachmentBlockEntity extends SmartBlockEntity implements MenuProvider, FrequencyHolder, Clearable {
    /**
     * Connector speed is divided by this to get a 0..1 fraction, and faster connectors clamp to 1;
     * for example 128 RPM gives 0.5 and 300 RPM gives 1.0.
     */
    private static final float MAX_RPM = 256.0F;

    /**
     * Launch speed in blocks per tick at fraction 1; fling scales it by the square root of the
     * fraction, so a fraction of 0.25 throws at 0.56.
     */
    private static final double MAX_FLING_SPEED = 1.12;

    /** Scale on an intercepted item's own motion while the mouth takes it over. */
    private static final double INTERCEPT_DRAG = 0.7;
    /** Persistent-data key holding the item a fired projectile was shot as. */
    private static final String FIRED_ITEM = "simulatedhoses:fired_item";
    /** Upward tilt added to a near-horizontal fling, so the item arcs. */
    private static final double FLING_LIFT = 0.36;
    /**
     * Number of fling calls skipped after each throw before the next one may happen.
     */
    private static final int FLING_COOLDOWN = 8;
    /**
     * Caps the filter count, the batch thrown with an any-amount filter, and how many items one
     * swallow takes when there is no filter.
     */
    private static final int MAX_BATCH = 16;

    /** Reach runs from {@code MIN_REACH} at standstill to {@code MAX_REACH} at full speed. */
    private static final double MIN_REACH = 1.5;
    /**
     * Reach grows linearly with the speed fraction: at 0.5 it is 1.5 + 4.5 * 0.5 = 3.75 blocks.
     */
    private static final double MAX_REACH = 6.0;
    /** Pull speed toward the mouth at full speed. */
    private static final double MAX_PULL = 0.35;
    /** Close enough to swallow. */
    private static final double SWALLOW_DISTANCE = 0.75;
    /** Radius of the suction cone at the mouth. */
    private static final double CONE_TIP_RADIUS = 0.6;
    /** Widening of the cone per block along its axis (35 degree half-angle). */
    private static final double CONE_SPREAD = Math.tan(Math.toRadians(35.0));
    /** Suction puffs per tick, from standstill to full speed. */
    private static final double MIN_PUFFS = 0.25;
    /**
     * Expected puffs per client tick are 0.25 + 1.75 * fraction, rounded at random so the
     * fractional part becomes a chance of one extra puff.
     */
    private static final double MAX_PUFFS = 2.0;
    /** Base ticks between whirl sounds. */
    private static final int WHIRL_INTERVAL = 30;
    /** Loudest volume of the air loop. */
    private static final double AIR_VOLUME = 0.12;
    /** Offset of the mouth from the block centre along the facing. */
    private static final double MOUTH_OFFSET = 0.0625;

    /**
     * Single slot that holds swallowed items until they are thrown or taken out through the
     * handler; marking the block entity changed on every change makes its contents get saved.
     */
    private final ItemStackHandler buffer = new ItemStackHandler(1) {
        @Override
        protected void onContentsChanged(int slot) {
            // Outer-class setChanged, not the handler's own, so the block entity is the one
            // flagged for saving.
            FunnelAttachmentBlockEntity.this.setChanged();
        }
    };

    /** Only present on brass funnels. */
    private @Nullable FilteringBehaviour filtering;

    /**
     * Counts down fling calls after a throw; it is written only to saves, never to client packets.
     */
    private int cooldown;
    /**
     * Starts at 0, so the first working tick plays a whirl at once and resets it.
     */
    private int whirlCooldown;

    /**
     * Stacks held in the mouth that the buffer could not take yet; caughtAngles runs parallel to
     * it, and every add, remove and clear touches both lists together so index i matches.
     */
    private final List<ItemStack> caught = new ArrayList<>();
    /** Each caught stack's render angle, fixed at catch time. */
    private final List<Float> caughtAngles = new ArrayList<>();

    /** Stacks the mouth can hold while clogged. */
    private static final int MAX_CAUGHT = 1;
    /** Ticks between gulps of a clogged stack. */
    private static final int STUCK_GULP_INTERVAL = 16;
    /** Delay before the first gulp of a caught package. */
    private static final int PACKAGE_STUCK_TICKS = 12;
    /** Persistent-data key counting the ticks a package has been pulled. */
    private static final String PULL_TICKS = "simulatedhoses:pull_ticks";
    /**
     * Ticks over which a pulled airborne package's motion is handed over fully to the mouth.
     */
    private static final int PACKAGE_TAKEOVER_TICKS = 5;
    /**
     * Upward velocity added to a package's pull, and the whole velocity given to a package held in
     * front of a clogged mouth.
     */
    private static final double PACKAGE_LIFT = 0.08;

    /**
     * Ticks until the next attempt to gulp the caught stack; set to STUCK_GULP_INTERVAL for items
     * and PACKAGE_STUCK_TICKS for packages when they are caught.
     */
    private int stuckGulpCooldown;

    /**
     * Tracks the linked frequency; its tick and isPowered feed updatePower, and invalidate makes
     * it leave.
     */
    private final LinkFrequency frequency = new LinkFrequency(this);

    private static final ResourceLocation FREQUENCY_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("simulatedhoses", "textures/gui/link_frequency_gui.png");

    public FunnelAttachmentBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        // Only brass funnels get a filter; every later use of filtering checks for null, which is
        // how a plain funnel passes everything and throws one item at a time.
        if (getBlockState().getBlock() instanceof FunnelAttachmentBlock funnel && funnel.isBrass()) {
            filtering = new CappedFiltering(this).showCount();
            // A fresh filter starts with its count at MAX_BATCH.
            filtering.count = MAX_BATCH;
            behaviours.add(filtering);
        }
    }

    /** The direction the mouth faces. */
    public Direction getFacing() {
        return getBlockState().getValue(FunnelAttachmentBlock.FACING);
    }

    public boolean isLocked() {
        return getBlockState().getValue(FunnelAttachmentBlock.POWERED);
    }

    /** Behind the funnel, where the hose goes. Null when nothing's there. */
    public @Nullable FlexibleAugerConnectorBlockEntity getConnector() {
        // The connector must sit one block behind the mouth, opposite the facing; any other block
        // entity there, or no level, yields null and the funnel stays idle.
        if (level != null
                && level.getBlockEntity(worldPosition.relative(getFacing().getOpposite()))
                        instanceof FlexibleAugerConnectorBlockEntity connector) {
            return connector;
        }
        return null;
    }

    @Override
    public void tick() {
        // Lets the Create behaviours, including the filter, tick first.
        super.tick();
        if (level == null) return;

        // Frequency and power are updated only on the server, and the block state changes then
        // reach clients.
        if (level instanceof ServerLevel) {
            frequency.tick();
            updatePower();
        }

        FlexibleAugerConnectorBlockEntity connector = getConnector();
        // Needs a connector that is not held, is turning and is not locked by POWERED; the
        // direction of flow is decided below.
        boolean working = connector != null && !isLocked() && !connector.isHeld() && connector.getSpeed() != 0.0F;

        if (level instanceof ServerLevel serverLevel) {
            // PUSHING follows the connector alone and ignores the lock, so a powered funnel can
            // still show it.
            showPushing(connector != null && !connector.isHeld() && connector.getSpeed() != 0.0F && !connector.flowsAway());
            // Whatever is caught drops out once suction stops.
            if (!working || !connector.flowsAway()) release(serverLevel);
        }
        if (!working) return;

        // Absolute value makes both turning directions count; for example -64 RPM gives a fraction
        // of 0.25.
        double speed = Math.min(Math.abs(connector.getSpeed()), MAX_RPM) / MAX_RPM;
        if (level instanceof ServerLevel serverLevel) {
            playWhirlSound(serverLevel, speed);
            if (connector.flowsAway()) {
                suck(serverLevel, speed);
            } else {
                fling(serverLevel, speed);
            }
            // The server returns here, so the particle and sound code below runs only on clients.
            return;
        }

        // Client side: particles and sounds only.
        if (connector.flowsAway() && !caught.isEmpty()) {
            spawnCloggedAir(speed);
        } else if (connector.flowsAway()) {
            spawnSuctionPuffs(speed);
        } else {
            spawnMouthSwirl(speed);
        }

        // Volume is |RPM| / 128 * 0.12, clamped to 0.01..0.12; for example 64 RPM gives 0.06 and
        // anything from 128 RPM up gives 0.12.
        float airVolume = (float) Math.min(AIR_VOLUME, Math.max(0.01, Math.abs(connector.getSpeed()) / 128.0 * AIR_VOLUME));
        Vec3 mouth = worldMouth();
        Vec3 facing = worldFacing();
        double reach = reach(speed);
        // The nested supplier runs the sound call only on the client; the cone shape is passed
        // along with the volume.
        CatnipServices.PLATFORM.executeOnClientOnly(() -> () -> FunnelAirSound.keepPlaying(this, mouth, facing, reach, CONE_TIP_RADIUS, CONE_SPREAD, airVolume));
        if (!caught.isEmpty() && connector.flowsAway()) {
            CatnipServices.PLATFORM.executeOnClientOnly(() -> () -> FunnelClogSound.keepPlaying(this, mouth));
        }
    }

    /** Powered by a redstone signal or by the linked frequency. */
    public void updatePower() {
        // Either a neighbouring redstone signal or a powered frequency locks the funnel.
        boolean powered = level.hasNeighborSignal(worldPosition) || frequency.isPowered();
        BlockState state = getBlockState();
        if (state.getValue(FunnelAttachmentBlock.POWERED) != powered) {
            // Writes only on change, with flag 2 so clients receive the new state without
            // neighbour updates.
            level.setBlock(worldPosition, state.setValue(FunnelAttachmentBlock.POWERED, powered), 2);
        }
    }

    @Override
    public LinkFrequency getLinkFrequency() {
        return frequency;
    }

    @Override
    public void setFrequencies(ItemStack first, ItemStack last) {
        // Saving, syncing and repowering happen only when set reports a change.
        if (frequency.set(first, last)) {
            setChanged();
            sendData();
            updatePower();
        }
    }

    @Override
    public ResourceLocation getFrequencyTexture() {
        return FREQUENCY_TEXTURE;
    }

    @Override
    public int getFrequencyPanelV() {
        // Brass funnels use a second row of the frequency texture.
        return filtering != null ? 108 : 0;
    }

    @Override
    public Component getDisplayName() {
        return getBlockState().getBlock().getName();
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        return new LinkFrequencyMenu(id, inventory, this);
    }


    private boolean passes(ItemStack stack) {
        // Without a filter every stack passes.
        return filtering == null || filtering.test(stack);
    }

    /** Items per throw: 1 without a filter, otherwise the filter amount, capped at {@link #MAX_BATCH}. */
    private int batchSize() {
        if (filtering == null) return 1;
        // With an exact amount, a filter of 40 gives 16 and a filter of 5 gives 5; an any-amount
        // filter always gives MAX_BATCH.
        return filtering.anyAmount() ? MAX_BATCH : Math.min(filtering.getAmount(), MAX_BATCH);
    }

    /** Caps the filter's count at {@link #MAX_BATCH}. */
    private static final class CappedFiltering extends FilteringBehaviour {
        private CappedFiltering(FunnelAttachmentBlockEntity funnel) {
            super(funnel, new FilterSlot());
        }

        @Override
        public int getMaxStackSize(ItemStack filter) {
            // Keeps the filter's adjustable count from exceeding MAX_BATCH, whatever the item's
            // own stack size.
            return Math.min(MAX_BATCH, super.getMaxStackSize(filter));
        }
    }

    /** With an exact amount set, only full batches are thrown. */
    private boolean wholeBatchesOnly() {
        // Exact amount means neither any-amount nor up-to; fling then waits until the buffer holds
        // a full batch.
        return filtering != null && !filtering.anyAmount() && !filtering.upTo;
    }

    /** The mouth in world space, projected out of any containing sub-level. */
    private Vec3 worldMouth() {
        Direction facing = getFacing();
        // The mouth sits 1/16 block from the centre toward the facing; facing north, it is at the
        // centre with z reduced by 0.0625.
        Vec3 local = Vec3.atCenterOf(worldPosition).add(
                facing.getStepX() * MOUTH_OFFSET,
                facing.getStepY() * MOUTH_OFFSET,
                facing.getStepZ() * MOUTH_OFFSET);
        // Gives world coordinates even when the block is inside a moving sub-level.
        return Sable.HELPER.projectOutOfSubLevel(level, local);
    }

    /** The facing in world space, rotated by any containing sub-level. */
    private Vec3 worldFacing() {
        Direction facing = getFacing();
        // Starts as the unit step of the facing, so the rotated result stays a unit vector.
        Vector3d direction = new Vector3d(facing.getStepX(), facing.getStepY(), facing.getStepZ());
        SubLevel subLevel = Sable.HELPER.getContaining(this);
        if (subLevel != null) {
            // Turns the vector in place by the sub-level's current orientation; outside a
            // sub-level the block facing is used unchanged.
            subLevel.logicalPose().orientation().transform(direction);
        }
        return new Vec3(direction.x, direction.y, direction.z);
    }

    private static double reach(double speed) {
        // Linear in the fraction: 1.5 at 0 and 6.0 at 1.
        return MIN_REACH + (MAX_REACH - MIN_REACH) * speed;
    }

    /** Whether a point lies in the suction cone, allowing a quarter block behind the mouth. */
    private static boolean inCone(Vec3 point, Vec3 mouth, Vec3 facing, double reach) {
        Vec3 offset = point.subtract(mouth);
        double along = offset.dot(facing);
        // Measures distance along the axis; points up to 0.25 behind the mouth still count, so
        // items just past the mouth are not lost.
        if (along < -0.25 || along > reach) return false;
        double radial = offset.subtract(facing.scale(along)).length();
        // Allowed radius widens by about 0.7 per block, so at 2 blocks out it is 0.6 + 2 * 0.7 =
        // 2.0.
        return radial <= CONE_TIP_RADIUS + Math.max(along, 0.0) * CONE_SPREAD;
    }

    /** A random point in the cone, at least half a block out from the mouth. */
    private static Vec3 pointInCone(RandomSource random, Vec3 mouth, Vec3 facing, double reach) {
        // Crossing with the up axis fails for a near-vertical facing, so the X axis is used there
        // to keep the cross product away from zero.
        Vec3 across = Math.abs(facing.y) < 0.9
                ? facing.cross(new Vec3(0.0, 1.0, 0.0)).normalize()
                : facing.cross(new Vec3(1.0, 0.0, 0.0)).normalize();
        // Facing and across are perpendicular unit vectors, so around is also unit and the three
        // form a frame.
        Vec3 around = facing.cross(across);
        // The square root biases points toward the far, wider end; along runs from 0.5 to reach.
        double along = 0.5 + Math.max(0.0, reach - 0.5) * Math.sqrt(random.nextDouble());
        // Square root of a uniform number spreads points evenly over the disc's area instead of
        // bunching them at its centre.
        double radius = (CONE_TIP_RADIUS + along * CONE_SPREAD) * Math.sqrt(random.nextDouble());
        double angle = random.nextDouble() * Math.PI * 2.0;
        return mouth.add(facing.scale(along))
                .add(across.scale(Math.cos(angle) * radius))
                .add(around.scale(Math.sin(angle) * radius));
    }

    private void suck(ServerLevel level, double speed) {
        Vec3 mouth = worldMouth();
        Vec3 facing = worldFacing();

        // A clogged stack keeps being gulped into the buffer as room frees up.
        if (!caught.isEmpty()) {
            // The countdown runs only while something is caught.
            stuckGulpCooldown--;
            if (stuckGulpCooldown <= 0) {
                ItemStack held = caught.get(0);
                // When nothing fits, the cooldown stays at or below zero, so a gulp is retried
                // every tick until the buffer has room.
                if (swallow(level, held, mouth, facing, true) > 0) {
                    stuckGulpCooldown = STUCK_GULP_INTERVAL;
                    // swallow shrank the held stack in place; once it is empty the entry and its
                    // angle go together.
                    if (held.isEmpty()) {
                        caught.remove(0);
                        caughtAngles.remove(0);
                    }
                    sendData();
                }
            }
        }

        double reach = reach(speed);
        // Cheap candidate query over the cone's bounding box, then the real test.
        AABB area = new AABB(mouth, mouth.add(facing.scale(reach))).inflate(CONE_TIP_RADIUS + reach * CONE_SPREAD);
        for (ItemEntity item : level.getEntitiesOfClass(ItemEntity.class, area)) {
            // Filtered-out items are not pulled at all, so they lie in the cone untouched.
            if (!item.isAlive() || item.getItem().isEmpty() || !passes(item.getItem())) continue;
            if (!inCone(item.position(), mouth, facing, reach)) continue;

            // How much of a tossed item's motion the mouth may take over.
            float takeover = item instanceof TossedItemEntity tossed ? tossed.intercept() : 1.0F;
            Vec3 toMouth = mouth.subtract(item.position());
            // With MAX_CAUGHT at 1, swallowing happens only while nothing is caught; otherwise the
            // item keeps being pulled below.
            if (toMouth.length() < SWALLOW_DISTANCE && caught.size() < MAX_CAUGHT) {
                // Swallow what fits; the rest stays caught in the mouth.
                ItemStack stack = item.getItem().copy();
                // The buffer takes what it can first; for example 40 items with no filter and an
                // empty buffer lose 16, and the other 24 become the caught stack.
                if (caught.isEmpty()) swallow(level, stack, mouth, facing, false);
                if (!stack.isEmpty()) {
                    caught.add(stack);
                    caughtAngles.add(level.random.nextFloat() * 360.0F);
                    stuckGulpCooldown = STUCK_GULP_INTERVAL;
                }
                // The entity goes in every case, since its items now sit in the buffer or in
                // caught.
                item.discard();
                sendData();
            } else {
                // A floor of 0.15 keeps slow augers pulling; at fraction 0.1 the pull is 0.35 *
                // 0.15 = 0.0525 per tick.
                Vec3 pull = toMouth.normalize().scale(MAX_PULL * Math.max(speed, 0.15));
                // Full takeover halves the old motion and adds the pull; a takeover of 0.4 keeps
                // 0.7 * 0.6 = 0.42 of the old motion and adds 0.4 of the pull.
                item.setDeltaMovement(takeover < 1.0F
                        ? item.getDeltaMovement().scale(INTERCEPT_DRAG * (1.0F - takeover)).add(pull.scale(takeover))
                        : item.getDeltaMovement().scale(0.5).add(pull));
                // Makes the server send the changed velocity to clients.
                item.hurtMarked = true;
            }
        }

        suckPackages(level, area, mouth, facing, reach, speed);

        // Projectiles fired by a funnel turn back into items.
        for (Projectile projectile : level.getEntitiesOfClass(Projectile.class, area)) {
            // Only projectiles tagged by shoot are caught, so ordinary arrows and similar are
            // ignored.
            if (!projectile.isAlive() || !projectile.getPersistentData().contains(FIRED_ITEM)) continue;
            if (!inCone(projectile.position(), mouth, facing, reach)) continue;

            // A stack that fails to parse comes back empty and the projectile is left alone.
            ItemStack stack = ItemStack.parse(level.registryAccess(), projectile.getPersistentData().get(FIRED_ITEM))
                    .orElse(ItemStack.EMPTY);
            if (stack.isEmpty() || !passes(stack)) continue;

            // The projectile becomes a tossed item with the same velocity, which the item loop
            // pulls on later ticks.
            projectile.discard();
            TossedItemEntity item = new TossedItemEntity(level, projectile.getX(), projectile.getY(), projectile.getZ(), stack);
            item.setDeltaMovement(projectile.getDeltaMovement());
            item.setDefaultPickUpDelay();
            level.addFreshEntity(item);
        }
    }

    private void suckPackages(ServerLevel level, AABB area, Vec3 mouth, Vec3 facing, double reach, double speed) {
        for (PackageEntity box : level.getEntitiesOfClass(PackageEntity.class, area)) {
            // The bounding-box centre is used because a package's position is at its base.
            Vec3 centre = box.getBoundingBox().getCenter();
            if (!box.isAlive() || box.getBox().isEmpty() || !passes(box.getBox())) continue;
            if (!inCone(centre, mouth, facing, reach)) continue;

            Vec3 toMouth = mouth.subtract(centre);
            // Half the box width is added so a wide package is caught once its edge, not its
            // centre, reaches the mouth.
            if (toMouth.length() < SWALLOW_DISTANCE + box.getBbWidth() * 0.5) {
                // Packages skip the buffer here; they enter caught and are gulped by the
                // clogged-stack path after PACKAGE_STUCK_TICKS.
                if (caught.isEmpty()) {
                    caught.add(box.getBox().copy());
                    caughtAngles.add(level.random.nextFloat() * 360.0F);
                    stuckGulpCooldown = PACKAGE_STUCK_TICKS;
                    AllSoundEvents.FUNNEL_FLAP.play(level, null, mouth, 6.0F, 0.8F);
                    box.discard();
                    sendData();
                } else {
                    // The mouth is clogged: hold the package hovering in front of it.
                    box.setDeltaMovement(new Vec3(0.0, PACKAGE_LIFT, 0.0));
                    box.hurtMarked = true;
                }
            } else {
                // Takeover ramps up for packages in the air, and the lift keeps them from dragging
                // along the ground.
                float takeover = packageTakeover(box);
                Vec3 pull = toMouth.normalize().scale(MAX_PULL * Math.max(speed, 0.15)).add(0.0, PACKAGE_LIFT, 0.0);
                box.setDeltaMovement(takeover < 1.0F
                        ? box.getDeltaMovement().scale(INTERCEPT_DRAG * (1.0F - takeover)).add(pull.scale(takeover))
                        : box.getDeltaMovement().scale(0.5).add(pull));
                box.hurtMarked = true;
            }
        }
    }

    /** Full takeover on the ground; in the air, a smoothstep ramp over
     * {@link #PACKAGE_TAKEOVER_TICKS} counted in the package's persistent data. */
    private static float packageTakeover(PackageEntity box) {
        // A grounded package takes the full pull straight away.
        if (box.onGround()) return 1.0F;
        CompoundTag data = box.getPersistentData();
        // The count lives on the package itself, so it carries over between ticks and funnels and
        // stops rising at PACKAGE_TAKEOVER_TICKS.
        int ticks = Math.min(PACKAGE_TAKEOVER_TICKS, data.getInt(PULL_TICKS) + 1);
        data.putInt(PULL_TICKS, ticks);
        float t = ticks / (float) PACKAGE_TAKEOVER_TICKS;
        // Smoothstep of ticks/5: tick 1 gives 0.104, tick 3 gives 0.648, tick 5 gives 1.0.
        return t * t * (3.0F - 2.0F * t);
    }

    /** Live view of the caught stacks. */
    public java.util.List<ItemStack> getCaught() {
        // Returns the list itself, so changes made by a caller change the funnel's state.
        return caught;
    }

    public float getCaughtAngle(int index) {
        // Returns 0 for an index without an angle.
        return index < caughtAngles.size() ? caughtAngles.get(index) : 0.0F;
    }

    /** Drops every caught stack out of the mouth, moving slowly along the facing. */
    private void release(ServerLevel level) {
        // Returns early so an empty mouth sends no update.
        if (caught.isEmpty()) return;
        Vec3 mouth = worldMouth();
        // Drift of 0.1 along the facing moves the dropped stacks away from the mouth.
        Vec3 out = worldFacing().scale(0.1);
        for (ItemStack contained : caught) {
            // Each caught stack becomes its own item entity, and the lists are cleared after the
            // loop.
            ItemEntity item = new ItemEntity(level, mouth.x, mouth.y, mouth.z, contained);
            item.setDeltaMovement(out);
            level.addFreshEntity(item);
        }
        caught.clear();
        caughtAngles.clear();
        sendData();
    }

    /** Air particles spawned in the cone, travelling toward the mouth. */
    private void spawnSuctionPuffs(double speed) {
        RandomSource random = level.random;
        double expected = MIN_PUFFS + (MAX_PUFFS - MIN_PUFFS) * speed;
        // Stochastic rounding: at fraction 0.5 the expectation is 1.125, giving one puff plus a
        // 12.5% chance of a second.
        int puffs = (int) expected;
        if (random.nextDouble() < expected - puffs) puffs++;
        // At low speed the expectation is under one, so many ticks spawn nothing.
        if (puffs == 0) return;

        Vec3 mouth = worldMouth();
        Vec3 facing = worldFacing();
        double reach = reach(speed);
        for (int i = 0; i < puffs; i++) {
            Vec3 start = pointInCone(random, mouth, facing, reach);
            Vec3 toMouth = mouth.subtract(start);
            // The velocity argument is the full vector to the mouth, so each puff heads straight
            // for it.
            level.addParticle(new AirParticleData(2.0F, (float) (0.08 + 0.32 * speed)),
                    start.x, start.y, start.z,
                    toMouth.x, toMouth.y, toMouth.z);
        }
    }

    /** Air eddying just in front of a clogged mouth, drawn toward its rim. */
    private void spawnCloggedAir(double speed) {
        RandomSource random = level.random;
        // Between 2 and 5 wisps, never zero, so a clogged mouth always shows air.
        double expected = 2.0 + 3.0 * speed;
        int wisps = (int) expected;
        if (random.nextDouble() < expected - wisps) wisps++;

        Vec3 mouth = worldMouth();
        Vec3 facing = worldFacing();
        Vec3 across = Math.abs(facing.y) < 0.9
                ? facing.cross(new Vec3(0.0, 1.0, 0.0)).normalize()
                : facing.cross(new Vec3(1.0, 0.0, 0.0)).normalize();
        Vec3 around = facing.cross(across);

        for (int i = 0; i < wisps; i++) {
            // Starts 0.1 to 0.6 in front, with a spread that widens the farther out it starts.
            double out = 0.1 + random.nextDouble() * 0.5;
            double from = random.nextDouble() * Math.PI * 2.0;
            double spread = random.nextDouble() * (0.2 + out * 0.6);
            Vec3 start = mouth.add(facing.scale(out))
                    .add(across.scale(Math.cos(from) * spread))
                    .add(around.scale(Math.sin(from) * spread));

            double to = random.nextDouble() * Math.PI * 2.0;
            // Ends on a ring 0.2 to 0.4 wide just 0.05 in front of the mouth, so the wisps gather
            // at the rim.
            double rim = 0.2 + random.nextDouble() * 0.2;
            Vec3 end = mouth.add(facing.scale(0.05))
                    .add(across.scale(Math.cos(to) * rim))
                    .add(around.scale(Math.sin(to) * rim));

            Vec3 travel = end.subtract(start);
            level.addParticle(new AirParticleData(1.5F, (float) (0.02 + 0.04 * speed)),
                    start.x, start.y, start.z, travel.x, travel.y, travel.z);
        }
    }

    /** A swirl of air around the mouth while flinging. */
    private void spawnMouthSwirl(double speed) {
        RandomSource random = level.random;
        // Between 0.4 and 1.5 expected wisps, rounded at random as for the suction puffs.
        double expected = 0.4 + 1.1 * speed;
        int wisps = (int) expected;
        if (random.nextDouble() < expected - wisps) wisps++;
        if (wisps == 0) return;

        Vec3 facing = worldFacing();
        // Circles a point 0.1 behind the mouth, inside the funnel.
        Vec3 centre = worldMouth().subtract(facing.scale(0.1));
        Vec3 across = Math.abs(facing.y) < 0.9
                ? facing.cross(new Vec3(0.0, 1.0, 0.0)).normalize()
                : facing.cross(new Vec3(1.0, 0.0, 0.0)).normalize();
        Vec3 around = facing.cross(across);
        double radius = 0.3;

        for (int i = 0; i < wisps; i++) {
            double from = random.nextDouble() * Math.PI * 2.0;
            // Each wisp sweeps a quarter turn of the 0.3 ring and drifts 0.15 forward, which reads
            // as a swirl.
            double to = from + Math.PI / 2;
            Vec3 start = centre.add(across.scale(Math.cos(from) * radius))
                    .add(around.scale(Math.sin(from) * radius));
            Vec3 end = centre.add(across.scale(Math.cos(to) * radius))
                    .add(around.scale(Math.sin(to) * radius))
                    .add(facing.scale(0.15));
            Vec3 travel = end.subtract(start);
            level.addParticle(new AirParticleData(1.0F, (float) (0.03 + 0.07 * speed)),
                    start.x, start.y, start.z, travel.x, travel.y, travel.z);
        }
    }

    private void playWhirlSound(ServerLevel level, double speed) {
        // Pre-decrement: the sound plays once the counter reaches zero, then waits 30 to 39 ticks.
        if (--whirlCooldown > 0) return;
        whirlCooldown = WHIRL_INTERVAL + level.random.nextInt(10);

        Vec3 mouth = worldMouth();
        Vec3 facing = worldFacing();
        double reach = reach(speed);
        // Two whirls at random cone points spread the sound over the area of effect.
        for (int i = 0; i < 2; i++) {
            Vec3 at = pointInCone(level.random, mouth, facing, reach);
            level.playSound(null, at.x, at.y, at.z, SoundEvents.BREEZE_WHIRL, SoundSource.BLOCKS, 1.0F, 1.0F);
        }
    }

    private void showPushing(boolean pushing) {
        BlockState state = getBlockState();
        // Writes the state only when PUSHING actually changes, again with flag 2.
        if (state.getValue(FunnelAttachmentBlock.PUSHING) != pushing) {
            level.setBlock(worldPosition, state.setValue(FunnelAttachmentBlock.PUSHING, pushing), 2);
        }
    }

    /** Moves up to one batch of the stack into the buffer, shrinking the stack; returns how many were taken. */
    private int swallow(ServerLevel level, ItemStack stack, Vec3 mouth, Vec3 facing, boolean stuck) {
        // With a filter the cap is the batch size; without one it is MAX_BATCH, not batchSize's 1,
        // so a plain funnel swallows up to 16 at a time.
        int limit = Math.min(stack.getCount(), filtering != null ? batchSize() : MAX_BATCH);
        // The remainder returned by the buffer gives the count taken: with 10 already inside and
        // room for 54, a limit of 16 leaves nothing and all 16 are taken.
        ItemStack left = buffer.insertItem(0, stack.copyWithCount(limit), false);
        int taken = limit - left.getCount();
        if (taken > 0) {
            spawnSwallowEffects(level, stack.copyWithCount(1), mouth, facing, stuck);
            // Shrinks the caller's stack in place; that is how a caught stack drains over several
            // gulps.
            stack.shrink(taken);
        }
        return taken;
    }

    /** Flap and gulp sounds (muffled for a clogged gulp) plus item crumbs moving inward. */
    private void spawnSwallowEffects(ServerLevel level, ItemStack swallowed, Vec3 mouth, Vec3 facing, boolean stuck) {
        RandomSource random = level.random;
        // The flap sound plays for every swallow, stuck or not.
        AllSoundEvents.FUNNEL_FLAP.play(level, null, mouth, 6.0F, 1.0F);

        SoundEvent gulp = stuck ? HoseSoundEvents.FUNNEL_GULP_MUFFLED.get() : HoseSoundEvents.FUNNEL_GULP.get();
        level.playSound(null, mouth.x, mouth.y, mouth.z, gulp, SoundSource.BLOCKS, 0.6F, 0.95F + random.nextFloat() * 0.1F);
        level.playSound(null, mouth.x, mouth.y, mouth.z, SoundEvents.BUNDLE_INSERT, SoundSource.BLOCKS, 0.35F, 0.5F);

        ItemParticleOption crumbs = new ItemParticleOption(ParticleTypes.ITEM, swallowed);
        Vec3 inwards = facing.scale(-0.08);
        for (int i = 0; i < 4; i++) {
            Vec3 crumb = VecHelper.offsetRandomly(inwards, random, 0.06F);
            // With a count of 0, sendParticles treats the offsets as a direction, so each crumb
            // flies inward.
            level.sendParticles(crumbs, mouth.x, mouth.y, mouth.z, 0, crumb.x, crumb.y, crumb.z, 1.0);
        }
    }

    private void fling(ServerLevel level, double speed) {
        // While cooling down nothing is thrown, and the buffer keeps filling.
        if (cooldown > 0) {
            cooldown--;
            return;
        }

        ItemStack held = buffer.getStackInSlot(0);
        if (held.isEmpty()) return;

        int batch = batchSize();
        // In exact mode a partial buffer waits, so 10 items with a batch of 16 stay put.
        if (wholeBatchesOnly() && held.getCount() < batch) return;
        // Otherwise takes up to a batch; fewer come out when the buffer holds less.
        ItemStack thrown = buffer.extractItem(0, batch, false);
        if (thrown.isEmpty()) return;

        Vec3 facing = worldFacing();
        // Near-horizontal throws are tilted upward so they arc.
        Vec3 direction = Math.abs(facing.y) < 0.7 ? facing.add(0.0, FLING_LIFT, 0.0).normalize() : facing;
        // Starts a quarter block beyond the mouth, clear of the funnel.
        Vec3 start = worldMouth().add(facing.scale(0.25));
        // Uses the tilted direction; fraction 0.25 gives 1.12 * 0.5 = 0.56 blocks per tick.
        Vec3 motion = direction.scale(MAX_FLING_SPEED * Math.sqrt(speed));
        // Fraction times MAX_RPM recovers the clamped RPM, for example 128 at 0.5.
        float share = FlingHits.speedShare((float) (speed * MAX_RPM));

        if (PackageItem.isPackage(thrown)) {
            // Packages are launched one box at a time.
            for (int i = 0; i < thrown.getCount(); i++) {
                // Every box of the batch is launched on its own with the same start and motion.
                FlungPackages.launch(level, start, motion, thrown.copyWithCount(1));
            }
        } else if (share > 0.0F && thrown.is(FlingHits.DISPENSER_FIRED) && thrown.getItem() instanceof ProjectileItem projectileItem) {
            // Dispensable projectiles are fired as real projectiles.
            shoot(level, projectileItem, thrown, start, direction, speed);
        } else {
            TossedItemEntity item = new TossedItemEntity(level, start.x, start.y, start.z, thrown);
            item.setDeltaMovement(motion);
            item.setDefaultPickUpDelay();
            // The hit share goes to the tossed item.
            item.arm(share);
            level.addFreshEntity(item);
        }

        // The burst runs for every kind of throw, using the item thrown.
        spawnLaunchBurst(level, start, motion, thrown, speed);

        // Volume runs from 0.6 to 1.0 and pitch from 0.8 to about 1.3 as the fraction rises.
        AllSoundEvents.FWOOMP.play(level, null, start, (float) (0.6 + 0.4 * speed), (float) (0.8 + 0.4 * speed + level.random.nextFloat() * 0.1F));

        cooldown = FLING_COOLDOWN;
    }

    /** Fires each item as its projectile, tagged with {@link #FIRED_ITEM} so a funnel can catch it again. */
    private void shoot(ServerLevel level, ProjectileItem projectileItem, ItemStack thrown, Vec3 start, Vec3 direction, double speed) {
        ProjectileItem.DispenseConfig config = projectileItem.createDispenseConfig();
        // The nearest axis direction is what asProjectile is given; the real aim comes from shoot.
        Direction nearest = Direction.getNearest(direction.x, direction.y, direction.z);
        // Power scales with the auger's speed.
        float power = config.power() * (float) (0.5 + speed);
        for (int i = 0; i < thrown.getCount(); i++) {
            Projectile projectile = projectileItem.asProjectile(level, start, thrown.copyWithCount(1), nearest);
            projectileItem.shoot(projectile, direction.x, direction.y, direction.z, power, config.uncertainty());
            // Saves one item on each projectile, so a sucking funnel's loop can turn it back into
            // exactly that stack.
            projectile.getPersistentData().put(FIRED_ITEM, thrown.copyWithCount(1).save(level.registryAccess()));
            level.addFreshEntity(projectile);
        }
    }

    /** Item crumbs and air gusts at the launch point. */
    private void spawnLaunchBurst(ServerLevel level, Vec3 at, Vec3 motion, ItemStack thrown, double speed) {
        RandomSource random = level.random;
        // From 1 to 4 bursts: fraction 0.5 gives 1 + round(1.5) = 3.
        int bursts = 1 + (int) Math.round(3.0 * speed);
        ItemParticleOption crumbs = new ItemParticleOption(ParticleTypes.ITEM, thrown.copyWithCount(1));
        for (int i = 0; i < bursts; i++) {
            Vec3 crumb = VecHelper.offsetRandomly(motion.scale(0.1F), random, 0.025F);
            level.sendParticles(crumbs, at.x, at.y, at.z, 0, crumb.x, crumb.y, crumb.z, 1.0);

            // Gusts follow twice the motion with more scatter than the crumbs.
            Vec3 gust = VecHelper.offsetRandomly(motion.scale(2.0), random, 0.5F);
            level.sendParticles(new AirParticleData(1.0F, 0.25F), at.x, at.y, at.z, 0, gust.x, gust.y, gust.z, 1.0);
        }
    }

    /** Exposed only on the back face, or when no side is given. */
    public @Nullable IItemHandler getHandler(@Nullable Direction side) {
        // Pipes and chutes reach the buffer only from the hose side; a null side also gets it.
        return side == null || side == getFacing().getOpposite() ? handler : null;
    }

    /**
     * Exposes the one buffer slot whatever index is asked for, with the lock and the filter
     * applied.
     */
    private final IItemHandler handler = new IItemHandler() {
        @Override
        public int getSlots() {
            return 1;
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            return buffer.getStackInSlot(0);
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            // Refusing returns the whole stack, so locked or filtered-out items never enter.
            if (isLocked() || !passes(stack)) return stack;
            return buffer.insertItem(0, stack, simulate);
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            // Nothing comes out while locked.
            if (isLocked()) return ItemStack.EMPTY;
            return buffer.extractItem(0, amount, simulate);
        }

        @Override
        public int getSlotLimit(int slot) {
            // Reports 64 as the slot limit.
            return 64;
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return passes(stack);
        }
    };

    /** The filter slot, on the funnel's sides a little behind the block centre. */
    private static final class FilterSlot extends ValueBoxTransform.Sided {
        /** How far behind the centre, against the facing. */
        private static final double BACK = 0.25;
        /** How far out toward the side. */
        private static final double OUT = 0.409375;

        @Override
        public Vec3 getLocalOffset(LevelAccessor level, BlockPos pos, BlockState state) {
            // Moves 0.25 back against the facing, then out toward the chosen side.
            Direction facing = state.getValue(FunnelAttachmentBlock.FACING);
            Direction side = getSide();
            return Vec3.atCenterOf(BlockPos.ZERO)
                    .add(facing.getStepX() * -BACK, facing.getStepY() * -BACK, facing.getStepZ() * -BACK)
                    .add(side.getStepX() * OUT, side.getStepY() * OUT, side.getStepZ() * OUT);
        }

        @Override
        protected boolean isSideActive(BlockState state, Direction direction) {
            Direction facing = state.getValue(FunnelAttachmentBlock.FACING);
            // Picks the one axis whose two sides show the filter slot.
            boolean rolled = state.getValue(FunnelAttachmentBlock.ROLLED);
            Direction.Axis axis;
            if (facing.getAxis().isVertical()) {
                // A vertical funnel shows it on the north and south faces, or on east and west
                // when rolled.
                axis = rolled ? Direction.Axis.X : Direction.Axis.Z;
            } else if (rolled) {
                // A rolled horizontal funnel uses the clockwise neighbour's axis; facing north,
                // that is east, so the X axis.
                axis = facing.getClockWise().getAxis();
            } else {
                // Unrolled horizontal funnels show it on top and bottom.
                axis = Direction.Axis.Y;
            }
            return direction.getAxis() == axis;
        }

        @Override
        protected Vec3 getSouthLocation() {
            return Vec3.ZERO;
        }

        @Override
        public float getScale() {
            return 0.5F;
        }
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        // The frequency is written first, then the caught stacks with their angles, which go to
        // clients as well so the renderer can draw them.
        super.write(tag, registries, clientPacket);
        frequency.write(tag, registries);

        ListTag caughtTag = new ListTag();
        for (int i = 0; i < caught.size(); i++) {
            CompoundTag entry = new CompoundTag();
            entry.put("Item", caught.get(i).save(registries));
            entry.putFloat("Angle", getCaughtAngle(i));
            caughtTag.add(entry);
        }
        tag.put("Caught", caughtTag);

        // The buffer and cooldown stay server-side and are written only to saves.
        if (!clientPacket) {
            tag.put("Buffer", buffer.serializeNBT(registries));
            tag.putInt("Cooldown", cooldown);
        }
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        frequency.read(tag, registries);

        // Clearing first keeps a repeated read from duplicating entries.
        caught.clear();
        caughtAngles.clear();
        for (Tag caughtNbt : tag.getList("Caught", Tag.TAG_COMPOUND)) {
            CompoundTag compound = (CompoundTag) caughtNbt;
            // An entry whose item fails to parse is dropped along with its angle, so the two lists
            // stay aligned.
            ItemStack.parse(registries, compound.getCompound("Item")).ifPresent(parsed -> {
                caught.add(parsed);
                caughtAngles.add(compound.getFloat("Angle"));
            });
        }

        if (!clientPacket) {
            // The buffer is replaced only when the tag has one, so a tag without it keeps the
            // current contents.
            if (tag.contains("Buffer")) buffer.deserializeNBT(registries, tag.getCompound("Buffer"));
            cooldown = tag.getInt("Cooldown");
        }
    }

    @Override
    public void invalidate() {
        super.invalidate();
        // Invalidation also takes the funnel off its frequency.
        frequency.leave();
    }

    @Override
    public void destroy() {
        super.destroy();
        // Drops the buffer and every caught stack at the block, then empties them so nothing drops
        // twice.
        if (level instanceof ServerLevel serverLevel) {
            Containers.dropItemStack(serverLevel, worldPosition.getX(), worldPosition.getY(), worldPosition.getZ(), buffer.getStackInSlot(0));
            for (ItemStack contained : caught) {
                Containers.dropItemStack(serverLevel, worldPosition.getX(), worldPosition.getY(), worldPosition.getZ(), contained);
            }
            caught.clear();
            caughtAngles.clear();
            buffer.setStackInSlot(0, ItemStack.EMPTY);
        }
    }

    @Override
    public void clearContent() {
        // Empties the contents without dropping them or sending an update.
        buffer.setStackInSlot(0, ItemStack.EMPTY);
        caught.clear();
        caughtAngles.clear();
    }
}
