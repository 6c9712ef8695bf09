// Stand-in for Simulated's ClientRopeStrand: the client's copy of a strand's points and their bounds.
package dev.simulated_team.simulated.content.blocks.rope.strand.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

public class ClientRopeStrand {
    private final List<ClientRopePoint> points = new ArrayList<>();

    public List<ClientRopePoint> getPoints() {
        return Collections.unmodifiableList(this.points);
    }

    /** Moves the points to the new positions (a fresh set when the count changed). */
    public void update(List<Vector3d> positions) {
        if (positions.size() != this.points.size()) {
            this.points.clear();
            for (Vector3d position : positions) this.points.add(new ClientRopePoint(position));
            return;
        }
        for (int i = 0; i < positions.size(); i++) this.points.get(i).moveTo(positions.get(i));
    }

    @Nullable
    public AABB getBounds() {
        if (this.points.isEmpty()) return null;
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, minZ = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
        for (ClientRopePoint point : this.points) {
            Vector3d p = point.position();
            minX = Math.min(minX, p.x);
            minY = Math.min(minY, p.y);
            minZ = Math.min(minZ, p.z);
            maxX = Math.max(maxX, p.x);
            maxY = Math.max(maxY, p.y);
            maxZ = Math.max(maxZ, p.z);
        }
        return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
    }
}
