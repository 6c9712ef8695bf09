// Stand-in for Minecraft's Containers: only the members this mod calls.
package net.minecraft.world;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class Containers {
    private Containers() {
    }

    /** Spawns the stack as item entities (at most a random 10-30 per entity, like vanilla) and empties it. */
    public static void dropItemStack(Level level, double x, double y, double z, ItemStack stack) {
        while (!stack.isEmpty()) {
            // Unlike the game, drops get no random offset or initial velocity.
            ItemEntity entity = new ItemEntity(level, x, y, z, stack.split(level.random.nextInt(21) + 10));
            level.addFreshEntity(entity);
        }
    }
}
