// Stand-in for Create's AllBlocks: the Create blocks this mod names, made (and registered under create:) on first use.
package com.simibubi.create;

import com.simibubi.create.content.equipment.armor.BacktankBlock;
import com.simibubi.create.content.equipment.armor.BacktankItem;
import com.simibubi.create.content.fluids.pipes.FluidPipeBlock;
import com.simibubi.create.content.processing.basin.BasinBlock;

import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class AllBlocks {

    public static final Entry<BacktankBlock> COPPER_BACKTANK = new Entry<>("copper_backtank",
            () -> new BacktankBlock(BlockBehaviour.Properties.of()),
            block -> new BacktankItem.BacktankBlockItem(block, AllItems.COPPER_BACKTANK::get, new Item.Properties()));
    public static final Entry<BacktankBlock> NETHERITE_BACKTANK = new Entry<>("netherite_backtank",
            () -> new BacktankBlock(BlockBehaviour.Properties.of()),
            block -> new BacktankItem.BacktankBlockItem(block, AllItems.NETHERITE_BACKTANK::get, new Item.Properties()));
    public static final Entry<Block> FLUID_TANK = new Entry<>("fluid_tank",
            () -> new Block(BlockBehaviour.Properties.of()), block -> new BlockItem(block, new Item.Properties()));
    public static final Entry<FluidPipeBlock> FLUID_PIPE = new Entry<>("fluid_pipe",
            () -> new FluidPipeBlock(BlockBehaviour.Properties.of()), block -> new BlockItem(block, new Item.Properties()));
    public static final Entry<BasinBlock> BASIN = new Entry<>("basin",
            () -> new BasinBlock(BlockBehaviour.Properties.of()), block -> new BlockItem(block, new Item.Properties()));
    public static final Entry<Block> ROPE = new Entry<>("rope",
            () -> new Block(BlockBehaviour.Properties.of()), block -> new BlockItem(block, new Item.Properties()));

    /** A Create block with its block item, made on first use. */
    public static final class Entry<T extends Block> implements Supplier<T>, ItemLike {
        private final String name;
        private final Supplier<T> factory;
        private final Function<T, Item> itemFactory;
        private T block;
        private Item item;

        Entry(String name, Supplier<T> factory, Function<T, Item> itemFactory) {
            this.name = name;
            this.factory = factory;
            this.itemFactory = itemFactory;
        }

        /**
         * Registers the block, and then its item, on the first call; Create's Registrate registers
         * all its blocks and items during mod loading.
         */
        @Override
        public synchronized T get() {
            if (block == null) {
                block = Registry.register(BuiltInRegistries.BLOCK, Create.asResource(name), factory.get());
                asItem();
            }
            return block;
        }

        @Override
        public synchronized Item asItem() {
            get();
            if (item == null) {
                Item made = itemFactory.apply(block);
                String itemName = made instanceof BacktankItem.BacktankBlockItem ? name + "_placeable" : name;
                item = Registry.register(BuiltInRegistries.ITEM, Create.asResource(itemName), made);
            }
            return item;
        }

        public BlockState getDefaultState() {
            return get().defaultBlockState();
        }

        public boolean has(BlockState state) {
            return state.is(get());
        }

        public boolean isIn(ItemStack stack) {
            return stack.is(asItem());
        }

        public String getName() {
            return name;
        }
    }
}
