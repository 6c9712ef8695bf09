// Stand-in for Minecraft's Snowball: a thrown projectile; only the members SnowballItem calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Snowball extends Projectile {
    public Snowball(EntityType<? extends Snowball> type, Level level) {
        super(type, level);
    }

    public Snowball(Level level, double x, double y, double z) {
        this(EntityType.SNOWBALL, level);
        setPos(x, y, z);
    }
}
