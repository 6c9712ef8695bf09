// Stand-in for Create's PackageEntity: a thrown/placed package carrying its box item.
package com.simibubi.create.content.logistics.box;

import com.simibubi.create.Create;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class PackageEntity extends LivingEntity {

    public static final EntityType<PackageEntity> TYPE = Registry.register(BuiltInRegistries.ENTITY_TYPE, Create.asResource("package"),
            EntityType.Builder.<PackageEntity>of(PackageEntity::new, MobCategory.MISC).sized(1, 1).build("package"));

    public ItemStack box = ItemStack.EMPTY;

    public PackageEntity(EntityType<? extends PackageEntity> type, Level level) {
        super(type, level);
    }

    public static PackageEntity fromItemStack(Level world, Vec3 position, ItemStack itemstack) {
        PackageEntity packageEntity = TYPE.create(world);
        packageEntity.setPos(position);
        packageEntity.setBox(itemstack);
        return packageEntity;
    }

    public ItemStack getBox() {
        return box;
    }

    public void setBox(ItemStack box) {
        // This stub only stores a copy; Create's package entity also refreshes its dimensions to
        // fit the box.
        this.box = box.copy();
    }
}
