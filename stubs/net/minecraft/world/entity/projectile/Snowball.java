// Stand-in for Minecraft's Snowball: only the members this mod calls, through SnowballItem.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Snowball extends Projectile {
    /** The item it was thrown as. */
    private ItemStack item = ItemStack.EMPTY;

    public Snowball(EntityType<? extends Snowball> type, Level level) {
        super(type, level);
    }

    public Snowball(Level level, double x, double y, double z) {
        this(EntityType.SNOWBALL, level);
        setPos(x, y, z);
    }

    public void setItem(ItemStack item) {
        this.item = item.copyWithCount(1);
    }
}
