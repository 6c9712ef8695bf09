// Stand-in for Create's AllPartialModels: the Create partial models this mod draws.
package com.simibubi.create;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class AllPartialModels {

    public static final PartialModel SHAFT_HALF = block("shaft_half");
    public static final PartialModel COPPER_BACKTANK_SHAFT = block("copper_backtank/block_shaft_input");
    public static final PartialModel COPPER_BACKTANK_COGS = block("copper_backtank/block_cogs");
    public static final PartialModel NETHERITE_BACKTANK_SHAFT = block("netherite_backtank/block_shaft_input");
    public static final PartialModel NETHERITE_BACKTANK_COGS = block("netherite_backtank/block_cogs");

    /** Package models by package item id (none here: no package items are registered). */
    public static final Map<ResourceLocation, PartialModel> PACKAGES = new HashMap<>();

    private static PartialModel block(String path) {
        return PartialModel.of(Create.asResource("block/" + path));
    }
}
