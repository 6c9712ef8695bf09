// Stand-in for Create's BacktankBlockEntity: a placed backtank that refills its air while a shaft turns it.
package com.simibubi.create.content.equipment.armor;

import com.simibubi.create.AllDataComponents;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

public class BacktankBlockEntity extends KineticBlockEntity {

    private int airLevel;
    private int airLevelTimer;
    private int capacityEnchantLevel;
    private DataComponentPatch componentPatch = DataComponentPatch.EMPTY;

    public BacktankBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** While turning, air rises by 1 to 5 a tick (faster above 100 rpm) up to the maximum. */
    @Override
    public void tick() {
        super.tick();
        // The waterlogged state is not checked here, while Create's backtank does not fill while
        // it is waterlogged.
        if (getSpeed() == 0 || level == null || level.isClientSide) return;
        int max = BacktankUtil.maxAir(capacityEnchantLevel);
        if (airLevel >= max) return;
        int increment = Mth.clamp(((int) Math.abs(getSpeed()) - 100) / 20, 1, 5);
        airLevel = Math.min(max, airLevel + increment);
        // Here airLevelTimer only spaces out syncs; Create's backtank uses it as a speed-dependent
        // pause between fills.
        if (airLevel == max || ++airLevelTimer % 8 == 0) sendData();
        setChanged();
    }

    public int getAirLevel() {
        return airLevel;
    }

    public void setAirLevel(int airLevel) {
        this.airLevel = airLevel;
        sendData();
    }

    public void setCapacityEnchantLevel(int capacityEnchantLevel) {
        this.capacityEnchantLevel = capacityEnchantLevel;
    }

    public DataComponentPatch getComponentPatch() {
        return componentPatch;
    }

    public void setComponentPatch(DataComponentPatch componentPatch) {
        this.componentPatch = componentPatch;
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        tag.putInt("Air", airLevel);
        tag.putInt("Timer", airLevelTimer);
        tag.putInt("CapacityEnchantment", capacityEnchantLevel);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        airLevel = tag.getInt("Air");
        airLevelTimer = tag.getInt("Timer");
        capacityEnchantLevel = tag.getInt("CapacityEnchantment");
    }

    @Override
    protected void applyImplicitComponents(DataComponentInput componentInput) {
        super.applyImplicitComponents(componentInput);
        airLevel = componentInput.getOrDefault(AllDataComponents.BACKTANK_AIR, 0);
    }

    @Override
    protected void collectImplicitComponents(DataComponentMap.Builder components) {
        super.collectImplicitComponents(components);
        components.set(AllDataComponents.BACKTANK_AIR, airLevel);
    }
}
