package edn.lakeopossmc.simulatedhoses.backtank;

import com.simibubi.create.content.equipment.armor.BacktankBlockEntity;

import edn.lakeopossmc.simulatedhoses.HoseDataComponents;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.SimpleFluidContent;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;

import org.jetbrains.annotations.Nullable;

/**
 * Two fluid tanks standing in for Create's air, exposed through {@link BacktankTanks}.
 */
public class FluidBacktankBlockEntity extends BacktankBlockEntity {

    /** How many tanks the block entity stores. */
    public static final int TANKS = 2;

    /**
     * NBT keys, matched by index to the tanks. Renaming one loses saved contents.
     */
    private static final String[] TANK_TAGS = {"Tank", "SecondTank"};

    /**
     * Always two tanks, even on a single-tank block. tankCount() limits what the handler exposes.
     */
    private final FluidTank[] tanks = {newTank(), newTank()};

    /** The tank drains are taken from: 0 or 1, or 2 for both. */
    private int feedTank = FluidBacktankItem.PULL_BOTH;

    public FluidBacktankBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    private FluidTank newTank() {
        // 4000 is only the starting capacity, until an enchantment level or a read resizes it.
        return new FluidTank(FluidBacktankItem.CAPACITY) {
            @Override
            protected void onContentsChanged() {
                setChanged();
                // level is null before placement. Syncs to clients go out from the server only.
                if (level != null && !level.isClientSide) sendData();
            }
        };
    }

    /** The tanks this block has; 1 when the block is not a fluid backtank. */
    public int tankCount() {
        return getBlockState().getBlock() instanceof FluidBacktankBlock backtank
                ? backtank.tankCount() : 1;
    }

    /** A handler over the block's tanks, from below or sideless only. */
    public @Nullable IFluidHandler getFluidHandler(@Nullable Direction side) {
        if (side != null && side != Direction.DOWN) return null;

        // A new handler on each call. It shares the tank objects but fixes the feed as of this
        // call. Copying tankCount() entries hides tank 1 on a single-tank block.
        return new BacktankTanks(ItemStack.EMPTY, feedTank, Arrays.copyOf(tanks, tankCount()));
    }

    /** Resizes every tank to the capacity for the enchantment level. */
    @Override
    public void setCapacityEnchantLevel(int capacityEnchantLevel) {
        super.setCapacityEnchantLevel(capacityEnchantLevel);
        int capacity = FluidBacktankItem.capacityFor(capacityEnchantLevel);
        // Every tank is resized, the unused one included, so all capacities stay equal.
        for (FluidTank tank : tanks) tank.setCapacity(capacity);
    }

    public int getCapacity() {
        // All tanks share one capacity, so tank 0 stands for them all.
        return tanks[0].getCapacity();
    }

    /** The fluid held in one tank. */
    public FluidStack getFluid(int tank) {
        return tanks[tank].getFluid();
    }

    /** Sets a tank's fluid directly, bypassing the handler's fill rules. */
    public void setFluid(int tank, FluidStack fluid) {
        // Stores a copy, so the caller's stack is not shared with the tank.
        tanks[tank].setFluid(fluid.copy());
        setChanged();
    }

    /** The tank drains are taken from, or 2 for both. */
    public int getFeedTank() {
        return feedTank;
    }

    public void setFeedTank(int feedTank) {
        // Wrapped into 0..2: 3 gives 0, -1 gives 2.
        this.feedTank = Math.floorMod(feedTank, FluidBacktankItem.PULL_MODES);
        setChanged();
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        // Both tanks are always written, empty or not.
        for (int i = 0; i < TANKS; i++) tag.put(TANK_TAGS[i], tanks[i].writeToNBT(registries, new CompoundTag()));
        tag.putInt("Feed", feedTank);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        // Size the tanks by the enchantment before loading their contents.
        for (int i = 0; i < TANKS; i++) {
            tanks[i].setCapacity(FluidBacktankItem.capacityFor(tag.getInt("CapacityEnchantment")));
            tanks[i].readFromNBT(registries, tag.getCompound(TANK_TAGS[i]));
        }
        // Untagged means both.
        feedTank = tag.contains("Feed") ? tag.getInt("Feed") : FluidBacktankItem.PULL_BOTH;
    }

    @Override
    protected void applyImplicitComponents(DataComponentInput componentInput) {
        super.applyImplicitComponents(componentInput);
        for (int i = 0; i < TANKS; i++) {
            // A missing component empties that tank.
            tanks[i].setFluid(componentInput.getOrDefault(FluidBacktankItem.component(i).get(),
                    SimpleFluidContent.EMPTY).copy());
        }
        // A missing feed means both.
        feedTank = componentInput.getOrDefault(HoseDataComponents.BACKTANK_FEED.get(), FluidBacktankItem.PULL_BOTH);
    }

    @Override
    protected void collectImplicitComponents(DataComponentMap.Builder components) {
        super.collectImplicitComponents(components);
        for (int i = 0; i < TANKS; i++) {
            // Empty tanks and feed 2 leave no component, matching the sparse item storage.
            if (!tanks[i].isEmpty()) {
                components.set(FluidBacktankItem.component(i).get(), SimpleFluidContent.copyOf(tanks[i].getFluid()));
            }
        }
        if (feedTank != FluidBacktankItem.PULL_BOTH) {
            components.set(HoseDataComponents.BACKTANK_FEED.get(), feedTank);
        }
    }
}
