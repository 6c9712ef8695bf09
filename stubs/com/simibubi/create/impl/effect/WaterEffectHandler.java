// Stand-in for Create's open pipe water effect: water poured into an area puts out burning entities and fire blocks there.
package com.simibubi.create.impl.effect;

import com.simibubi.create.api.effect.OpenPipeEffectHandler;
import com.simibubi.create.api.registry.SimpleRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.fluids.FluidStack;

public class WaterEffectHandler implements OpenPipeEffectHandler {

    /** Create registers its fluids' effects as it starts; on this host, when the registry is first used. */
    public static SimpleRegistry<Fluid, OpenPipeEffectHandler> registerDefaults(SimpleRegistry<Fluid, OpenPipeEffectHandler> registry) {
        registry.register(Fluids.WATER, new WaterEffectHandler());
        return registry;
    }

    @Override
    public void apply(Level level, AABB area, FluidStack fluid) {
        for (Entity entity : level.getEntitiesOfClass(Entity.class, area, Entity::isOnFire)) entity.clearFire();
        BlockPos.betweenClosedStream(area).map(BlockPos::immutable).toList().forEach(pos -> {
            if (level.getBlockState(pos).getBlock() instanceof BaseFireBlock) level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
        });
    }
}
