// Stand-in for Simulated's ClientRopePoint: a rope point with its previous position for interpolation.
package dev.simulated_team.simulated.content.blocks.rope.strand.client;

import org.joml.Vector3d;
import org.joml.Vector3dc;

public class ClientRopePoint {
    private final Vector3d position;
    private final Vector3d previousPosition;

    public ClientRopePoint(Vector3dc position) {
        this.position = new Vector3d(position);
        this.previousPosition = new Vector3d(position);
    }

    public Vector3d position() {
        return this.position;
    }

    public void moveTo(Vector3dc next) {
        this.previousPosition.set(this.position);
        this.position.set(next);
    }

    public Vector3d renderPos(float partialTick, Vector3d out) {
        return this.previousPosition.lerp(this.position, partialTick, out);
    }
}
