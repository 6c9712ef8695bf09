// Stand-in for Minecraft's SnowballItem: only the members this mod calls.
package net.minecraft.world.item;

import net.minecraft.core.Direction;
import net.minecraft.core.Position;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.Snowball;
import net.minecraft.world.level.Level;

public class SnowballItem extends Item implements ProjectileItem {
    public SnowballItem(Properties properties) {
        super(properties);
    }

    /** A snowball at the position. */
    @Override
    public Projectile asProjectile(Level level, Position pos, ItemStack stack, Direction direction) {
        // The stack is ignored here, while Minecraft also sets it as the snowball's item.
        return new Snowball(level, pos.x(), pos.y(), pos.z());
    }
}
