// Stand-in for Create's KineticBlockEntity: a speed set by a caller (or passed on by RotationPropagator), plain stress sums.
package com.simibubi.create.content.kinetics.base;

import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;
import com.simibubi.create.api.stress.BlockStressValues;
import com.simibubi.create.content.kinetics.KineticNetwork;
import com.simibubi.create.content.kinetics.RotationPropagator;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class KineticBlockEntity extends SmartBlockEntity implements IHaveGoggleInformation {

    protected float speed;
    protected @Nullable BlockPos source;
    protected @Nullable Long network;
    protected boolean overStressed;
    protected float lastStressApplied;
    protected float lastCapacityProvided;
    protected KineticEffectHandler effects;

    public KineticBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        effects = new KineticEffectHandler(this);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    @Override
    public void initialize() {
        super.initialize();
        if (level != null && !level.isClientSide) attachKinetics();
    }

    @Override
    public void tick() {
        super.tick();
        effects.tick();
        if (level != null && level.isClientSide) tickAudio();
    }

    /** Removed from the world (not unloaded): leaves its network and takes back the speed it gave its neighbours. */
    @Override
    public void remove() {
        if (level != null && !level.isClientSide) {
            if (hasNetwork()) KineticNetwork.of(level, network).remove(this);
            detachKinetics();
        }
        super.remove();
    }

    /**
     * This is empty, so no rotation sound is played. Create's version plays a looping sound for
     * noisy spinning components.
     */
    public void tickAudio() {
    }

    public float getSpeed() {
        return overStressed ? 0 : getTheoreticalSpeed();
    }

    public float getTheoreticalSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    /** Blocks per tick moved by something driven at this rpm. */
    public static float convertToLinear(float speed) {
        return speed / 512f;
    }

    public void onSpeedChanged(float previousSpeed) {
        effects.queueRotationIndicators();
    }

    public @Nullable BlockPos getSource() {
        return source;
    }

    public void setSource(BlockPos source) {
        this.source = source;
    }

    /** Drops a speed received from another block entity; a speed set directly by a caller (no source) is its own source and stays. */
    public void removeSource() {
        if (source == null) return;
        float previous = getSpeed();
        speed = 0;
        source = null;
        setNetwork(null);
        onSpeedChanged(previous);
    }

    public void attachKinetics() {
        RotationPropagator.handleAdded(level, worldPosition, this);
    }

    public void detachKinetics() {
        RotationPropagator.handleRemoved(level, worldPosition, this);
    }

    public boolean hasNetwork() {
        return network != null;
    }

    public @Nullable Long getNetworkId() {
        return network;
    }

    public void setNetwork(@Nullable Long network) {
        if (this.network != null && !this.network.equals(network) && level != null) KineticNetwork.of(level, this.network).remove(this);
        this.network = network;
        if (network != null && level != null) KineticNetwork.of(level, network).add(this);
        else overStressed = false;
    }

    public KineticNetwork getOrCreateNetwork() {
        if (network == null) setNetwork(worldPosition.asLong());
        return KineticNetwork.of(level, network);
    }

    public void updateFromNetwork(float maxStress, float currentStress) {
        boolean wasOverStressed = overStressed;
        overStressed = maxStress < currentStress;
        if (wasOverStressed != overStressed) sendData();
    }

    public boolean isOverStressed() {
        return overStressed;
    }

    public boolean isSpeedRequirementFulfilled() {
        BlockState state = getBlockState();
        if (!(state.getBlock() instanceof IRotate rotate)) return true;
        return Math.abs(getSpeed()) >= rotate.getMinimumRequiredSpeedLevel().getSpeedValue();
    }

    public float calculateStressApplied() {
        float impact = (float) BlockStressValues.getImpact(getBlockState().getBlock());
        this.lastStressApplied = impact;
        return impact;
    }

    public float calculateAddedStressCapacity() {
        float capacity = (float) BlockStressValues.getCapacity(getBlockState().getBlock());
        this.lastCapacityProvided = capacity;
        return capacity;
    }

    /** Positions rotation may travel to from here; callers add their custom links. */
    public List<BlockPos> addPropagationLocations(IRotate block, BlockState state, List<BlockPos> neighbours) {
        return neighbours;
    }

    /** Ratio for a custom link to target, 0 when there is none. */
    public float propagateRotationTo(KineticBlockEntity target, BlockState stateFrom, BlockState stateTo, BlockPos diff,
                                     boolean connectedViaAxes, boolean connectedViaCogs) {
        return 0;
    }

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        float impact = calculateStressApplied();
        if (impact == 0 || getSpeed() == 0) return false;
        tooltip.add(Component.literal("    ").append(Component.translatable("create.gui.goggles.kinetic_stats")));
        tooltip.add(Component.literal("     ").append(Component.translatable("create.tooltip.stressImpact")
                .withStyle(ChatFormatting.GRAY)));
        tooltip.add(Component.literal("     ").append(Component.literal(impact * Math.abs(getTheoreticalSpeed()) + "su")
                .withStyle(ChatFormatting.AQUA)));
        return true;
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        // Network is saved as a bare id here, and overstress as its own flag. Create saves a
        // network compound that holds the id with stress, capacity and size, and it works out
        // overstress from those values on load.
        tag.putFloat("Speed", speed);
        if (source != null) tag.put("Source", NbtUtils.writeBlockPos(source));
        if (network != null) tag.putLong("Network", network);
        if (overStressed) tag.putBoolean("Overstressed", true);
        super.write(tag, registries, clientPacket);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        speed = tag.getFloat("Speed");
        source = NbtUtils.readBlockPos(tag, "Source").orElse(null);
        network = tag.contains("Network") ? tag.getLong("Network") : null;
        overStressed = tag.getBoolean("Overstressed");
        super.read(tag, registries, clientPacket);
    }
}
