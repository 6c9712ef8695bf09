// Stand-in for Minecraft's Bootstrap: loads the vanilla entry holders so their entries sit in the registries.
package net.minecraft.server;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;

public final class Bootstrap {
    private static boolean done;

    private Bootstrap() {}

    /**
     * Only initialises these holder classes, while Minecraft's bootstrap also registers dispenser
     * behaviours and freezes the built-in registries.
     */
    public static synchronized void bootStrap() {
        if (done) return;
        done = true;
        for (Class<?> holder : new Class<?>[]{SoundEvents.class, ParticleTypes.class, DataComponents.class,
                Fluids.class, Blocks.class, Items.class, EntityType.class, FluidTags.class, BlockTags.class, ItemTags.class}) {
            try {
                Class.forName(holder.getName(), true, holder.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
