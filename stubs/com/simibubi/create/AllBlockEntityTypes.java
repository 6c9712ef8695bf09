// Stand-in for Create's AllBlockEntityTypes: the block entity types of Create's own backtank, pipe and basin blocks.
package com.simibubi.create;

import com.simibubi.create.content.equipment.armor.BacktankBlockEntity;
import com.simibubi.create.content.fluids.pipes.FluidPipeBlockEntity;
import com.simibubi.create.content.processing.basin.BasinBlockEntity;

import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;

public class AllBlockEntityTypes {

    /** The basin type; like Create, it exposes the basin's fluid handler as a block capability. */
    public static final Supplier<BlockEntityType<BasinBlockEntity>> BASIN = new Supplier<>() {
        private BlockEntityType<BasinBlockEntity> type;

        // Registers the type on the first get() and not before, whereas Create's Registrate
        // registers its block entity types during mod loading.
        @Override
        public synchronized BlockEntityType<BasinBlockEntity> get() {
            if (type == null) {
                type = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, Create.asResource("basin"),
                        BlockEntityType.Builder.<BasinBlockEntity>of((pos, state) -> new BasinBlockEntity(get(), pos, state),
                                AllBlocks.BASIN.get()).build(null));
                new RegisterCapabilitiesEvent().registerBlockEntity(Capabilities.FluidHandler.BLOCK, type,
                        (be, side) -> be.getFluidHandler());
            }
            return type;
        }
    };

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
