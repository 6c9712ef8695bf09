package edn.lakeopossmc.simulatedhoses.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.simibubi.create.AllBlocks;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import edn.lakeopossmc.simulatedhoses.SimulatedHosesMod;
import edn.lakeopossmc.simulatedhoses.auger.FlexibleAugerPacket;
import edn.lakeopossmc.simulatedhoses.blocks.FlexibleAugerConnectorBlockEntity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.createmod.catnip.render.CachedBuffers;
import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;

/** Draws flexible augers, and holds the latest pose each server broadcast for every line. */
public final class FlexibleAugerRenderer {

    /** The knot texture in the block atlas, shared by every auger. */
    public static final ResourceLocation KNOT_TEXTURE = SimulatedHosesMod.asResource("block/flexible_auger/knot");

    /** How long a line may stay silent before it is treated as removed. */
    private static final int FORGET_AFTER = 60;

    /**
     * A pose broadcast: the server tick it was stamped with, and the pose array in the accessor
     * layout below.
     */
    private record Snapshot(long tick, float[] data) {}

    /** One line's receive-side state: a short ring of pose broadcasts to interpolate across. */
    private static final class Shown {
        final ArrayDeque<Snapshot> snapshots = new ArrayDeque<>();
        BlockPos start = BlockPos.ZERO, end = BlockPos.ZERO;
        /** Server tick minus local {@code getGameTime()}, smoothed over packets (EMA). */
        double clockOffset;
        boolean clockKnown;
        int receivedAt;
        /**
         * The last pose that was actually rendered, in world coordinates, with the live ends applied.
         * The raycast reads this instead of the broadcast. Null until the line is first drawn.
         */
        @Nullable float[] drawn;
        /** Latest inventory from the contents sync; replaced wholesale as soon as it arrives. */
        List<net.minecraft.world.item.ItemStack> contents = List.of();
        /** Per-segment cog flags from the contents sync. */
        byte[] cogs = new byte[0];
    }

    /** A snapshot of one line. {@link #drawn} is the client's own render pose. */
    public record View(BlockPos start, BlockPos end, List<net.minecraft.world.item.ItemStack> contents, @Nullable float[] drawn) {
        @Override public @Nullable float[] drawn() { return drawn; }
    }

    /**
     * @return a view of every known line. The pose array of each view is the line's current
     *         {@link Shown#drawn} array, shared, not copied.
     */
    public static List<View> views() {
        // Each view shares its line's drawn array, which the next frame replaces.
        List<View> out = new ArrayList<>(AUGERS.size());
        for (Shown s : AUGERS.values())
            out.add(new View(s.start, s.end, s.contents, s.drawn));
        return out;
    }

    @org.jetbrains.annotations.Nullable
    public static View view(java.util.UUID id) {
        Shown s = AUGERS.get(id);
        return s == null ? null : new View(s.start, s.end, s.contents, s.drawn);
    }

    /** @see #position(float[], int, Vector3f) */
    public static Vector3f segmentPosition(float[] data, int segment, Vector3f out) {
        return position(data, segment, out);
    }

    /** @see #orientation(float[], int, Quaternionf) */
    public static Quaternionf segmentOrientation(float[] data, int segment, Quaternionf out) {
        return orientation(data, segment, out);
    }

    private static final Map<UUID, Shown> AUGERS = new HashMap<>();
    private static int ticks;

    /**
     * Playback delay in server ticks, so the replayed timeline usually has snapshots on both sides of
     * the target. Also the most the playback may extrapolate past the newest broadcast.
     */
    private static final double INTERPOLATION_DELAY = 2;
    /** EMA factor for the per-line clock offset. */
    private static final double CLOCK_SMOOTHING = 0.1;
    /** Snapshots kept per line; the interpolation window lives at the newer end. */
    private static final int KEPT_SNAPSHOTS = 10;

    //
    // TPS-aware playback clock for the pose replay: one shared wall clock maps onto the server tick
    // axis at the measured server rate, and the playback position is pulled toward the target.
    //

    /** How fast the playback eases toward its target, per second of lag. */
    private static final double PLAYBACK_CATCH_UP = 3.0;
    /** Beyond this lag the playback snaps to the target instead of easing. */
    private static final double PLAYBACK_SNAP = 8;
    /** EMA factor for the measured server-tick rate. */
    private static final double RATE_SMOOTHING = 0.15;
    /** Until two different broadcasts have been paired, assume the vanilla rate. */
    private static double serverTickRate = 20;
    private static long latestTick = -1;
    private static long latestTickNanos;
    /** The shared playback position, in server ticks. */
    private static double playTick;
    private static long lastFrameNanos;
    private static boolean playing;

    /** Learns the server-tick rate from the tick-stamp difference of consecutive broadcasts. */
    private static void heardTick(long stamp) {
        long now = System.nanoTime();
        if (latestTick >= 0 && stamp > latestTick) {
            double wallSeconds = (now - latestTickNanos) / 1e9;
            // Two packets handled almost together would divide by nearly zero, so those pairs give
            // no sample.
            if (wallSeconds > 0.001) {
                // One sample is the ticks advanced over the wall time between two broadcasts. For
                // example, stamps 100 and 110 arriving 0.5 s apart give 20 ticks per second. The
                // clamp to 1..60 keeps a burst of queued packets from swinging the EMA.
                double measured = Mth.clamp((stamp - latestTick) / wallSeconds, 1.0, 60.0);
                serverTickRate += (measured - serverTickRate) * RATE_SMOOTHING;
            }
        }
        // Stamps more than 200 ticks behind the newest are taken as a new timeline, so the clock
        // restarts there. Smaller backward steps leave it alone, so one late packet cannot pull
        // the playback back.
        if (stamp > latestTick || stamp < latestTick - 200) {
            latestTick = stamp;
            latestTickNanos = now;
        }
    }

    /** The playback target ({@code newest - delay}), extrapolated from the newest broadcast at the
     *  measured rate and capped at the delay. */
    private static double playbackTick() {
        long now = System.nanoTime();
        // Extrapolation is capped at the delay, so the target never passes the newest stamp. For
        // example, with the newest stamp at 1000 at 20 ticks per second, 50 ms later the target is
        // 999. From 100 ms on it holds at 1000.
        double ahead = Math.min(INTERPOLATION_DELAY,
                (now - latestTickNanos) / 1e9 * serverTickRate);
        double target = latestTick + ahead - INTERPOLATION_DELAY;
        // The first rendered frame starts exactly on the target, with nothing to ease from.
        if (!playing) {
            playTick = target;
            lastFrameNanos = now;
            playing = true;
            return playTick;
        }
        // A frame gap is capped at 0.25 s, so a long hitch does not race the playback ahead. The
        // easing step below corrects what remains.
        double dt = Math.min(0.25, (now - lastFrameNanos) / 1e9);
        lastFrameNanos = now;
        // The playback advances at the measured server rate, then eases toward the target. With a
        // 2-tick error and a 0.05 s frame, the factor is 0.15, so it closes 0.3 ticks. Errors over
        // PLAYBACK_SNAP ticks jump straight to the target.
        playTick += dt * serverTickRate;
        double error = target - playTick;
        if (Math.abs(error) > PLAYBACK_SNAP)
            playTick = target;
        else
            playTick += error * Math.min(1.0, dt * PLAYBACK_CATCH_UP);
        return playTick;
    }

    public static void receive(FlexibleAugerPacket p) {
        if (p.isRemoval()) {
            AUGERS.remove(p.id());
            return;
        }
        Shown s = AUGERS.computeIfAbsent(p.id(), id -> new Shown());
        // a clean replacement: the segment count changed, or the tick clock jumped backwards -
        // interpolating across either would be garbage
        Snapshot last = s.snapshots.peekLast();
        // Blending needs arrays of equal length and rising ticks. A changed segment count or a
        // backward stamp therefore drops the history and re-seeds the clock offset.
        if (last != null && (last.data.length != p.data().length || p.tick() < last.tick)) {
            s.snapshots.clear();
            s.clockKnown = false;
        }
        // An equal stamp replaces the newest snapshot, so no two kept snapshots share a tick. The
        // blend factor would divide by zero otherwise.
        if (last != null && p.tick() == last.tick) s.snapshots.pollLast(); // duplicate stamp
        s.snapshots.addLast(new Snapshot(p.tick(), p.data()));
        heardTick(p.tick());
        while (s.snapshots.size() > KEPT_SNAPSHOTS)
            s.snapshots.pollFirst();
        s.receivedAt = ticks;
        s.start = p.start();
        s.end = p.end();
        // smooth the clock offset (mapping between clocks isn't exactly constant)
        ClientLevel level = Minecraft.getInstance().level;
        if (level != null) {
            // One sample of the server tick minus the local game time. The first one seeds the
            // offset and later ones are smoothed.
            double sample = p.tick() - level.getGameTime();
            if (!s.clockKnown) {
                s.clockOffset = sample;
                s.clockKnown = true;
            } else {
                s.clockOffset += (sample - s.clockOffset) * CLOCK_SMOOTHING;
            }
        }
    }

    /** A contents sync landed: refresh the contents. */
    public static void receiveContents(java.util.UUID id, java.util.List<net.minecraft.world.item.ItemStack> contents, byte[] cogs) {
        // A contents sync can create an entry with no snapshots. sample then returns null, and the
        // line is not drawn until a pose arrives.
        Shown s = AUGERS.computeIfAbsent(id, i -> new Shown());
        s.contents = contents;
        s.cogs = cogs;
        s.receivedAt = ticks;
    }

    public static void tick(ClientTickEvent.Post event) {
        // paused: freeze the staleness count so lines don't age out
        if (Minecraft.getInstance().isPaused())
            return;
        ticks++;
        // A line is dropped when neither a pose packet nor a contents sync has arrived for more
        // than FORGET_AFTER client ticks.
        AUGERS.values().removeIf(s -> ticks - s.receivedAt > FORGET_AFTER);
    }

    public static void clientReset() {
        AUGERS.clear();
    }

    public static void onRenderStage(RenderLevelStageEvent evt) {
        // Augers are drawn once per frame, in the after-entities stage only.
        if (evt.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES || AUGERS.isEmpty())
            return;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null)
            return;
        Vec3 cam = evt.getCamera().getPosition();
        double serverNow = playbackTick();
        PoseStack ps = evt.getPoseStack();
        Frustum frustum = evt.getFrustum();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        VertexConsumer solid = buffers.getBuffer(RenderType.cutout());
        SuperByteBuffer segmentModel = CachedBuffers.partial(HosePartialModels.FLEXIBLE_AUGER_SEGMENT,
                AllBlocks.ROPE.getDefaultState());
        TextureAtlasSprite knotSprite = mc.getTextureAtlas(InventoryMenu.BLOCK_ATLAS).apply(KNOT_TEXTURE);
        java.util.UUID hovered = FlexibleAugerClientHandler.hovered();
        float[] hoveredPose = null;
        Quaternionf hoveredStart = null, hoveredEnd = null;
        int hoveredSegments = 0;
        for (var entry : AUGERS.entrySet()) {
            Shown s = entry.getValue();
            float[] raw = sample(s, serverNow);
            if (raw == null)
                continue;
            // the raw sample stays untouched - it may be the stored snapshot itself
            float[] pose = raw.clone();
            // The layout is a 12-float header plus 7 floats per segment. For example, 47 floats
            // give 5 segments. A header-only or shorter array gives 0 or less and is skipped.
            int segments = (pose.length - 12) / 7;
            if (segments <= 0)
                continue;
            // distance cull at 192 blocks, measured from the middle segment
            Vector3f mid = position(pose, segments / 2, new Vector3f());
            if (cam.distanceToSqr(mid.x, mid.y, mid.z) > 192 * 192)
                continue;
            float pt = evt.getPartialTick().getGameTimeDeltaPartialTick(false);
            LiveEnd liveStart = liveEnd(level, s.start, pt);
            LiveEnd liveEnd = liveEnd(level, s.end, pt);
            follow(pose, segments, liveStart, liveEnd);
            // kept in world coordinates, so the raycast can judge segments against the player's eye
            s.drawn = pose;
            pose = relativeTo(pose, segments, cam);
            drawAuger(level, ps, solid, segmentModel, knotSprite, frustum, cam, pose,
                    segments, s.cogs, lineSpin(level, s), net.createmod.catnip.animation.AnimationTickHolder.getRenderTime(level),
                    liveStart != null ? liveStart.frame : null, liveEnd != null ? liveEnd.frame : null);
            if (entry.getKey().equals(hovered)) {
                hoveredPose = pose;
                hoveredSegments = segments;
                hoveredStart = liveStart != null ? liveStart.frame : null;
                hoveredEnd = liveEnd != null ? liveEnd.frame : null;
            }
        }
        buffers.endBatch(RenderType.cutout());
        // Only the hovered line gets an outline, and only if it was drawn this frame.
        if (hoveredPose != null) {
            VertexConsumer lines = buffers.getBuffer(RenderType.lines());
            drawOutline(ps, lines, hoveredPose, hoveredSegments, hoveredStart, hoveredEnd);
            buffers.endBatch(RenderType.lines());
        }
    }

    /** Draws every visible segment, plus the knot wherever two segments meet and at both ends.
     *  {@code startFrame}/{@code endFrame} are the live end frames, or null to leave the pose alone. */
    private static void drawAuger(ClientLevel level, PoseStack ps, VertexConsumer solid, SuperByteBuffer segmentModel,
            TextureAtlasSprite knotSprite, Frustum frustum, Vec3 cam,
            float[] pose, int segments, byte[] cogs, float lineSpin, float renderTime,
            @org.jetbrains.annotations.Nullable Quaternionf startFrame, @org.jetbrains.annotations.Nullable Quaternionf endFrame) {
        Vector3f center = new Vector3f();
        Quaternionf frame = new Quaternionf();
        for (int i = 0; i < segments; i++) {
            position(pose, i, center);
            double wx = center.x + cam.x, wy = center.y + cam.y, wz = center.z + cam.z;
            // The pose is camera-relative, so the camera is added back for a world-space 2-block
            // cull box and for the light lookup.
            if (!frustum.isVisible(new AABB(wx - 1, wy - 1, wz - 1, wx + 1, wy + 1, wz + 1)))
                continue;
            orientation(pose, i, frame);
            int light = LevelRenderer.getLightColor(level, BlockPos.containing(wx, wy, wz));
            ps.pushPose();
            ps.translate(center.x, center.y, center.z);
            ps.mulPose(frame);
            // The segment models span a unit block, so they are shifted to center on the segment
            // position.
            ps.translate(-.5f, -.5f, -.5f);
            // Segments past the end of the cog flags, including all of them before any contents
            // sync, draw as plain segments.
            if (i < cogs.length && cogs[i] != 0)
                drawCog(ps, solid, light, lineSpin, renderTime);
            else
                segmentModel.light(light).renderInto(ps, solid);
            ps.popPose();
            // the knot leading into this segment: from segment i-1's +y end, or from the start anchor
            // aligned to the start facing, to this segment's -y end
            Quaternionf aOrient = new Quaternionf();
            Vector3f a;
            if (i == 0) {
                a = new Vector3f(pose[0], pose[1], pose[2]);
                // The first knot's start frame is segment 0's frame turned so its up follows the
                // start facing.
                alignedTo(orientation(pose, 0, frame), new Vector3f(pose[6], pose[7], pose[8]), aOrient);
                // snap the twist about the pipe onto the mounting rotation in quarter turns
                if (startFrame != null) squaredTo(startFrame, aOrient, aOrient);
            } else {
                orientation(pose, i - 1, aOrient);
                a = end(pose, i - 1, 1, new Vector3f());
            }
            drawKnot(ps, solid, knotSprite, a, aOrient, end(pose, i, -1, new Vector3f()), orientation(pose, i, frame), light);
            if (i == segments - 1) {
                // The last segment's frame is turned so its up points against the end facing.
                Quaternionf bOrient = alignedTo(orientation(pose, i, frame),
                        new Vector3f(-pose[9], -pose[10], -pose[11]), new Quaternionf());
                // The end knot runs from the segment toward the end anchor, so the connector frame
                // is flipped half a turn about x to face along that direction.
                if (endFrame != null) squaredTo(new Quaternionf(endFrame).rotateX((float)Math.PI), bOrient, bOrient);
                drawKnot(ps, solid, knotSprite, end(pose, i, 1, new Vector3f()), orientation(pose, i, frame),
                        new Vector3f(pose[3], pose[4], pose[5]), bOrient, light);
            }
        }
    }

    /** A cog segment: the body, the two direction indicators lit by the spin sign, and the spinning rotor. */
    private static void drawCog(PoseStack ps, VertexConsumer solid, int light, float lineSpin, float renderTime) {
        BlockState ropeState = AllBlocks.ROPE.getDefaultState();
        CachedBuffers.partial(HosePartialModels.FLEXIBLE_AUGER_COG, ropeState).light(light).renderInto(ps, solid);
        CachedBuffers.partial(lineSpin > 0 ? HosePartialModels.FLEXIBLE_AUGER_COG_INDICATOR_TOP_ON
                        : HosePartialModels.FLEXIBLE_AUGER_COG_INDICATOR_TOP, ropeState).light(light).renderInto(ps, solid);
        CachedBuffers.partial(lineSpin < 0 ? HosePartialModels.FLEXIBLE_AUGER_COG_INDICATOR_BOTTOM_ON
                        : HosePartialModels.FLEXIBLE_AUGER_COG_INDICATOR_BOTTOM, ropeState).light(light).renderInto(ps, solid);
        // rotor angle derived from the animation clock and the line's spin
        ps.pushPose();
        ps.translate(0.5f, 0.5f, 0.5f);
        // The angle is taken modulo 360 degrees before conversion. For example, a render time of
        // 100 and a spin of 32 give 960, which is 240 degrees.
        ps.mulPose(new Quaternionf().rotationY((float)Math.toRadians(renderTime * lineSpin * 0.3f % 360)));
        ps.translate(-0.5f, -0.5f, -0.5f);
        CachedBuffers.partial(HosePartialModels.FLEXIBLE_AUGER_COG_ROTOR, ropeState).light(light).renderInto(ps, solid);
        ps.popPose();
    }

    /** The signed spin of this line, from the start connector's speed and facing, else the end
     *  connector's (negated), else 0. */
    private static float lineSpin(ClientLevel level, Shown s) {
        if (level.getBlockEntity(s.start) instanceof FlexibleAugerConnectorBlockEntity a)
            return a.getSpeed() * a.getFacing().getAxisDirection().getStep();
        if (level.getBlockEntity(s.end) instanceof FlexibleAugerConnectorBlockEntity b)
            return -b.getSpeed() * b.getFacing().getAxisDirection().getStep();
        return 0;
    }

    /** Selection outline on the auger the player aims at: a square tube through both ends and every
     *  segment seam, closed by a square at each end. */
    private static void drawOutline(PoseStack ps, VertexConsumer lines, float[] pose, int segments,
            @org.jetbrains.annotations.Nullable Quaternionf startFrame, @org.jetbrains.annotations.Nullable Quaternionf endFrame) {
        // For example, 3 segments give 8 cross-sections. These are the start anchor, both ends of
        // each segment, and the end anchor.
        int connectors = segments * 2 + 2; // auger start, both ends of every segment, auger end
        var centers = new Vector3f[connectors];
        var frames = new Quaternionf[connectors];
        Quaternionf frame = orientation(pose, 0, new Quaternionf());
        centers[0] = new Vector3f(pose[0], pose[1], pose[2]);
        frames[0] = alignedTo(frame, new Vector3f(pose[6], pose[7], pose[8]), new Quaternionf());
        if (startFrame != null) squaredTo(startFrame, frames[0], frames[0]);
        for (int i = 0; i < segments; i++) {
            Quaternionf f = orientation(pose, i, new Quaternionf());
            centers[1 + i * 2] = end(pose, i, -1, new Vector3f());
            frames[1 + i * 2] = f;
            centers[2 + i * 2] = end(pose, i, 1, new Vector3f());
            frames[2 + i * 2] = f;
        }
        Quaternionf lastFrame = orientation(pose, segments - 1, new Quaternionf());
        centers[connectors - 1] = new Vector3f(pose[3], pose[4], pose[5]);
        frames[connectors - 1] = alignedTo(lastFrame, new Vector3f(-pose[9], -pose[10], -pose[11]), new Quaternionf());
        if (endFrame != null) squaredTo(new Quaternionf(endFrame).rotateX((float)Math.PI), frames[connectors - 1], frames[connectors - 1]);
        PoseStack.Pose last = ps.last();
        float r = OUTLINE_HALF_WIDTH;
        float[][] ring = {{-r, -r}, {-r, r}, {r, r}, {r, -r}};
        Vector3f a = new Vector3f(), b = new Vector3f();
        // edges along the line, then the closing squares at both ends
        for (int c = 0; c + 1 < connectors; c++)
            for (float[] s : ring) {
                // The square lies in each frame's local x/z plane, with y along the line.
                frames[c].transform(a.set(s[0], 0, s[1])).add(centers[c]);
                frames[c + 1].transform(b.set(s[0], 0, s[1])).add(centers[c + 1]);
                line(lines, last, a, b);
            }
        // These close the tube with a square at the start and at the end.
        for (int c : new int[]{0, connectors - 1})
            for (int i = 0; i < 4; i++) {
                frames[c].transform(a.set(ring[i][0], 0, ring[i][1])).add(centers[c]);
                frames[c].transform(b.set(ring[(i + 1) % 4][0], 0, ring[(i + 1) % 4][1])).add(centers[c]);
                line(lines, last, a, b);
            }
    }

    private static void line(VertexConsumer lines, PoseStack.Pose last, Vector3f from, Vector3f to) {
        Vector3f normal = new Vector3f(to).sub(from);
        // A zero-length edge has no direction to use as its normal, so it is not drawn.
        if (normal.lengthSquared() < 1e-10f)
            return;
        normal.normalize();
        lines.addVertex(last.pose(), from.x, from.y, from.z).setColor(0, 0, 0, 0.4f)
                .setNormal(last, normal.x, normal.y, normal.z);
        lines.addVertex(last.pose(), to.x, to.y, to.z).setColor(0, 0, 0, 0.4f)
                .setNormal(last, normal.x, normal.y, normal.z);
    }

    /**
     * The knot between two connector points: five bands along a Hermite curve through both frames -
     * a rib at each end and one in the middle, with a groove centered in each gap between them.
     *
     * <p>Each band is split into mitred cubes so it follows the curve; a band that turns more is
     * split into more cubes.
     */
    private static void drawKnot(PoseStack ps, VertexConsumer solid, TextureAtlasSprite wrap, Vector3f a, Quaternionf aFrame, Vector3f b, Quaternionf bFrame, int light) {
        float joint = a.distance(b);
        // Coincident ends draw no knot, which also keeps the arc table free of zero-length spans.
        if (joint < 1e-4f)
            return;
        KnotCurve curve = new KnotCurve(a, aFrame, b, bFrame, joint);
        float seam = curve.length();
        // rib length, and half the length of the middle rib's offset from the center
        final float end = 0.09375f, band = 0.046875f;
        // The middle rib is centered on the arc. For example, a seam of 0.5 gives start 0.203125,
        // gap 0.109375, groove 0.109375 and middle 0.1484375. That lays the five bands end to end
        // as 0..0.09375, ..0.203125, ..0.296875, ..0.40625 and ..0.5.
        float start = seam / 2 - band;
        // The groove is never shorter than a rib. On a short arc the bands therefore overlap
        // rather than leave holes.
        float gap = start - end, groove = Math.max(end, gap), middle = end + gap / 2;
        float[][] sections = {
                {0, end}, {middle - groove / 2, middle + groove / 2},
                {start, start + end}, {seam - middle - groove / 2, seam - middle + groove / 2},
                {seam - end, seam}
        };
        Vector3f tangent1 = new Vector3f(), tangent2 = new Vector3f();
        for (int section = 0; section < sections.length; section++) {
            // Even sections are ribs and odd ones are grooves.
            boolean rib = section % 2 == 0;
            float from = sections[section][0], to = sections[section][1];
            // one cube per MAX_STEP_TURN of bend over the section, up to MAX_STEPS
            float turn = curve.tangent(from, tangent1).angle(curve.tangent(to, tangent2));
            // For example, a band whose tangent turns 40 degrees is split into ceil(40/15) = 3
            // cubes. A straight band uses 1 cube, and the count is capped at MAX_STEPS.
            int steps = Math.min(MAX_STEPS, Math.max(1, (int)Math.ceil(turn / MAX_STEP_TURN)));
            for (int k = 0; k < steps; k++) {
                float stepFrom = (float)k / steps, stepTo = (float)(k + 1) / steps;
                // Each cube takes its share of the band's V range, so the texture runs once along
                // the whole band.
                drawMitredCube(ps.last(), solid, wrap, curve, from + (to - from) * stepFrom, from + (to - from) * stepTo,
                        (rib ? RIB_HALF_WIDTH : GROOVE_HALF_WIDTH), rib ? RIB_SIDE : GROOVE_SIDE,
                        rib ? RIB_END : GROOVE_END, stepFrom, stepTo, k == 0, k == steps - 1, light);
            }
        }
    }

    /** The most bend a single mitred cube may span. */
    private static final float MAX_STEP_TURN = (float)Math.toRadians(15);
    /** The most cubes one knot band is split into. */
    private static final int MAX_STEPS = 8;

    /** One cubic Hermite through both connector frames, with handles along each frame's up axis,
     *  scaled by the chord, and a sampled arc-length table for distance lookups. */
    private static final class KnotCurve {
        private static final int SAMPLES = 16;
        private final Vector3f a, b, ta, tb;
        private final Quaternionf qa, qb;
        private final float[] arc = new float[SAMPLES + 1];

        KnotCurve(Vector3f a, Quaternionf qa, Vector3f b, Quaternionf qb, float joint) {
            this.a = a;
            this.b = b;
            this.qa = qa;
            this.qb = qb;
            Vector3f ta = qa.transform(new Vector3f(0, 1, 0)), tb = qb.transform(new Vector3f(0, 1, 0));
            // handle length grows with the bend between the two directions, clamped to 1..2 chords
            float theta = ta.angle(tb);
            // The handle scale starts at 1 for parallel directions and grows with the bend,
            // clamped to at most 2 chords. For example, a 90 degree bend gives
            // 2*tan(22.5°)/sin(45°), about 1.17. A 180 degree bend gives 2.
            float scale = theta < 1e-3f ? 1 : Math.min(2, Math.max(1, 2 * (float)Math.tan(theta / 4) / (float)Math.sin(theta / 2)));
            this.ta = ta.mul(joint * scale);
            this.tb = tb.mul(joint * scale);
            Vector3f previous = new Vector3f(a), at = new Vector3f();
            for (int i = 1; i <= SAMPLES; i++) {
                hermite(a, this.ta, b, this.tb, i / (float)SAMPLES, at);
                arc[i] = arc[i - 1] + at.distance(previous);
                previous.set(at);
            }
        }

        float length() {
            return arc[SAMPLES];
        }

        /** Curve parameter at distance {@code s} along the arc. */
        float parameter(float s) {
            if (s <= 0) return 0;
            for (int i = 1; i <= SAMPLES; i++)
                if (s <= arc[i]) {
                    float span = arc[i] - arc[i - 1];
                    // The arc length is inverted linearly inside one sample span. For example,
                    // arc[3] = 0.3, arc[4] = 0.4 and s = 0.35 give (3 + 0.5) / 16 = 0.21875.
                    // Distances past the end return 1.
                    return (i - 1 + (span > 1e-6f ? (s - arc[i - 1]) / span : 0)) / SAMPLES;
                }
            return 1;
        }

        Vector3f point(float s, Vector3f out) {
            return hermite(a, ta, b, tb, parameter(s), out);
        }

        Vector3f tangent(float s, Vector3f out) {
            float t = parameter(s), t2 = t * t;
            // These are the derivatives of the Hermite basis used in hermite(), so the result is
            // the curve's direction at t.
            float h00 = 6 * t2 - 6 * t, h10 = 3 * t2 - 4 * t + 1, h01 = -6 * t2 + 6 * t, h11 = 3 * t2 - 2 * t;
            out.set(a).mul(h00).add(ta.x * h10, ta.y * h10, ta.z * h10)
                    .add(b.x * h01, b.y * h01, b.z * h01).add(tb.x * h11, tb.y * h11, tb.z * h11);
            // Where the derivative vanishes, the start frame's up stands in, so the tangent is
            // never a zero vector.
            if (out.lengthSquared() < 1e-10f) return qa.transform(out.set(0, 1, 0));
            return out.normalize();
        }

        /** Frame along the arc: a slerp between both end frames. */
        Quaternionf orientation(float s, Quaternionf out) {
            // The slerp writes into out and leaves qa as it is.
            return qa.slerp(qb, parameter(s), out);
        }
    }

    private static Vector3f hermite(Vector3f a, Vector3f ta, Vector3f b, Vector3f tb, float t, Vector3f out) {
        float t2 = t * t, t3 = t2 * t;
        float h00 = 2 * t3 - 3 * t2 + 1, h10 = t3 - 2 * t2 + t, h01 = -2 * t3 + 3 * t2, h11 = t3 - t2;
        return out.set(a).mul(h00).add(ta.x * h10, ta.y * h10, ta.z * h10)
                .add(b.x * h01, b.y * h01, b.z * h01).add(tb.x * h11, tb.y * h11, tb.z * h11);
    }


    // half widths of the knot bands' square cross-sections: ribs slightly wider than grooves
    private static final float RIB_HALF_WIDTH = 0.21875f;
    private static final float GROOVE_HALF_WIDTH = 0.203125f;

    /** A pixel rectangle in the 16x16 knot texture. */
    private record Region(int u, int v, int width, int height) {}

    // end and side panels of the rib and groove bands
    private static final Region RIB_END = new Region(0, 0, 7, 7);
    private static final Region RIB_SIDE = new Region(8, 0, 7, 2);
    private static final Region GROOVE_END = new Region(0, 8, 6, 6);
    private static final Region GROOVE_SIDE = new Region(7, 8, 6, 2);

    // half width of the selection outline, just outside the knot ribs
    private static final float OUTLINE_HALF_WIDTH = 0.26f;

    //
    // The cube's six faces as corner sign triples {x, n, z}: x and z pick the side of the cross-section,
    // n picks the start (0) or end (1) cut. The 4 sides first, then the +n end, then the -n end.
    //
    private static final int[][][] FACES = {
            {{1, 0, -1}, {1, 1, -1}, {1, 1, 1}, {1, 0, 1}}, // side x+
            {{-1, 0, 1}, {-1, 1, 1}, {-1, 1, -1}, {-1, 0, -1}}, // side x-
            {{1, 0, 1}, {1, 1, 1}, {-1, 1, 1}, {-1, 0, 1}}, // side z+
            {{-1, 0, -1}, {-1, 1, -1}, {1, 1, -1}, {1, 0, -1}}, // side z-
            {{-1, 1, -1}, {-1, 1, 1}, {1, 1, 1}, {1, 1, -1}}, // end +n
            {{-1, 0, -1}, {1, 0, -1}, {1, 0, 1}, {-1, 0, 1}} // end -n
    };

    /**
     * One mitred cube: a square cross-section around the chord between the two curve points, each
     * corner's edge cut by the planes normal to the curve tangent at both ends. Where a corner's end
     * cut would land before its start cut, both collapse onto their mean. End faces are drawn only
     * where requested.
     */
    private static void drawMitredCube(PoseStack.Pose last, VertexConsumer solid, TextureAtlasSprite sprite, KnotCurve curve,
                                       float from, float to, float d, Region side, Region end, float v0, float v1,
                                       boolean capStart, boolean capEnd, int light) {
        Vector3f pInner = curve.point(from, new Vector3f()), pOuter = curve.point(to, new Vector3f());
        Vector3f tInner = curve.tangent(from, new Vector3f()), tOuter = curve.tangent(to, new Vector3f());
        Vector3f m = new Vector3f(pOuter).sub(pInner);
        // a zero-length section takes the local tangent as its axis
        if (m.lengthSquared() < 1e-10f) curve.tangent((from + to) / 2, m);
        m.normalize();
        // the curve frame at mid-section, turned by the shortest arc so its up follows the chord
        Quaternionf roll = curve.orientation((from + to) / 2, new Quaternionf());
        Vector3f n = roll.transform(new Vector3f(0, 1, 0));
        // The mid-section frame is turned so its up lies on the chord. Its x and z then span the
        // square cross-section.
        roll.premul(new Quaternionf().rotationTo(n, m));
        Vector3f n0 = roll.transform(new Vector3f(1, 0, 0)), n1 = roll.transform(new Vector3f(0, 0, 1));
        Vector3f o = new Vector3f(pInner).add(pOuter).mul(0.5f);

        Vector3f[][][] corner = new Vector3f[2][2][2];
        Vector3f point = new Vector3f();
        for (int i = 0; i < 2; i++)
            for (int j = 0; j < 2; j++) {
                point.set(o).fma((2 * i - 1) * d, n0).fma((2 * j - 1) * d, n1);
                // Each corner edge runs parallel to the chord and is cut by the planes normal to
                // the curve at both ends. This gives the mitre that lets neighboring cubes meet
                // without gaps.
                corner[0][i][j] = cut(point, m, pInner, tInner);
                corner[1][i][j] = cut(point, m, pOuter, tOuter);
                // crossed cuts on the inside of a bend: collapse the edge onto its midpoint
                float sIn = new Vector3f(corner[0][i][j]).sub(o).dot(m), sOut = new Vector3f(corner[1][i][j]).sub(o).dot(m);
                // On the inside of a sharp bend, the end cut can land behind the start cut. The
                // edge is then collapsed to zero length rather than turned inside out.
                if (sOut < sIn) {
                    Vector3f clamped = new Vector3f(corner[0][i][j]).add(corner[1][i][j]).mul(0.5f);
                    corner[0][i][j] = clamped;
                    corner[1][i][j] = new Vector3f(clamped);
                }
            }

        Matrix4f pose = last.pose();
        float[][] sideUvs = faceUvs(side, v0, v1), endUvs = faceUvs(end, 0, 1);
        Vector3f normal = new Vector3f();
        Vector3f[] faceNormals = {n0, new Vector3f(n0).negate(), n1, new Vector3f(n1).negate(), m, new Vector3f(m).negate()};
        for (int f = 0; f < FACES.length; f++) {
            // Faces 4 and 5 are the +n and -n caps.
            if (f == 4 && !capEnd || f == 5 && !capStart) continue; // inner ends close in the neighbor cube
            float[][] uv = f < 4 ? sideUvs : endUvs;
            normal.set(faceNormals[f]);
            float shade = shade(normal);
            for (int c = 0; c < 4; c++) {
                int[] k = FACES[f][c];
                // k[1] picks the start (0) or end (1) cut, and the x and z signs pick the corner
                // of the square.
                Vector3f vertex = corner[k[1]][k[0] > 0 ? 1 : 0][k[2] > 0 ? 1 : 0];
                solid.addVertex(pose, vertex.x, vertex.y, vertex.z).setColor(shade, shade, shade, 1)
                        .setUv(sprite.getU(uv[c][0]), sprite.getV(uv[c][1]))
                        .setLight(light).setNormal(last, normal.x, normal.y, normal.z);
            }
        }
    }

    /** Where the line through {@code o} along {@code m} meets the plane through {@code plane} with
     *  normal {@code tangent}; near-parallel cuts are clamped. */
    private static Vector3f cut(Vector3f o, Vector3f m, Vector3f plane, Vector3f tangent) {
        float along = m.dot(tangent);
        // A cut plane nearly parallel to the edge would throw the corner far away. The clamp to
        // ±0.35 limits the shift to under three times the plane distance. An exactly perpendicular
        // edge uses +0.35.
        if (Math.abs(along) < 0.35f) along = along < 0 ? -0.35f : 0.35f;
        float distance = (plane.x - o.x) * tangent.x + (plane.y - o.y) * tangent.y + (plane.z - o.z) * tangent.z;
        return new Vector3f(o).fma(distance / along, m);
    }

    /** The four corner UVs (in 0..1 of the sprite) of a region, with V running from {@code v0} to
     *  {@code v1} of the region's height. */
    private static float[][] faceUvs(Region r, float v0, float v1) {
        float u0 = r.u / 16.0f;
        float u1 = (r.u + r.width) / 16.0f;
        float start = (r.v + r.height * v0) / 16.0f;
        float stop = (r.v + r.height * v1) / 16.0f;
        // The corner order matches the corner order of every FACES entry.
        return new float[][]{{u0, start}, {u0, stop}, {u1, stop}, {u1, start}};
    }

    //
    // Directional face shading mirroring the block renderer's: up 1.0, down 0.5, x sides 0.6,
    // z sides 0.8, blended by the squared normal components.
    //
    private static float shade(Vector3f normal) {
        float x2 = normal.x * normal.x, y2 = normal.y * normal.y, z2 = normal.z * normal.z;
        // For example, a normal straight up gives 1.0 and one along z gives 0.8. A diagonal
        // between +x and +y gives 0.5*0.6 + 0.5*1.0 = 0.8.
        return x2 * 0.6f + z2 * 0.8f + y2 * (normal.y > 0 ? 1 : 0.5f);
    }

    /** True while some known line starts or ends at this block. */
    public static boolean holds(BlockPos pos) {
        for (Shown s : AUGERS.values())
            if (s.start.equals(pos) || s.end.equals(pos))
                return true;
        return false;
    }

    /**
     * What the player aims at.
     * @param segment the segment index, or -1 when the hit lies on a knot
     */
    public record Hit(java.util.UUID id, int segment) {
        public boolean onKnot() { return segment < 0; }
    }

    /**
     * The nearest segment box hit by the ray within {@code maxDistanceSquared}, tested against each
     * line's last drawn pose. Every segment is tested individually in its own frame.
     */
    @org.jetbrains.annotations.Nullable
    public static Hit raycast(Vec3 eye, Vec3 end, double maxDistanceSquared) {
        // the segment box, long enough along its axis to cover the knots at both ends
        AABB box = new AABB(-.25, -.6875, -.25, .25, .6875, .25);
        Vector3f center = new Vector3f();
        Quaternionf frame = new Quaternionf();
        Vector3f from = new Vector3f(), to = new Vector3f();
        double limit = maxDistanceSquared;
        Hit hit = null;
        for (var entry : AUGERS.entrySet()) {
            float[] pose = entry.getValue().drawn;
            if (pose == null) continue; // never drawn: nothing is shown, nothing can be clicked
            int segments = (pose.length - 12) / 7;
            for (int i = 0; i < segments; i++) {
                position(pose, i, center);
                orientation(pose, i, frame);
                // The ray is moved into the segment's own frame, so an axis-aligned box test fits
                // a rotated segment.
                frame.transformInverse(from.set((float)(eye.x - center.x), (float)(eye.y - center.y), (float)(eye.z - center.z)));
                frame.transformInverse(to.set((float)(end.x - center.x), (float)(end.y - center.y), (float)(end.z - center.z)));
                Vec3 a = new Vec3(from.x, from.y, from.z);
                Optional<Vec3> clip = box.clip(a, new Vec3(to.x, to.y, to.z));
                if (clip.isPresent()) {
                    // A rotation keeps distances, so the local squared distance compares directly
                    // with the world limit.
                    double d = clip.get().distanceToSqr(a);
                    if (d < limit) {
                        limit = d;
                        // within the segment's own half length it is the segment, beyond it a knot
                        hit = new Hit(entry.getKey(), Math.abs(clip.get().y) <= .5 ? i : -1);
                    }
                }
            }
        }
        return hit;
    }

    //
    // Live ends: where a connector is loaded client-side, its current position and facing replace
    // the broadcast ones, so the line stays attached between snapshots.
    //

    /** A live end: connector attachment position, outward facing, and mounting frame. */
    private record LiveEnd(Vector3f position, Vector3f facing, Quaternionf frame) {}

    @org.jetbrains.annotations.Nullable
    private static LiveEnd liveEnd(ClientLevel level, BlockPos connector, float partialTick) {
        // This returns null when the chunk is not loaded or no connector is there. The broadcast
        // end is then kept.
        if (!level.isLoaded(connector) || !(level.getBlockEntity(connector) instanceof FlexibleAugerConnectorBlockEntity be))
            return null; // not available client-side: the server snapshot carries it
        Vec3 pos = be.getAttachmentPoint();
        Direction outward = be.getFacing();
        Vector3d worldPos = new Vector3d(pos.x, pos.y, pos.z);
        Vector3d worldOutward = new Vector3d(outward.getStepX(), outward.getStepY(), outward.getStepZ());
        Quaternionf frame = new Quaternionf(outward.getRotation());
        // a connector inside a sub-level: map position, facing and frame through its render pose
        if (Sable.HELPER.getContaining(level, connector) instanceof ClientSubLevel sub) {
            Pose3dc render = sub.renderPose(partialTick);
            render.transformPosition(worldPos, worldPos);
            render.orientation().transform(worldOutward);
            frame.premul(new Quaternionf(render.orientation()));
        }
        return new LiveEnd(new Vector3f((float)worldPos.x, (float)worldPos.y, (float)worldPos.z),
                new Vector3f((float)worldOutward.x, (float)worldOutward.y, (float)worldOutward.z),
                frame);
    }

    /** Pins both ends to their live connectors, and shifts every segment by a blend of the two end
     *  shifts, weighted by its position along the line. */
    private static void follow(float[] pose, int segments, @org.jetbrains.annotations.Nullable LiveEnd start, @org.jetbrains.annotations.Nullable LiveEnd end) {
        Vector3f startShift = new Vector3f(), endShift = new Vector3f();
        if (start != null) {
            startShift.set(start.position).sub(pose[0], pose[1], pose[2]);
            // The shift is read before writeAnchor overwrites the broadcast end position.
            writeAnchor(pose, 0, 6, start);
        }
        if (end != null) {
            endShift.set(end.position).sub(pose[3], pose[4], pose[5]);
            writeAnchor(pose, 3, 9, end);
        }
        for (int i = 0; i < segments; i++) {
            // Each segment's weight comes from its center's place along the line. For example, 4
            // segments get end weights 0.125, 0.375, 0.625 and 0.875.
            float fade = (i + .5f) / segments;
            int dp = 12 + i * 7;
            pose[dp] += startShift.x * (1 - fade) + endShift.x * fade;
            pose[dp + 1] += startShift.y * (1 - fade) + endShift.y * fade;
            pose[dp + 2] += startShift.z * (1 - fade) + endShift.z * fade;
        }
    }

    private static void writeAnchor(float[] pose, int positionSlot, int facingSlot, LiveEnd end) {
        pose[positionSlot] = end.position.x;
        pose[positionSlot + 1] = end.position.y;
        pose[positionSlot + 2] = end.position.z;
        pose[facingSlot] = end.facing.x;
        pose[facingSlot + 1] = end.facing.y;
        pose[facingSlot + 2] = end.facing.z;
    }

    /**
     * {@code reference} turned about its up axis by the multiple of 90 degrees nearest to
     * {@code orient}'s twist relative to it - invisible on the square knot.
     */
    private static Quaternionf squaredTo(Quaternionf reference, Quaternionf orient, Quaternionf out) {
        Quaternionf relative = new Quaternionf(reference).conjugate().mul(orient);
        // This is exact only when the relative rotation is purely about y. Rounding then snaps it
        // to quarter turns, so for example 100 degrees becomes 90.
        float turn = 2 * (float)Math.atan2(relative.y, relative.w); // the rotation about +y, roughly
        float right = (float)(Math.PI / 2);
        turn = Math.round(turn / right) * right;
        return out.set(reference).rotateY(turn);
    }

    /**
     * The shortest-arc rotation from {@code rotation}'s up onto {@code direction}, applied after
     * {@code rotation}.
     */
    private static Quaternionf alignedTo(Quaternionf rotation, Vector3f direction, Quaternionf out) {
        // A zero direction keeps the rotation unchanged rather than normalizing a zero vector.
        if (direction.lengthSquared() < 1e-6f)
            return out.set(rotation); // no direction: keep the rotation as is
        Vector3f up = rotation.transform(new Vector3f(0, 1, 0));
        return out.rotationTo(up, direction.normalize(new Vector3f())).mul(rotation);
    }

    /** Interpolated pose data for the target tick, the newest data once the target reaches it, or
     *  null if the line has no snapshots. */
    @org.jetbrains.annotations.Nullable
    private static float[] sample(Shown s, double serverNow) {
        Snapshot last = s.snapshots.peekLast();
        if (last == null) return null;
        // Once the playback reaches the newest stamp, this returns the stored array itself, not a
        // copy. Callers must not write into it.
        if (serverNow >= last.tick) return last.data;
        Snapshot older = null, newer = null;
        for (Snapshot snapshot : s.snapshots) {
            if (snapshot.tick <= serverNow) older = snapshot;
            else {
                newer = snapshot;
                break;
            }
        }
        // before the oldest snapshot: hold its pose
        if (older == null) return s.snapshots.peekFirst().data;
        if (newer == null) return older.data;
        // Ticks are strictly rising, so the divisor is never zero. For example, older 100, newer
        // 102 and target 100.5 give t = 0.25.
        float t = (float)((serverNow - older.tick) / (newer.tick - older.tick));
        return blend(older.data, newer.data, t);
    }

    /** Lerps the 12-float header and the segment positions, and slerps the segment rotations. */
    private static float[] blend(float[] old, float[] nw, float t) {
        // Both arrays have the same length, because receive clears the history whenever the length
        // changes.
        float[] data = new float[nw.length];
        for (int i = 0; i < 12; i++)
            data[i] = Mth.lerp(t, old[i], nw[i]);
        int segments = (data.length - 12) / 7;
        Quaternionf qa = new Quaternionf(), qb = new Quaternionf();
        for (int i = 0; i < segments; i++) {
            int base = 12 + i * 7;
            for (int k = 0; k < 3; k++)
                data[base + k] = Mth.lerp(t, old[base + k], nw[base + k]);
            qa.set(old[base + 3], old[base + 4], old[base + 5], old[base + 6]);
            qb.set(nw[base + 3], nw[base + 4], nw[base + 5], nw[base + 6]);
            qa.slerp(qb, t);
            data[base + 3] = qa.x;
            data[base + 4] = qa.y;
            data[base + 5] = qa.z;
            data[base + 6] = qa.w;
        }
        return data;
    }

    /** Copy with the two end positions and every segment position made camera-relative; facings and
     *  rotations are left as they are. */
    private static float[] relativeTo(float[] data, int segments, Vec3 cam) {
        // Facings and rotations are directions, so only the positions are shifted.
        float[] out = data.clone();
        for (int e = 0; e < 2; e++) {
            out[e * 3] = (float)(data[e * 3] - cam.x);
            out[e * 3 + 1] = (float)(data[e * 3 + 1] - cam.y);
            out[e * 3 + 2] = (float)(data[e * 3 + 2] - cam.z);
        }
        for (int i = 0; i < segments; i++) {
            int base = 12 + i * 7;
            out[base] = (float)(data[base] - cam.x);
            out[base + 1] = (float)(data[base + 1] - cam.y);
            out[base + 2] = (float)(data[base + 2] - cam.z);
        }
        return out;
    }

    // pose data accessors: a 12-float header (start and end positions, then start and end facings),
    // then 7 floats per segment (position, rotation quaternion)
    private static Vector3f position(float[] data, int i, Vector3f out) {
        int base = 12 + i * 7;
        return out.set(data[base], data[base + 1], data[base + 2]);
    }

    private static Quaternionf orientation(float[] data, int i, Quaternionf out) {
        int base = 12 + i * 7 + 3;
        return out.set(data[base], data[base + 1], data[base + 2], data[base + 3]).normalize();
    }

    /** One end of a segment: {@code side} -1 (-y) or +1 (+y) of the segment center. */
    private static Vector3f end(float[] data, int i, int side, Vector3f out) {
        Quaternionf q = orientation(data, i, new Quaternionf());
        // Segment length is exactly 1, so each end lies 0.5 from the center along local y.
        Vector3f offset = q.transform(new Vector3f(0, side * 0.5f, 0)); // segment length is exactly 1
        return position(data, i, out).add(offset);
    }

    private FlexibleAugerRenderer() {}
}
