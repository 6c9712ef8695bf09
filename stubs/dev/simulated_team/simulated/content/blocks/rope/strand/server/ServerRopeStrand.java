// Stand-in for Simulated's ServerRopeStrand: a rope of one-block segments (the first one partial) laid in a straight line.
package dev.simulated_team.simulated.content.blocks.rope.strand.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

public class ServerRopeStrand {
    private final UUID id;
    private final Map<RopeAttachmentPoint, RopeAttachment> attachments = new EnumMap<>(RopeAttachmentPoint.class);
    private final boolean dropsItem;
    private final List<Vector3d> points = new ArrayList<>();
    private double extension;

    public ServerRopeStrand(UUID id, RopeAttachment start, RopeAttachment end, boolean dropsItem) {
        this.id = id;
        this.attachments.put(RopeAttachmentPoint.START, start);
        this.attachments.put(RopeAttachmentPoint.END, end);
        this.dropsItem = dropsItem;
    }

    public UUID getId() {
        return this.id;
    }

    @Nullable
    public RopeAttachment getAttachment(RopeAttachmentPoint point) {
        return this.attachments.get(point);
    }

    public void setAttachment(RopeAttachmentPoint point, RopeAttachment attachment) {
        this.attachments.put(point, attachment);
    }

    /** Whether the rope was paid for, so cutting it gives the item back. */
    public boolean dropsItem() {
        return this.dropsItem;
    }

    /** The world points from START to END. */
    public List<Vector3d> getPoints() {
        return Collections.unmodifiableList(this.points);
    }

    /** Length of the first segment (at START); every other segment is one block of rope. */
    public double getExtension() {
        return this.extension;
    }

    public void updateFirstSegmentExtension(double extension) {
        this.extension = extension;
    }

    /** Pays out a segment: a new first point at START. */
    public void addPoint(Vector3d point) {
        this.points.addFirst(new Vector3d(point));
    }

    /** Reels in a segment: the first point goes. */
    public void removeFirstPoint() {
        if (this.points.size() > 2) this.points.removeFirst();
    }

    /** A fresh rope exactly as long as the distance: whole segments from END, the rest in the first one. */
    public void layOut(Vec3 start, Vec3 end) {
        double length = start.distanceTo(end);
        int segments = Math.max(1, (int) Math.ceil(length));
        this.extension = length - (segments - 1);
        this.points.clear();
        for (int i = 0; i <= segments; i++) this.points.add(new Vector3d());
        this.layStraight(start, end);
    }

    /** Keeps the points and segment lengths, spread in proportion along the straight line between the ends. */
    public void layStraight(Vec3 start, Vec3 end) {
        int count = this.points.size();
        if (count < 2) {
            this.layOut(start, end);
            return;
        }
        double ropeLength = this.extension + (count - 2);
        for (int i = 0; i < count; i++) {
            double along = i == 0 ? 0 : this.extension + (i - 1);
            double t = ropeLength > 1.0e-9 ? along / ropeLength : i / (double) (count - 1);
            this.points.get(i).set(start.x + (end.x - start.x) * t, start.y + (end.y - start.y) * t, start.z + (end.z - start.z) * t);
        }
    }
}
