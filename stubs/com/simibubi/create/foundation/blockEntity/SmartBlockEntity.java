// Stand-in for Create's SmartBlockEntity: runs its behaviours (tick, lazy tick, read/write, destroy) and syncs.
package com.simibubi.create.foundation.blockEntity;

import com.cake.azimuth.registration.BehaviourApplicators;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public abstract class SmartBlockEntity extends BlockEntity {

    private final Map<BehaviourType<?>, BlockEntityBehaviour> behaviours = new LinkedHashMap<>();
    private boolean initialized;
    private boolean unloaded;
    private int lazyTickRate;
    private int lazyTickCounter;
    private AABB renderBoundingBox;

    public SmartBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        setLazyTickRate(10);
        List<BlockEntityBehaviour> list = new ArrayList<>();
        addBehaviours(list);
        // Azimuth hooks in here: behaviours other mods registered for this type join the block entity's own.
        list.addAll(BehaviourApplicators.create(this));
        for (BlockEntityBehaviour behaviour : list) behaviours.put(behaviour.getType(), behaviour);
    }

    public abstract void addBehaviours(List<BlockEntityBehaviour> behaviours);

    public void initialize() {
        forEachBehaviour(BlockEntityBehaviour::initialize);
        lazyTick();
    }

    public void tick() {
        if (!initialized && hasLevel()) {
            initialize();
            initialized = true;
        }
        if (lazyTickCounter-- <= 0) {
            lazyTickCounter = lazyTickRate;
            lazyTick();
        }
        forEachBehaviour(BlockEntityBehaviour::tick);
    }

    public void lazyTick() {
        forEachBehaviour(BlockEntityBehaviour::lazyTick);
    }

    public void setLazyTickRate(int slowTickRate) {
        this.lazyTickRate = slowTickRate;
        this.lazyTickCounter = slowTickRate;
    }

    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        forEachBehaviour(behaviour -> behaviour.write(tag, registries, clientPacket));
    }

    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        forEachBehaviour(behaviour -> behaviour.read(tag, registries, clientPacket));
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        write(tag, registries, false);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        read(tag, registries, false);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        write(tag, registries, true);
        return tag;
    }

    public void sendData() {
        if (level != null && !level.isClientSide) {
            BlockState state = getBlockState();
            level.sendBlockUpdated(worldPosition, state, state, 2 | 4 | 16);
        }
    }

    public void notifyUpdate() {
        setChanged();
        sendData();
    }

    public void destroy() {
        forEachBehaviour(BlockEntityBehaviour::destroy);
    }

    public void invalidate() {
        forEachBehaviour(BlockEntityBehaviour::unload);
    }

    public void remove() {
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        // Nothing in this stub sets unloaded, so every removal runs remove() and invalidate();
        // Create sets it on chunk unload so that unloading skips remove().
        if (!unloaded) {
            remove();
            invalidate();
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends BlockEntityBehaviour> T getBehaviour(BehaviourType<T> type) {
        return (T) behaviours.get(type);
    }

    public Collection<BlockEntityBehaviour> getAllBehaviours() {
        return behaviours.values();
    }

    public void forEachBehaviour(Consumer<BlockEntityBehaviour> action) {
        for (BlockEntityBehaviour behaviour : new ArrayList<>(behaviours.values())) action.accept(behaviour);
    }

    public AABB getRenderBoundingBox() {
        if (renderBoundingBox == null) renderBoundingBox = createRenderBoundingBox();
        return renderBoundingBox;
    }

    protected AABB createRenderBoundingBox() {
        return new AABB(worldPosition);
    }

    public void invalidateRenderBoundingBox() {
        renderBoundingBox = null;
    }
}
