// Stand-in for Bits'n'Bobs' BaseDyeableBehaviour: a block-entity colour that is saved and synced.
package com.kipti.bnb.content.decoration.dyeable;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.DyeColor;

import org.jetbrains.annotations.Nullable;

public abstract class BaseDyeableBehaviour extends BlockEntityBehaviour {
    @Nullable
    private DyeColor color;

    protected BaseDyeableBehaviour(SmartBlockEntity be) {
        super(be);
    }

    @Nullable
    public DyeColor getColor() {
        return this.color;
    }

    public void setColor(@Nullable DyeColor color) {
        this.color = color;
        this.blockEntity.notifyUpdate();
    }

    public boolean isDyeingEnabled() {
        return true;
    }

    /** Dyes the block entity (the player-facing path); effects are left to the client. */
    protected void dye(DyeColor color, boolean playEffects) {
        this.setColor(color);
    }

    @Override
    public void write(CompoundTag nbt, HolderLookup.Provider registries, boolean clientPacket) {
        if (this.color != null) nbt.putString("Dye", this.color.getName());
    }

    @Override
    public void read(CompoundTag nbt, HolderLookup.Provider registries, boolean clientPacket) {
        this.color = nbt.contains("Dye") ? DyeColor.byName(nbt.getString("Dye"), null) : null;
    }
}
