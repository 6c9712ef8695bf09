// Stand-in for Simulated's AugerShaftBlockEntity: a kinetic shaft holding its item slot (saved with the block).
package dev.simulated_team.simulated.content.blocks.auger_shaft;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class AugerShaftBlockEntity extends KineticBlockEntity {
    private final AugerInventory inventory = new AugerInventory(1, this::notifyUpdate);

    public AugerShaftBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public AugerInventory getInventory() {
        return this.inventory;
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        ItemStack held = this.inventory.getItem(0);
        if (!held.isEmpty()) tag.put("Item", held.save(registries));
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        this.inventory.extractSlot(0, Integer.MAX_VALUE, false);
        if (tag.contains("Item")) this.inventory.insertSlot(ItemStack.parseOptional(registries, tag.getCompound("Item")), 0, false);
    }
}
