// Stand-in for Create's BacktankItem: chest armor holding air; placing it puts down its block item.
package com.simibubi.create.content.equipment.armor;

import com.simibubi.create.AllDataComponents;

import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;

public class BacktankItem extends ArmorItem {

    protected final ResourceLocation textureLoc;
    private final Supplier<BacktankBlockItem> blockItem;

    public BacktankItem(Holder<ArmorMaterial> material, Item.Properties properties, ResourceLocation textureLoc,
                        Supplier<BacktankBlockItem> placeable) {
        super(material, ArmorItem.Type.CHESTPLATE, properties.stacksTo(1));
        this.textureLoc = textureLoc;
        this.blockItem = placeable;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        return blockItem.get().useOn(context);
    }

    public Block getBlock() {
        return blockItem.get().getBlock();
    }

    @Override
    public boolean isBarVisible(ItemStack stack) {
        return true;
    }

    @Override
    public int getBarWidth(ItemStack stack) {
        return Math.round(13.0F * Mth.clamp(stack.getOrDefault(AllDataComponents.BACKTANK_AIR, 0)
                / (float) BacktankUtil.maxAir(stack), 0, 1));
    }

    @Override
    public int getBarColor(ItemStack stack) {
        return 0xEFEFEF;
    }

    public ResourceLocation getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, ArmorMaterial.Layer layer,
                                            boolean innerModel) {
        return ResourceLocation.fromNamespaceAndPath(textureLoc.getNamespace(),
                "textures/models/armor/" + textureLoc.getPath() + "_layer_" + (innerModel ? 2 : 1) + ".png");
    }

    /** The block item that places the backtank; it names and stands for the wearable item. */
    public static class BacktankBlockItem extends BlockItem {
        private final Supplier<Item> actualItem;

        public BacktankBlockItem(Block block, Supplier<Item> actualItem, Item.Properties properties) {
            super(block, properties);
            this.actualItem = actualItem;
        }

        public Item getActualItem() {
            return actualItem.get();
        }

        @Override
        public String getDescriptionId() {
            return getActualItem().getDescriptionId();
        }
    }
}
