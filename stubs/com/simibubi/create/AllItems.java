// Stand-in for Create's AllItems: the Create items this mod names, made (and registered under create:) on first use, and a package item registered at load.
package com.simibubi.create;

import com.simibubi.create.content.equipment.armor.AllArmorMaterials;
import com.simibubi.create.content.equipment.armor.BacktankItem;
import com.simibubi.create.content.logistics.box.PackageItem;

import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ArmorMaterials;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public class AllItems {

    public static final Entry<BacktankItem> COPPER_BACKTANK = new Entry<>("copper_backtank",
            () -> new BacktankItem(AllArmorMaterials.COPPER, new Item.Properties(), Create.asResource("copper_diving"),
                    () -> (BacktankItem.BacktankBlockItem) AllBlocks.COPPER_BACKTANK.asItem()));
    public static final Entry<BacktankItem> NETHERITE_BACKTANK = new Entry<>("netherite_backtank",
            () -> new BacktankItem(ArmorMaterials.NETHERITE, new Item.Properties().fireResistant(), Create.asResource("netherite_diving"),
                    () -> (BacktankItem.BacktankBlockItem) AllBlocks.NETHERITE_BACKTANK.asItem()));
    /**
     * A plain item that stacks to one, without the reach bonus that Create's extendo grip gives
     * its holder.
     */
    public static final Entry<Item> EXTENDO_GRIP = new Entry<>("extendo_grip", () -> new Item(new Item.Properties().stacksTo(1)));

    /** What Create registers when it loads beyond the entries above: one of its package items. */
    public static void register() {
        Registry.register(BuiltInRegistries.ITEM, Create.asResource("cardboard_package_12x12"), new PackageItem(new Item.Properties(), 12, 12));
    }

    /** A Create item, made on first use. */
    public static final class Entry<T extends Item> implements Supplier<T>, ItemLike {
        private final String name;
        private final Supplier<T> factory;
        private T item;

        Entry(String name, Supplier<T> factory) {
            this.name = name;
            this.factory = factory;
        }

        /**
         * Registers the item on the first call; Create's Registrate registers its items during mod
         * loading.
         */
        @Override
        public synchronized T get() {
            if (item == null) item = Registry.register(BuiltInRegistries.ITEM, getId(), factory.get());
            return item;
        }

        @Override
        public Item asItem() {
            return get();
        }

        public boolean isIn(ItemStack stack) {
            return stack.is(get());
        }

        public ResourceLocation getId() {
            return Create.asResource(name);
        }
    }
}
