// Stand-in for Create's BacktankRenderer: picks the copper or netherite cog and shaft partial models.
package com.simibubi.create.content.equipment.armor;

import com.simibubi.create.AllBlocks;
import com.simibubi.create.AllPartialModels;
import com.simibubi.create.content.kinetics.base.KineticBlockEntityRenderer;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.level.block.state.BlockState;

public class BacktankRenderer extends KineticBlockEntityRenderer<BacktankBlockEntity> {

    /**
     * No render override here; Create's renderer also draws the turning cogs and shaft models.
     */
    public BacktankRenderer(BlockEntityRendererProvider.Context context) {
        super(context);
    }

    public static PartialModel getCogsModel(BlockState state) {
        return AllBlocks.NETHERITE_BACKTANK.has(state) ? AllPartialModels.NETHERITE_BACKTANK_COGS : AllPartialModels.COPPER_BACKTANK_COGS;
    }

    public static PartialModel getShaftModel(BlockState state) {
        return AllBlocks.NETHERITE_BACKTANK.has(state) ? AllPartialModels.NETHERITE_BACKTANK_SHAFT : AllPartialModels.COPPER_BACKTANK_SHAFT;
    }
}
