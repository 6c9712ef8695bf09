// Stand-in for Bits'n'Bobs' SimpleDyeableBehaviour: the common dyeable behaviour, found by its type.
package com.kipti.bnb.content.decoration.dyeable.simple;

import com.kipti.bnb.content.decoration.dyeable.BaseDyeableBehaviour;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

public class SimpleDyeableBehaviour extends BaseDyeableBehaviour {
    public static final BehaviourType<SimpleDyeableBehaviour> TYPE = new BehaviourType<>("simple_dyeable");

    public SimpleDyeableBehaviour(SmartBlockEntity be) {
        super(be);
    }

    @Override
    public BehaviourType<?> getType() {
        return TYPE;
    }

    @Nullable
    public static DyeColor getDyeColor(@Nullable BlockEntity be) {
        SimpleDyeableBehaviour behaviour = be == null ? null : BlockEntityBehaviour.get(be, TYPE);
        return behaviour == null ? null : behaviour.getColor();
    }
}
