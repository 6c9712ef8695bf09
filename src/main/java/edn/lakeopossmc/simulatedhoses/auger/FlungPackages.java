package edn.lakeopossmc.simulatedhoses.auger;

import com.simibubi.create.content.logistics.box.PackageEntity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/// Launches a package so it carries about as far as an item thrown with the same motion would.
/// A package falls under stronger gravity and heavier horizontal drag than an item, so the item's
/// motion is scaled up by one factor, found by bisection over simulated flights, until the
/// package's reach along the launch direction matches the item's.
public final class FlungPackages {

    /// Item gravity, per tick.
    private static final double ITEM_GRAVITY = 0.04;
    /// Item drag multiplier, per tick, on all axes.
    private static final double ITEM_DRAG = 0.98;
    /// Package gravity, per tick.
    private static final double PACKAGE_GRAVITY = 0.08;
    /// Package horizontal drag multiplier, per tick.
    private static final double PACKAGE_DRAG = 0.91;
    /// Package vertical drag multiplier, applied after gravity.
    private static final double PACKAGE_VERTICAL_DRAG = 0.98;

    /// How many ticks of flight are simulated at most.
    private static final int FLIGHT_TICKS = 120;

    /// How far below the start a flight may drop before it counts as landed.
    private static final double DROP_ALLOWANCE = 1.0;

    /// The largest boost the search will try.
    private static final double MAX_BOOST = 6.0;

    private FlungPackages() {}

    /// Spawns `box` as a package at `start`, moving with the boosted version of `itemMotion`.
    public static void launch(ServerLevel level, Vec3 start, Vec3 itemMotion, ItemStack box)
    {
        PackageEntity entity = PackageEntity.fromItemStack(level, start, box);
        entity.setDeltaMovement(packageMotion(itemMotion));
        entity.hurtMarked = true;
        level.addFreshEntity(entity);
    }

    /// The package motion whose reach matches an item launched with `itemMotion`.
    public static Vec3 packageMotion(Vec3 itemMotion)
    {
        // A near-zero motion has no direction to normalise, so it is returned unchanged.
        if (itemMotion.lengthSqr() < 1e-8) return itemMotion;
        Vec3 direction = itemMotion.normalize();
        double target = reach(itemMotion, direction, false);

        // The boost lies between 1 and MAX_BOOST, and 24 halvings narrow that range of 5 down to
        // about 3e-7. This relies on reach growing with the boost: if even MAX_BOOST falls short,
        // the result ends up near 6.
        double low = 1;
        double high = MAX_BOOST;
        for (int i = 0; i < 24; i++)
        {
            double boost = (low + high) * 0.5;
            if (reach(itemMotion.scale(boost), direction, true) < target) low = boost;
            else high = boost;
        }
        return itemMotion.scale((low + high) * 0.5);
    }

    /// Furthest the projectile carries along `direction` before it lands: run the flight, watch
    /// the dot product, stop once it has dropped too far.
    private static double reach(Vec3 motion, Vec3 direction, boolean asPackage)
    {
        double x = 0;
        double y = 0;
        double z = 0;
        double vx = motion.x;
        double vy = motion.y;
        double vz = motion.z;
        double best = 0;

        for (int tick = 0; tick < FLIGHT_TICKS; tick++)
        {
            // The two updates differ in order: a package moves before gravity acts, an item after.
            if (asPackage)
            {
                x += vx; y += vy; z += vz;
                vy = (vy - PACKAGE_GRAVITY) * PACKAGE_VERTICAL_DRAG;
                vx *= PACKAGE_DRAG;
                vz *= PACKAGE_DRAG;
            }
            else
            {
                vy -= ITEM_GRAVITY;
                x += vx; y += vy; z += vz;
                vx *= ITEM_DRAG; vy *= ITEM_DRAG; vz *= ITEM_DRAG;
            }
            // Checked before recording, so the tick that passes the allowance never counts toward
            // reach.
            if (y < -DROP_ALLOWANCE) break; // landed
            best = Math.max(best, x * direction.x + y * direction.y + z * direction.z);
        }
        return best;
    }
}
