// Stand-in for Create's FanProcessingType: what a fan's air does to items and entities passing through a medium.
package com.simibubi.create.content.kinetics.fan.processing;

import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public interface FanProcessingType {

    boolean canProcess(ItemStack stack, Level level);

    /** The results of processing the whole stack, or null when nothing applies. */
    @Nullable
    List<ItemStack> process(ItemStack stack, Level level);

    void spawnProcessingParticles(Level level, Vec3 pos);

    void affectEntity(Entity entity, Level level);
}
