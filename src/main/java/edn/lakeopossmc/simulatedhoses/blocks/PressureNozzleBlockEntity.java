package edn.lakeopossmc.simulatedhoses.blocks;

import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import edn.lakeopossmc.simulatedhoses.HoseFluids;
import edn.lakeopossmc.simulatedhoses.client.NozzleSpray;
import edn.lakeopossmc.simulatedhoses.client.NozzleSpraySound;
import edn.lakeopossmc.simulatedhoses.fluids.PlantFoodSounds;
import edn.lakeopossmc.simulatedhoses.hose.HoseGoggles;
import edn.lakeopossmc.simulatedhoses.hose.HoseGrabHandler;
import edn.lakeopossmc.simulatedhoses.hose.NozzleClouds;
import edn.lakeopossmc.simulatedhoses.hose.NozzleConsumingEffects;
import edn.lakeopossmc.simulatedhoses.hose.NozzleDyeing;
import edn.lakeopossmc.simulatedhoses.hose.NozzleGrowth;
import edn.lakeopossmc.simulatedhoses.hose.NozzleJet;
import edn.lakeopossmc.simulatedhoses.hose.NozzleProcessing;
import edn.lakeopossmc.simulatedhoses.hose.NozzleSprayEffects;
import edn.lakeopossmc.simulatedhoses.hose.SpraySource;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

import org.jetbrains.annotations.Nullable;

/**
 * A pressure nozzle fed through an {@link IFluidHandler} on its back.
 *
 * <p>The fluid never rests here: the intake has no tank, and what arrives
 * each tick is sprayed while the trigger is held.
 */
public class PressureNozzleBlockEntity extends SmartBlockEntity
        implements IHaveGoggleInformation, SpraySource {

    /** The flow per tick at which the spray reaches full strength and the
     *  cog its top speed. */
    public static final float FULL_FLOW = 250f;

    /** What the intake takes per tick. */
    private static final int MAX_INTAKE = 250;

    /** Minimum ticks between flow syncs that are not edges. */
    private static final int SYNC_INTERVAL = 10;

    /** Cog spin, in degrees per tick, at the lowest flow. */
    public static final float MIN_SPIN = 3f;
    /** Cog spin, in degrees per tick, at full flow. */
    public static final float MAX_SPIN = 40f;

    /** Easing factor: how much of the gap to the spin target each tick
     *  closes. */
    public static final float SPIN_EASE = 0.15f;

    /** How far the body presses in on trigger pull, in pixels. The tip
     *  presses as far as the body plus a flow-scaled extra between
     *  {@link #TIP_EXTRA_MIN} and {@link #TIP_EXTRA_MAX}. */
    public static final float NOZZLE_PRESS = 1f;
    public static final float TIP_EXTRA_MIN = 1f;
    public static final float TIP_EXTRA_MAX = 2f;

    /** How much of the gap to the press target each tick closes. */
    public static final float PRESS_EASE = 0.45f;

    /** Distance of the tip face along the facing, 10/16. */
    private static final double TIP_FACE = 0.625;
    /** Distance along the facing where the jet starts, 17/32. */
    private static final double JET_START = 0.53125;

    private final IFluidHandler intake = new Intake();
    /** Processing progress on whatever the jet hits. */
    private final NozzleProcessing.BlockProgress spoutProgress = new NozzleProcessing.BlockProgress();
    /** Progress of the clouds the spray raises. */
    private final NozzleClouds.Progress cloudProgress = new NozzleClouds.Progress();
    /** Progress of the effects of the sprayed fluid being consumed. */
    private final NozzleConsumingEffects.Progress consumingProgress = new NozzleConsumingEffects.Progress();
    /** Progress of the growth the jet drives. */
    private final NozzleGrowth.Progress growthProgress = new NozzleGrowth.Progress();

    /**
     * Set each server tick. It gates fill, so no fluid is counted while the trigger is up.
     */
    private boolean triggered;
    /** The game tick {@link #flowNow} belongs to. */
    private long flowTick = -1;
    /** Accumulated this tick: everything the intake took, capped at {@link #MAX_INTAKE}. */
    private int flowNow;
    /** What the previous tick took, if it was the tick just before. */
    private int flowPrevious;
    /** What this tick sprays, also synced for the client and the goggle readout. */
    private int flow;
    /** What the client last heard. */
    private int lastSyncedFlow;
    /** One unit of the last fluid received, for the spray. Never drained,
     *  and {@link FluidStack#EMPTY} until the first fill. */
    private FluidStack fluid = FluidStack.EMPTY;
    /** The fluid last shipped, so a fluid change costs a sync too. */
    private FluidStack lastSyncedFluid = FluidStack.EMPTY;
    /** Whether the trigger is held and fluid flows this tick. */
    private boolean spraying;
    private boolean lastSyncedSpraying;
    private int syncTimer;
    /** Cog spin; the previous angle is kept for interpolation. */
    private float cogAngle, cogAnglePrevious;
    private float cogSpeed;
    /** Trigger press of the body and the tip, eased toward their targets in
     *  {@link #tickAnimation}. */
    private float nozzlePress, nozzlePressPrevious;
    private float tipPress, tipPressPrevious;

    public PressureNozzleBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    public Direction getFacing() {
        return getBlockState().getValue(PressureNozzleBlock.FACING);
    }

    public @Nullable IFluidHandler getIntake(@Nullable Direction side) {
        // Only the back face, or an unsided query, gets the intake.
        return side != null && side != getFacing().getOpposite() ? null : this.intake;
    }

    /** The block behind the nozzle, where the hose connector sits. */
    public BlockPos getConnectorPos() {
        return worldPosition.relative(getFacing().getOpposite());
    }

    /** The connector behind the nozzle, if its port faces this nozzle. */
    public @Nullable HoseConnectorBlockEntity getConnector() {
        // A connector is used only if its port points the way this nozzle faces.
        return level != null && level.getBlockEntity(getConnectorPos()) instanceof HoseConnectorBlockEntity c
                && c.getPortDirection() == getFacing() ? c : null;
    }

    /**
     * The nozzle at a carried grab point, whether that point is the nozzle
     * itself or its connector.
     */
    public static @Nullable PressureNozzleBlockEntity forCarried(Level level, BlockPos pos) {
        BlockEntity be = level.getBlockEntity(pos);
        // The nozzle itself is checked before a connector at the same position.
        if (be instanceof PressureNozzleBlockEntity n) return n;
        if (be instanceof HoseConnectorBlockEntity c) return c.getNozzle();
        return null;
    }

    @Override
    public void tick() {
        super.tick();
        if (level.isClientSide) {
            tickAnimation();
            // The jet from the tip, client-side only.
            if (spraying) {
                // The jet starts at the tip face (10/16) pulled back by the tip press in pixels. A
                // tip press near 3 puts it at about 0.4375.
                NozzleSpray.tick(level, worldPosition, getFacing(), TIP_FACE - tipPress / 16.0, fluid, this.flow, FULL_FLOW);
                processingParticles();
                NozzleSpraySound.tick(this);
            }
            return;
        }
        // The trigger is read before the flow so that fills later this tick check the current
        // trigger state.
        this.triggered = HoseGrabHandler.isTriggerHeld(level, worldPosition, getConnectorPos());
        this.flow = getFlowThisTick();
        // Flow without the trigger, or the trigger without flow, does not spray.
        this.spraying = this.triggered && this.flow > 0;
        syncIfNeeded();
        // Only a held trigger with fluid flowing sprays.
        if (this.spraying && level instanceof ServerLevel serverLevel) sprayAt(serverLevel);
    }

    /** Client-side particles where the jet lands. */
    private void processingParticles() {
        // Flow is scaled to 0..1 against full strength. A flow of 125 gives 0.5.
        double fraction = Mth.clamp(this.flow / FULL_FLOW, 0f, 1f);
        NozzleJet.Aim aim = NozzleJet.aim(level, worldPosition, getFacing(), JET_START);
        NozzleJet.Impact impact = NozzleJet.trace(level, aim, fraction, null);
        if (impact == null) return;
        NozzleProcessing.spawnParticles(level, impact, fluid);
        // Plant food now and then squishes where it lands, scaled by flow.
        if (fluid.is(HoseFluids.PLANT_FOOD.get()) && level.random.nextFloat() < LANDING_SQUISH_CHANCE) {
            // Rises from 0.5 with no flow to 0.8 at full flow.
            PlantFoodSounds.squishLocal(level, impact.point(), 0.5f + (float) fraction * 0.3f);
        }
    }

    /** The chance per tick that landing plant food squishes. */
    private static final float LANDING_SQUISH_CHANCE = 0.1f;

    /** Applies the jet's effects where it lands. */
    private void sprayAt(ServerLevel level) {
        double fraction = Mth.clamp(this.flow / FULL_FLOW, 0f, 1f);
        NozzleJet.Aim aim = NozzleJet.aim(level, worldPosition, getFacing(), JET_START);
        Player carrier = HoseGrabHandler.getCarrier(level, worldPosition);
        // The carrier may be holding the connector rather than the nozzle.
        if (carrier == null) carrier = HoseGrabHandler.getCarrier(level, getConnectorPos());
        NozzleJet.Impact impact = NozzleJet.trace(level, aim, fraction, carrier);
        if (impact == null) return;
        NozzleSprayEffects.apply(level, impact, fluid);
        NozzleSprayEffects.push(impact, fraction);
        NozzleProcessing.apply(level, impact, fluid, this.flow, spoutProgress);
        NozzleClouds.apply(level, impact, fluid, this.flow, carrier, cloudProgress);
        NozzleConsumingEffects.apply(level, impact, fluid, this.flow, consumingProgress);
        NozzleGrowth.apply(level, impact, fluid, this.flow, carrier, growthProgress);
        NozzleDyeing.apply(level, impact, fluid, this.flow);
    }

    /**
     * Starts a new count on the first fill of a tick, keeping the last
     * count as the previous one only if it belongs to the tick just before.
     */
    private void rollFlow() {
        long now = level.getGameTime();
        if (now != this.flowTick) {
            // Keeps the old count only if it is from the tick just before. Count 180 at tick 100,
            // first fill at tick 101: previous is 180. First fill at tick 103: previous is 0.
            this.flowPrevious = now - this.flowTick == 1 ? this.flowNow : 0;
            this.flowTick = now;
            this.flowNow = 0;
        }
    }

    /**
     * This tick's flow: the larger of this and the previous tick's intake,
     * since fills may land before or after this block ticks. A gap of more
     * than one tick reads as no flow.
     */
    private int getFlowThisTick() {
        long now = level.getGameTime();
        // Fills already landed this tick. The larger count wins so that fills landing after this
        // block ticks still count. This tick 0 and previous 250 read as 250.
        if (now == this.flowTick) return Math.max(this.flowNow, this.flowPrevious);
        // No fill yet this tick. Last tick's count is used only if it was exactly one tick ago; an
        // older count reads as 0.
        return now - this.flowTick == 1 ? this.flowNow : 0;
    }

    // --- SpraySource

    /** The flow synced to the client. */
    public int getFlow() {
        return flow;
    }

    @Override
    public FluidStack getSprayFluid() {
        return fluid;
    }

    @Override
    public boolean isSpraying() {
        return spraying;
    }

    @Override
    public float getSprayFraction() {
        return Mth.clamp(flow / FULL_FLOW, 0f, 1f);
    }

    @Override
    public Vec3 getSprayTip() {
        // Measured at the unpressed tip face. The client jet instead starts back by the tip press.
        return NozzleJet.aim(level, worldPosition, getFacing(), TIP_FACE).start();
    }

    /**
     * The tankless handler the hose fills. It only counts what arrives on
     * the server while the trigger is held, up to {@link #MAX_INTAKE} per tick.
     */
    private final class Intake implements IFluidHandler {

        @Override
        public int getTanks() {
            return 1;
        }

        @Override
        public FluidStack getFluidInTank(int tank) {
            // Nothing is stored, so the tank always reads empty.
            return FluidStack.EMPTY;
        }

        @Override
        public int getTankCapacity(int tank) {
            // Reports one tick's intake as capacity, while the tank itself always reads empty.
            return MAX_INTAKE;
        }

        @Override
        public boolean isFluidValid(int tank, FluidStack stack) {
            // Any fluid is accepted.
            return true;
        }

        @Override
        public int fill(FluidStack resource, FluidAction action) {
            var self = PressureNozzleBlockEntity.this;
            // Fills are refused on the client and while the trigger is up. triggered is only
            // updated in the server tick, so fills before that tick see last tick's trigger.
            if (resource.isEmpty() || self.level == null || self.level.isClientSide
                    || !self.triggered) return 0;

            // Rolls the count even on a simulated fill, so a simulate in a new tick also sees the
            // full room.
            self.rollFlow();
            // Takes only the room left this tick. With 200 already taken, a 100 offer accepts 50.
            int accepted = Math.min(resource.getAmount(), MAX_INTAKE - self.flowNow);
            // Returns 0 once this tick's cap is reached, so the sender keeps the rest.
            if (accepted <= 0) return 0;

            if (action.execute()) {
                self.flowNow += accepted;
                // The stored fluid is replaced only when fluid or components differ. The amount of
                // 1 plays no part in this comparison or in the sync edge.
                if (!FluidStack.isSameFluidSameComponents(self.fluid, resource))
                    self.fluid = resource.copyWithAmount(1);
            }
            return accepted;
        }

        @Override
        public FluidStack drain(FluidStack resource, FluidAction action) {
            // The intake never gives fluid back.
            return FluidStack.EMPTY;
        }

        @Override
        public FluidStack drain(int maxDrain, FluidAction action) {
            return FluidStack.EMPTY;
        }
    }

    /** Client-side easing of the cog spin and the trigger press. */
    private void tickAnimation() {
        // Clamped so the spin and press targets stay within their ranges.
        float t = spraying ? Mth.clamp(flow / FULL_FLOW, 0f, 1f) : 0f;

        // --- Spin: eased toward a flow-scaled target, stopping when idle.
        float targetSpin = spraying ? Mth.lerp(t, MIN_SPIN, MAX_SPIN) : 0f;
        // Closes 15% of the gap each tick. From 0 toward 40, the first tick gives 6.
        cogSpeed += (targetSpin - cogSpeed) * SPIN_EASE;
        // Easing only approaches zero and never reaches it, so a near-zero speed is snapped to a
        // full stop.
        if (targetSpin == 0f && Math.abs(cogSpeed) < 0.01f) cogSpeed = 0f;

        cogAnglePrevious = cogAngle;
        cogAngle += cogSpeed;
        // Both angles are shifted together so the partial-tick lerp never swings across the wrap.
        // Speed is never negative, so only the upper bound needs wrapping.
        if (cogAngle >= 360f) {
            cogAngle -= 360f;
            cogAnglePrevious -= 360f;
        }

        // --- Press: body and tip ease in while spraying and back on release.
        // The tip's target is the body's plus the flow-scaled extra.
        nozzlePressPrevious = nozzlePress;
        tipPressPrevious = tipPress;
        float body = spraying ? NOZZLE_PRESS : 0f;
        // Full flow aims the tip at 3 pixels and the lowest flow at 2. The body aims at 1 pixel
        // either way.
        float tip = spraying ? NOZZLE_PRESS + Mth.lerp(t, TIP_EXTRA_MIN, TIP_EXTRA_MAX) : 0f;
        nozzlePress += (body - nozzlePress) * PRESS_EASE;
        tipPress += (tip - tipPress) * PRESS_EASE;
    }

    /** Cog angle interpolated for the partial tick, in degrees. */
    public float getCogAngle(float partialTicks) {
        return Mth.lerp(partialTicks, cogAnglePrevious, cogAngle);
    }

    /** Body press offset interpolated for the partial tick. See {@link #NOZZLE_PRESS}. */
    public float getNozzleOffset(float partialTicks) {
        return Mth.lerp(partialTicks, nozzlePressPrevious, nozzlePress);
    }

    /** Tip press offset interpolated for the partial tick. */
    public float getTipOffset(float partialTicks) {
        return Mth.lerp(partialTicks, tipPressPrevious, tipPress);
    }

    /** Syncs at once on an edge (flow starting or stopping, fluid, or
     *  spraying state); other flow changes at most every
     *  {@link #SYNC_INTERVAL} ticks. */
    private void syncIfNeeded() {
        // Counts down only in server ticks, so the interval is in server ticks.
        if (syncTimer > 0) syncTimer--;
        // An edge is flow switching between zero and non-zero, a fluid change, or a spraying
        // change. A change from 100 to 120 is not an edge; a change from 100 to 0 is.
        boolean edge = (flow == 0) != (lastSyncedFlow == 0)
                || !FluidStack.isSameFluidSameComponents(fluid, lastSyncedFluid)
                || spraying != lastSyncedSpraying;
        // && binds tighter than ||, so an edge sends at once whatever the timer. A plain flow
        // change waits for the timer.
        if (edge || flow != lastSyncedFlow && syncTimer <= 0) {
            lastSyncedFlow = flow;
            lastSyncedFluid = fluid;
            lastSyncedSpraying = spraying;
            syncTimer = SYNC_INTERVAL;
            sendData();
        }
    }

    // --- NBT: client sync only ---

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        // Only client packets carry these values; nothing is written to disk. After a reload,
        // flow, fluid and trigger start from their defaults.
        if (clientPacket) {
            tag.putInt("Flow", flow);
            tag.putBoolean("Spraying", spraying);
            // An empty fluid is left out. On read the missing key gives an empty compound, which
            // parses to an empty stack.
            if (!fluid.isEmpty()) tag.put("HoseFluid", fluid.save(registries));
        }
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        if (clientPacket) {
            flow = tag.getInt("Flow");
            spraying = tag.getBoolean("Spraying");
            fluid = FluidStack.parseOptional(registries, tag.getCompound("HoseFluid"));
        }
    }

    // --- Goggles ---

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        // Without a matching connector the nozzle adds no tooltip lines.
        if (getConnector() == null) return false;
        HoseGoggles.addFlowLines(tooltip, flow);
        return true;
    }
}
