// Stand-in for Create's AllBlockEntityTypes: the block entity types of Create's own backtank and pipe blocks.
package com.simibubi.create;

import com.simibubi.create.content.equipment.armor.BacktankBlockEntity;
import com.simibubi.create.content.fluids.pipes.FluidPipeBlockEntity;

import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class AllBlockEntityTypes {

    public static final Supplier<BlockEntityType<FluidPipeBlockEntity>> FLUID_PIPE = new Supplier<>() {
        private BlockEntityType<FluidPipeBlockEntity> type;

        @Override
        public synchronized BlockEntityType<FluidPipeBlockEntity> get() {
            if (type == null) type = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, Create.asResource("fluid_pipe"),
                    BlockEntityType.Builder.<FluidPipeBlockEntity>of((pos, state) -> new FluidPipeBlockEntity(get(), pos, state),
                            AllBlocks.FLUID_PIPE.get()).build(null));
            return type;
        }
    };

    public static final Supplier<BlockEntityType<BacktankBlockEntity>> BACKTANK = new Supplier<>() {
        private BlockEntityType<BacktankBlockEntity> type;

        @Override
        public synchronized BlockEntityType<BacktankBlockEntity> get() {
            if (type == null) type = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, Create.asResource("backtank"),
                    BlockEntityType.Builder.<BacktankBlockEntity>of((pos, state) -> new BacktankBlockEntity(get(), pos, state),
                            AllBlocks.COPPER_BACKTANK.get(), AllBlocks.NETHERITE_BACKTANK.get()).build(null));
            return type;
        }
    };
}
