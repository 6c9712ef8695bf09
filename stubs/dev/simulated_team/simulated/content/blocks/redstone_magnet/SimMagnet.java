// Stand-in for Simulated's SimMagnet: what a magnet block entity tells the magnet map and pairs.
package dev.simulated_team.simulated.content.blocks.redstone_magnet;

import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionfc;
import org.joml.Vector3d;

public interface SimMagnet {
    /** The magnet's orientation within its block frame. */
    Quaternionfc getOrientation();

    @Nullable
    SubLevel getLatestSubLevel();

    /** The magnet's position in its own (plot) coordinates. */
    Vec3 getMagnetPosition();

    /** Writes the magnetic moment, in the block frame, into v. */
    Vector3d setMagneticMoment(Vector3d v);

    boolean magnetActive();
}
