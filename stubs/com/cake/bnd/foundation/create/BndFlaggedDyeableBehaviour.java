// Stand-in for Bits'n'Dyes' BndFlaggedDyeableBehaviour: a dyeable behaviour that is on only while its config flag is.
package com.cake.bnd.foundation.create;

import com.kipti.bnb.content.decoration.dyeable.simple.SimpleDyeableBehaviour;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import java.util.function.Supplier;

public class BndFlaggedDyeableBehaviour extends SimpleDyeableBehaviour {
    private final Supplier<? extends Supplier<Boolean>> flag;

    public BndFlaggedDyeableBehaviour(SmartBlockEntity be, Supplier<? extends Supplier<Boolean>> flag) {
        super(be);
        this.flag = flag;
    }

    @Override
    public boolean isDyeingEnabled() {
        return this.flag.get().get();
    }
}
