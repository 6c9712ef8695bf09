// Stand-in for Bits'n'Bobs' SimpleDyeableModelWrapper: a block model that keeps the per-colour sprite shifts.
package com.kipti.bnb.content.decoration.dyeable.simple;

import java.util.List;
import java.util.Map;

import net.createmod.catnip.render.SpriteShiftEntry;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.item.DyeColor;
import net.neoforged.neoforge.client.model.BakedModelWrapper;

public class SimpleDyeableModelWrapper extends BakedModelWrapper<BakedModel> {
    private final List<Map<DyeColor, SpriteShiftEntry>> shifts;

    @SafeVarargs
    public SimpleDyeableModelWrapper(BakedModel original, Map<DyeColor, SpriteShiftEntry>... shifts) {
        super(original);
        this.shifts = List.of(shifts);
    }
}
