/*
 * Turns kinetic speed into hose length and reports fluid flow to clients. On the server, each tick
 * first reels the owned strand, then updates the MAGNETIC state from the hose's partner, then runs
 * the port handler and copies its flow, fluid and spray state. Clients are sent that state only
 * when it changes, with magnitude changes throttled. On the client, tick only spins the drum angle
 * and plays drip and spray effects from the synced fields. Port state is saved to disk through the
 * port handler, while packets carry only the display values.
 */
package edn.lakeopossmc.simulatedhoses.blocks;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import dev.ryanhcode.sable.Sable;
import dev.simulated_team.simulated.content.blocks.rope.RopeStrandHolderBehavior;
import dev.simulated_team.simulated.content.blocks.rope.RopeStrandHolderBlockEntity;
import dev.simulated_team.simulated.content.blocks.rope.strand.server.ServerRopeStrand;
import dev.simulated_team.simulated.index.SimSoundEvents;

import edn.lakeopossmc.simulatedhoses.client.HoseDrips;
import edn.lakeopossmc.simulatedhoses.client.HoseSpray;
import edn.lakeopossmc.simulatedhoses.hose.HoseEndpoint;
import edn.lakeopossmc.simulatedhoses.hose.HoseGoggles;
import edn.lakeopossmc.simulatedhoses.hose.HoseHolderBehavior;
import edn.lakeopossmc.simulatedhoses.hose.HosePortHandler;

import java.util.List;

import net.createmod.catnip.animation.LerpedFloat;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.fluids.FluidStack;

import org.joml.Vector3d;

/**
 * The kinetic end of a hose. Rotation reels the hose it owns in or out, one strand segment at a
 * time, up to the longest hose and no further while the hose is stretched. Its pipe is a fluid
 * port like a connector's, and it powers a magnetic connector at the hose's other end.
 */
public class HoseWinchBlockEntity extends KineticBlockEntity implements RopeStrandHolderBlockEntity, HoseEndpoint {
    /** Fastest reel, in blocks a tick; under half a segment so one tick adds or drops one point. */
    private static final double MAX_REEL_SPEED = 0.49;
    /** The hose leaves the winch this far out along FACING from the block centre. */
    private static final double ATTACHMENT_OFFSET = 0.25;
    /**
     * Minimum number of ticks between syncs caused only by a change in flow size.
     */
    private static final int SYNC_INTERVAL = 10;

    /**
     * Assigned in addBehaviours, not in the constructor, so it is set only after the behaviours
     * are built.
     */
    protected HoseHolderBehavior hoseHolder;
    protected final HosePortHandler portHandler = new HosePortHandler(this);
    /**
     * Client-only drum angle in degrees. It gains reelSpeed() * 360 each tick, so 0.25 blocks a
     * tick turns it 90 degrees.
     */
    private final LerpedFloat clientAngle = LerpedFloat.linear();

    /**
     * On the server, copied from the port handler every tick; on the client, read from packets.
     */
    private int flow;
    /**
     * The flow last sent to clients, compared against in tick to decide when to sync.
     */
    private int lastSyncedFlow;
    private FluidStack fluid = FluidStack.EMPTY;
    private boolean spraying;
    /**
     * Counts down from SYNC_INTERVAL after each send.
     */
    private int syncTimer;
    /**
     * Starts null, so the first tick records the pipe side without invalidating capabilities.
     */
    private Direction lastPort;
    /**
     * True while the strand was over-stretched on the last reel, so the creak plays only when
     * stretching starts.
     */
    private boolean stretched;

    public HoseWinchBlockEntity(final BlockEntityType<?> type, final BlockPos pos, final BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(final List<BlockEntityBehaviour> behaviours) {
        super.addBehaviours(behaviours);
        behaviours.add(hoseHolder = new HoseHolderBehavior(this));
    }

    @Override
    public void tick() {
        super.tick();
        if (level.isClientSide) {
            invalidateRenderBoundingBox();
            // Chasing one tick's worth of turn at speed 1 makes the drum advance smoothly at the
            // reel rate between ticks.
            clientAngle.chase(clientAngle.getValue() + reelSpeed() * 360, 1, LerpedFloat.Chaser.LINEAR);
            clientAngle.tickChaser();
            if (hoseHolder.ownsRope() && hoseHolder.getClientStrand() != null)
                HoseDrips.tick(level, hoseHolder.getClientStrand(), fluid, flow);
            // Max(flow, 1) keeps a visible spray even when no fluid moved this tick.
            if (spraying) HoseSpray.tick(level, worldPosition, getPortDirection(), 0.5, fluid, Math.max(flow, 1));
            return;
        }

        // Reeling and the MAGNETIC update run before the port handler's tick, each tick.
        reel();
        updateMagnetic();

        portHandler.tick();
        // These are read only after portHandler.tick(), so they describe the tick just run.
        flow = portHandler.getFlowThisTick();
        FluidStack lastFluid = fluid;
        boolean wasSpraying = spraying;
        fluid = portHandler.getLastFluid();
        spraying = portHandler.isSpraying();

        // A wrench turn moves the pipe, so the capabilities here change.
        Direction port = getPortDirection();
        if (port != lastPort) {
            if (lastPort != null) level.invalidateCapabilities(worldPosition);
            lastPort = port;
        }

        // Flow starting or stopping, another fluid or the spray syncs at once; magnitude changes
        // at most every SYNC_INTERVAL ticks.
        if (syncTimer > 0) syncTimer--;
        // Example: flow going from 40 to 0 syncs at once, while 40 to 45 waits until syncTimer has
        // run out.
        boolean stateChanged = (flow == 0) != (lastSyncedFlow == 0)
            || !FluidStack.isSameFluidSameComponents(fluid, lastFluid) || spraying != wasSpraying;
        if (stateChanged || (flow != lastSyncedFlow && syncTimer <= 0)) {
            lastSyncedFlow = flow;
            syncTimer = SYNC_INTERVAL;
            sendData();
        }
    }

    /** Blocks a tick the rotation reels: positive pays out, negative reels in. */
    private float reelSpeed() {
        // convertToLinear turns rotation speed into blocks a tick. The clamp keeps one tick from
        // moving more than one point.
        return (float) Mth.clamp(convertToLinear(getSpeed()), -MAX_REEL_SPEED, MAX_REEL_SPEED);
    }

    /** Lengthens or shortens the owned strand at its first segment. */
    private void reel() {
        final ServerRopeStrand strand = hoseHolder.ownsRope() ? hoseHolder.getOwnedStrand() : null;
        final float speed = reelSpeed();
        // With no owned strand or no rotation, nothing is reeled.
        if (strand == null || speed == 0) return;

        final List<Vector3d> points = strand.getPoints();
        // Every segment but the first is one block long; the first is as long as its extension.
        final double desired = points.size() - 2 + strand.getExtension();
        double actual = 0;
        for (int i = 1; i < points.size(); i++) actual += points.get(i).distance(points.get(i - 1));
        // The allowed stretch is divided by 100 and added to 1, so it scales the desired length as
        // a percentage.
        final boolean overStretched = actual > desired * (1 + HoseHolderBehavior.winchStretchAllowed() / 100);

        // Only reeling in is refused while taut; paying out still goes ahead.
        if (speed < 0 && overStretched) {
            // Too taut to reel in: creak once as it starts.
            if (!stretched) {
                effects.triggerOverStressedEffect();
                level.playSound(null, worldPosition, SimSoundEvents.ROPE_WINCH_STRETCH.event(), SoundSource.BLOCKS, 1, 1);
            }
            stretched = true;
            return;
        }
        // Clears once the hose is slack again, so the next over-stretch creaks anew.
        stretched = overStretched;
        // Paying out stops when the next step would pass the longest hose; reeling in is never
        // limited here.
        if (speed > 0 && desired + speed > HoseHolderBehavior.maxHoseLength()) return;

        double extension = strand.getExtension() + speed;
        // Example: extension 0.8 + 0.3 = 1.1 adds a point and leaves 0.1. Going back, 0.1 - 0.3 =
        // -0.2 drops a point and leaves 0.8. Since the speed stays below 0.5, one step always
        // lands back in 0..1.
        if (extension > 1) {
            final Vec3 at = getAttachmentPoint(worldPosition, getBlockState());
            // The attachment point is projected out of any sub-level, so a winch on a ship adds
            // its point where it stands in the world.
            strand.addPoint(Sable.HELPER.projectOutOfSubLevel(level, new Vector3d(at.x, at.y, at.z)));
            extension -= 1;
        } else if (extension < 0) {
            // The last segment is never reeled in.
            if (points.size() <= 2) {
                extension = 0;
            } else {
                strand.removeFirstPoint();
                extension += 1;
            }
        }
        // Runs on every path that gets this far, including the clamped case.
        strand.updateFirstSegmentExtension(extension);
    }

    /** MAGNETIC shows whether the hose's far end is a magnetic connector this winch can power. */
    private void updateMagnetic() {
        final boolean magnetic = hoseHolder.getPartner() instanceof MagneticHoseConnectorBlockEntity;
        // The block is set only on a change, so there is no block update every tick.
        if (getBlockState().getValue(HoseWinchBlock.MAGNETIC) != magnetic)
            level.setBlock(worldPosition, getBlockState().setValue(HoseWinchBlock.MAGNETIC, magnetic), Block.UPDATE_CLIENTS);
    }

    public boolean isPowered() {
        return getBlockState().getValue(HoseWinchBlock.POWERED);
    }

    public float getClientAngle(final float partialTicks) {
        return clientAngle.getValue(partialTicks);
    }

    @Override
    protected void write(final CompoundTag tag, final HolderLookup.Provider registries, final boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        // Packets carry only what client effects need; disk saves carry only the port handler's
        // state.
        if (clientPacket) {
            tag.putInt("Flow", flow);
            tag.putBoolean("Spraying", spraying);
            // An empty fluid writes no tag. On read, the missing compound parses back to an empty
            // stack.
            if (!fluid.isEmpty()) tag.put("HoseFluid", fluid.save(registries));
        } else {
            portHandler.write(tag, registries);
        }
    }

    @Override
    protected void read(final CompoundTag tag, final HolderLookup.Provider registries, final boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        if (clientPacket) {
            flow = tag.getInt("Flow");
            spraying = tag.getBoolean("Spraying");
            fluid = FluidStack.parseOptional(registries, tag.getCompound("HoseFluid"));
        } else {
            portHandler.read(tag, registries);
        }
    }

    @Override
    public void invalidate() {
        super.invalidate();
        // Lets the port handler drop what it holds when the block entity goes away.
        portHandler.release();
    }

    @Override
    public AABB getRenderBoundingBox() {
        final var strand = hoseHolder.ownsRope() ? hoseHolder.getClientStrand() : null;
        // Covers the whole hose, so it still renders when the winch itself is off-screen.
        return strand != null ? strand.getBounds().inflate(HoseConnectorBlockEntity.RENDER_BOUNDING_BOX_INFLATION) : super.getRenderBoundingBox();
    }

    @Override
    public boolean addToGoggleTooltip(final List<Component> tooltip, final boolean isPlayerSneaking) {
        final boolean stress = super.addToGoggleTooltip(tooltip, isPlayerSneaking);
        // The flow tooltip is the first operand, so it is always added; the result is true if
        // either part added lines.
        return HoseGoggles.addFlowTooltip(tooltip, this) || stress;
    }

    @Override
    public RopeStrandHolderBehavior getBehavior() {
        return hoseHolder;
    }

    /** On the grabber side, out along FACING. */
    @Override
    public Vec3 getAttachmentPoint(final BlockPos pos, final BlockState state) {
        final Direction facing = state.getValue(HoseWinchBlock.FACING);
        // Example: facing UP puts the point at the centre plus (0, 0.25, 0).
        return pos.getCenter().add(facing.getStepX() * ATTACHMENT_OFFSET, facing.getStepY() * ATTACHMENT_OFFSET, facing.getStepZ() * ATTACHMENT_OFFSET);
    }

    @Override
    public HoseHolderBehavior getHoseHolder() {
        return hoseHolder;
    }

    @Override
    public HosePortHandler getPortHandler() {
        return portHandler;
    }

    /** The pipe is the fluid port; the shaft sits opposite it. */
    @Override
    public Direction getPortDirection() {
        return HoseWinchBlock.getPipeDirection(getBlockState());
    }

    @Override
    public void setHoseFlow(final int flow) {
        // On the server, the next tick overwrites this with the port handler's flow.
        this.flow = flow;
    }

    @Override
    public int getHoseFlow() {
        return flow;
    }
}
