package edn.lakeopossmc.simulatedhoses.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.fluids.FluidFX;

import edn.lakeopossmc.simulatedhoses.backtank.FluidBacktankItem;
import edn.lakeopossmc.simulatedhoses.backtank.StowedSoakers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.createmod.catnip.render.CachedBuffers;
import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.fluids.FluidStack;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Draws the hose between a worn fluid backtank and a super soaker, simulated as a rope that is
 * pushed out of the wearer's model boxes and kept above the ground.
 */
public final class BacktankHoseRenderer {
    private BacktankHoseRenderer() {}

    private record Captured(Vector3f point, long frame) {}

    /// Both hands' nozzle ends from the last frame a soaker was drawn. Removed each time the
    /// wearer's layer renders.
    private static final Map<Player, Captured[]> SOAKER_ENDS = new WeakHashMap<>();

    /**
     * Each player has three ropes: one per hand and one for the stowed soaker.
     */
    private static final Map<Player, Rope[]> ROPES = new WeakHashMap<>();

    private static final float PIXEL = 0.0625F;

    /// Where the hose meets the soaker, in item space.
    private static final Vector3f SOAKER_END = new Vector3f(8F, 6F, 12.75F).mul(PIXEL).sub(0.5F, 0.5F, 0.5F);

    /// Control and end points of the first-person hose curve.
    private static final Vector3f FIRST_PERSON_BEND = new Vector3f(0F, -0.9F, 0.7F);
    private static final Vector3f FIRST_PERSON_END = new Vector3f(0F, -2.0F, 1.6F);

    /// Where the hose leaves the tank model; netherite backtanks start from the middle. The boxes
    /// are the tanks' collision bounds.
    private static final Vector3f TANK_END = new Vector3f(13F, 1F, 8F).mul(PIXEL);
    private static final Vector3f MIDDLE_END = new Vector3f(8F, 0F, 8F).mul(PIXEL);
    private static final Vector3f[][] TANK_BOXES = {{new Vector3f(11F, 1F, 6F).mul(PIXEL), new Vector3f(15F, 11F, 10F).mul(PIXEL)},
        {new Vector3f(1F, 1F, 6F).mul(PIXEL), new Vector3f(5F, 11F, 10F).mul(PIXEL)}};

    /// Rope points, spaced a quarter block apart.
    private static final double SEGMENT = 0.25;
    private static final int POINTS = 9;
    /**
     * Gravity is in blocks per second squared.
     */
    private static final double GRAVITY = 14.0;
    private static final double DAMPING = 0.9;
    private static final int ITERATIONS = 20;
    /**
     * Time steps are capped at 50 ms.
     */
    private static final double MAX_STEP = 0.05;

    /**
     * This is both the number of hands and the index of the stowed soaker's hose.
     */
    private static final int STOWED_HOSE = 2;

    /// Counts rendered frames, so soaker ends captured in an earlier frame can be told apart.
    private static long frame;
    /**
     * Half a second without an update makes a rope stale.
     */
    private static final long STALE_NANOS = 500_000_000L;

    private static final float DRIP_CHANCE = 0.06F;
    private static final double DRIP_BELOW = 0.0625;

    /// Whether the player wears a fluid backtank.
    public static boolean hasHose(Player player) {
        return player.getItemBySlot(EquipmentSlot.CHEST).getItem() instanceof FluidBacktankItem;
    }

    /// Distance the rope keeps from obstacles and the ground.
    private static final double CLEARANCE = 0.09375;
    /// A point on the body the hose is first laid out through; mirrored for the left side.
    private static final Vector3f HIP = new Vector3f(7F, 14F, 0F).mul(PIXEL);

    /// A segment stretched this many times its length makes the rope reset.
    private static final double SNAG_STRETCH = 4.0;

    /// Fractions along each segment that are checked against the obstacles too.
    private static final double[] SEGMENT_CHECKS = {SEGMENT, 2 * SEGMENT, 3 * SEGMENT};

    /// Where a stowed soaker sits on the tank, at the side or on the back.
    private static final Vector3f STOWED_AT = new Vector3f(1.5F, 6F, 8F).mul(PIXEL);
    private static final Vector3f STOWED_ON_BACK_AT = new Vector3f(8F, 6F, 1.5F).mul(PIXEL);
    private static final float STOWED_SCALE = 1F;
    private static final float STOWED_STEP = 5F * PIXEL;
    private static final int STOWED_SHOWN = 1;

    /// Depth offset applied to a stowed soaker.
    private static final float SOAKER_MIDDLE = 3F / 64F;

    /// How far the rope's first point is pushed back, away from the rest of the rope.
    private static final float TUCK = (float) CLEARANCE;

    /// Converts a camera-relative drawn position to world coordinates.
    private static Vec3 world(Vector3f drawn, Vec3 camera) {
        return new Vec3(drawn.x + camera.x, drawn.y + camera.y, drawn.z + camera.z);
    }

    /// A box in a model part's space, with the transforms to and from camera-relative space.
    private record Obstacle(Matrix4f toDrawn, Matrix4f fromDrawn, Vector3f min, Vector3f max) {
        private Obstacle(Matrix4f toDrawn, Vector3f min, Vector3f max) {
            // The inverse is computed once per obstacle, not on every push.
            this(toDrawn, new Matrix4f(toDrawn).invert(), min, max);
        }

        private static Obstacle of(PoseStack ms, ModelPart part, float x0, float y0, float z0, float x1, float y1, float z1) {
            ms.pushPose();
            part.translateAndRotate(ms);
            // The matrix is copied before popping so the obstacle keeps the part's transform.
            Matrix4f pose = new Matrix4f(ms.last().pose());
            ms.popPose();
            return new Obstacle(pose, new Vector3f(x0, y0, z0).mul(PIXEL), new Vector3f(x1, y1, z1).mul(PIXEL));
        }

        /// The point moved out of this box's {@link #CLEARANCE}-padded shell through the nearest
        /// face, or unchanged when it is already outside.
        private Vec3 pushOut(Vec3 point, Vec3 camera) {
            Vector3f local = fromDrawn.transformPosition(new Vector3f((float) (point.x - camera.x), (float) (point.y - camera.y), (float) (point.z - camera.z)));
            // The padding is CLEARANCE in drawn space, converted to the box's local scale.
            float scale = new Vector3f(1F, 0, 0).length() / fromDrawn.transformDirection(new Vector3f(1F, 0, 0)).length();
            float pad = (float) CLEARANCE / scale;
            float[] low = {min.x - pad, min.y - pad, min.z - pad};
            float[] high = {max.x + pad, max.y + pad, max.z + pad};
            float[] at = {local.x, local.y, local.z};
            // Leaving through the nearest slab needs the point inside on every axis.
            int axis = -1;
            float best = Float.MAX_VALUE;
            float target = 0;
            for (int i = 0; i < 3; i++) {
                // A point on or beyond the padded shell on any axis is already outside and is
                // returned unchanged.
                if (at[i] <= low[i] || at[i] >= high[i]) {
                    return point;
                }
                float toLow = at[i] - low[i];
                float toHigh = high[i] - at[i];
                if (toLow < best) {
                    best = toLow;
                    axis = i;
                    target = low[i];
                }
                if (toHigh < best) {
                    best = toHigh;
                    axis = i;
                    target = high[i];
                }
            }
            // Only the nearest axis moves, and the point lands exactly on the padded face.
            at[axis] = target;
            Vector3f drawn = toDrawn.transformPosition(new Vector3f(at[0], at[1], at[2]));
            return world(drawn, camera);
        }
    }

    /// A rope in world space, simulated with Verlet integration and length constraints.
    private static final class Rope {
        private final Vec3[] points = new Vec3[POINTS];
        private final Vec3[] previous = new Vec3[POINTS];
        private long lastNanos;
        private Vec3 playerAt;

        private void step(Vec3 start, Vec3 hip, Vec3 end, Vec3 playerAt, List<Obstacle> obstacles, Vec3 camera, double groundY) {
            long now = System.nanoTime();
            // The rope is rebuilt on its first step, after more than half a second without a step,
            // or when any segment exceeds 4 * 0.25 = 1 block.
            if (points[0] == null || now - lastNanos > STALE_NANOS || snagged()) {
                reset(start, hip, end);
            } else if (this.playerAt != null) {
                // Move the rope rigidly with the player first.
                Vec3 moved = playerAt.subtract(this.playerAt);
                for (int i = 0; i < POINTS; i++) {
                    points[i] = points[i].add(moved);
                    previous[i] = previous[i].add(moved);
                }
            }
            this.playerAt = playerAt;

            // The first step after a reset gets dt near zero, because reset sets lastNanos. A long
            // frame is capped at 50 ms so one step cannot throw the rope.
            double dt = Math.min((now - lastNanos) / 1e9, MAX_STEP);
            lastNanos = now;
            // DAMPING is per twentieth of a second. At dt = 0.05 the velocity keeps 0.9; at dt =
            // 0.025 it keeps about 0.949.
            double keep = Math.pow(DAMPING, dt * 20.0);
            // The ends are pinned below, so only the inner points get velocity and gravity.
            for (int i = 1; i < POINTS - 1; i++) {
                Vec3 point = points[i];
                Vec3 velocity = point.subtract(previous[i]).scale(keep);
                previous[i] = point;
                // At the 0.05 cap, gravity lowers an inner point by 14 * 0.0025 = 0.035 blocks per
                // step.
                points[i] = point.add(velocity).add(0, -GRAVITY * dt * dt, 0);
            }
            // The ends are pinned after integration and before the constraints, so the constraints
            // treat them as fixed.
            points[0] = start;
            points[POINTS - 1] = end;
            // Collision runs inside every iteration, so the length constraints and the obstacles
            // settle together.
            for (int iteration = 0; iteration < ITERATIONS; iteration++) {
                collide(obstacles, camera, groundY);
                for (int i = 0; i < POINTS - 1; i++) {
                    Vec3 a = points[i];
                    Vec3 b = points[i + 1];
                    Vec3 gap = b.subtract(a);
                    double length = gap.length();
                    // Only stretched segments are pulled back, so the rope can go slack but never
                    // pushes apart. The 1e-6 floor guards the division below.
                    if (length <= SEGMENT || length < 1e-6) {
                        continue;
                    }
                    Vec3 fix = gap.scale((length - SEGMENT) / length);
                    // Points 0 and POINTS - 1 are pinned, so a segment touching one puts the whole
                    // correction on its other end.
                    if (i == 0) {
                        points[i + 1] = b.subtract(fix);
                    } else if (i + 1 == POINTS - 1) {
                        points[i] = a.add(fix);
                    } else {
                        points[i] = a.add(fix.scale(0.5));
                        points[i + 1] = b.subtract(fix.scale(0.5));
                    }
                }
            }
        }

        /// Pushes points, and spots along the segments between them, out of the obstacles.
        private void collide(List<Obstacle> obstacles, Vec3 camera, double groundY) {
            // Only points 2 to 6 are pushed directly. Points 1 and 7 move only through the segment
            // checks below, and segments touching the pinned ends 0 and 8 are never checked.
            for (int i = 2; i < POINTS - 2; i++) {
                points[i] = points[i].add(pushOut(points[i], obstacles, camera, groundY));
            }
            for (int i = 1; i < POINTS - 2; i++) {
                for (double t : SEGMENT_CHECKS) {
                    Vec3 spot = points[i].lerp(points[i + 1], t);
                    Vec3 push = pushOut(spot, obstacles, camera, groundY);
                    if (push.lengthSqr() == 0) {
                        continue;
                    }
                    // Split the push between the segment's ends by how near the spot is to each.
                    double total = (1 - t) * (1 - t) + t * t;
                    points[i] = points[i].add(push.scale((1 - t) / total));
                    points[i + 1] = points[i + 1].add(push.scale(t / total));
                }
            }
        }

        private static Vec3 pushOut(Vec3 spot, List<Obstacle> obstacles, Vec3 camera, double groundY) {
            // Boxes are applied in list order, so a later box can push a spot back into an earlier
            // one. The ground check runs last and always wins. The result is an offset, not a
            // position.
            Vec3 point = spot;
            for (Obstacle obstacle : obstacles) {
                point = obstacle.pushOut(point, camera);
            }
            if (point.y < groundY + CLEARANCE) {
                point = new Vec3(point.x, groundY + CLEARANCE, point.z);
            }
            return point.subtract(spot);
        }

        /// A segment stretched beyond {@link #SNAG_STRETCH} times its length counts as snagged.
        private boolean snagged() {
            for (int i = 0; i < POINTS - 1; i++) {
                if (points[i].distanceTo(points[i + 1]) > SNAG_STRETCH * SEGMENT) {
                    return true;
                }
            }
            return false;
        }

        private void reset(Vec3 start, Vec3 hip, Vec3 end) {
            // The points are laid out evenly by distance along start, then hip, then end, with
            // zero velocity. With both legs 1 block long, points 0 to 4 fall on the first leg and
            // 5 to 8 on the second.
            double first = start.distanceTo(hip);
            double total = first + hip.distanceTo(end);
            for (int i = 0; i < POINTS; i++) {
                double along = total * i / (POINTS - 1);
                // If start and hip coincide, the zero check keeps the division defined. When total
                // equals first, along never exceeds first, so the second division is never
                // reached.
                Vec3 point = along <= first ? start.lerp(hip, first == 0 ? 0 : along / first) : hip.lerp(end, (along - first) / (total - first));
                points[i] = point;
                previous[i] = point;
            }
            lastNanos = System.nanoTime();
        }
    }

    /// Called when a soaker is drawn, with the pose stack at the item. In first person the hose
    /// is drawn here; in third person the nozzle end is recorded for the wearer's layer.
    public static void soakerDrawn(ItemStack stack, ItemDisplayContext context, PoseStack ms, MultiBufferSource buffer, int light) {
        if (context != ItemDisplayContext.THIRD_PERSON_LEFT_HAND && context != ItemDisplayContext.THIRD_PERSON_RIGHT_HAND && !context.firstPerson()) {
            return;
        }
        Player holder = SuperSoakerClient.holderOf(stack, context);
        if (holder == null || !hasHose(holder)) {
            return;
        }
        if (context.firstPerson()) {
            // A quadratic curve from the nozzle through the bend to the end point.
            List<Vector3f> points = new ArrayList<>();
            for (int i = 0; i < POINTS; i++) {
                float t = i / (float) (POINTS - 1);
                float u = 1F - t;
                points.add(new Vector3f(SOAKER_END).mul(u * u).add(new Vector3f(FIRST_PERSON_BEND).mul(2F * u * t)).add(new Vector3f(FIRST_PERSON_END).mul(t * t)));
            }
            drawHose(ms, buffer, light, points);
            return;
        }
        // This compares stack identity, so a soaker that is neither held stack records nothing.
        InteractionHand hand = holder.getMainHandItem() == stack ? InteractionHand.MAIN_HAND : holder.getOffhandItem() == stack ? InteractionHand.OFF_HAND : null;
        if (hand != null) {
            // The point is stored in the current pose-stack space and tagged with the frame. Index
            // 0 is the main hand and 1 is the off hand.
            SOAKER_ENDS.computeIfAbsent(holder, key -> new Captured[STOWED_HOSE])[hand.ordinal()] = new Captured(ms.last().pose().transformPosition(new Vector3f(SOAKER_END)), frame);
        }
    }

    /// Adds the hose layer to every player skin renderer.
    public static void addLayers(EntityRenderersEvent.AddLayers event) {
        for (PlayerSkin.Model skin : event.getSkins()) {
            if (event.getSkin(skin) instanceof LivingEntityRenderer<?, ?> renderer) {
                addTo(renderer);
            }
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static void addTo(LivingEntityRenderer renderer) {
        renderer.addLayer(new Layer(renderer));
    }

    static final class Layer<T extends Player, M extends EntityModel<T>> extends RenderLayer<T, M> {

        private Layer(RenderLayerParent<T, M> parent) {
            super(parent);
        }

        @Override
        public void render(PoseStack ms, MultiBufferSource buffer, int light, T player, float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
            if (player.getPose() == Pose.SLEEPING || !hasHose(player) || !(getParentModel() instanceof HumanoidModel<?> model)) {
                SOAKER_ENDS.remove(player);
                return;
            }
            ItemStack worn = player.getItemBySlot(EquipmentSlot.CHEST);
            int tankCount = FluidBacktankItem.tankCount(worn);
            boolean fromMiddle = worn.getItem() instanceof FluidBacktankItem.Netherite;

            renderWornFluid(ms, buffer, light, player, model);
            // Removing the entry means each captured end is used by at most one layer render.
            Captured[] held = SOAKER_ENDS.remove(player);
            Vector3f stowedEnd = renderStowed(ms, buffer, light, player, model, tankCount > 1);
            // One end per hand, plus the stowed soaker's.
            Vector3f[] ends = new Vector3f[STOWED_HOSE + 1];
            boolean holding = false;
            for (int hand = 0; hand < STOWED_HOSE; hand++) {
                // Only ends captured in this frame count.
                if (held != null && held[hand] != null && held[hand].frame() == frame) {
                    ends[hand] = held[hand].point();
                    holding = true;
                }
            }
            ends[STOWED_HOSE] = stowedEnd;
            // Returning here leaves the ropes untouched; the half-second stale check rebuilds them
            // when drawing resumes.
            if (!SuperSoakerClient.isInLevel() || (!holding && stowedEnd == null)) {
                return;
            }

            Vec3 camera = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
            Matrix4f layer = new Matrix4f(ms.last().pose());
            Matrix4f toLocal = new Matrix4f(layer).invert();
            List<Obstacle> obstacles = new ArrayList<>();
            // Sizes are in model pixels: the body box is 8 by 12 by 4, and the arm boxes are
            // offset outward to each side.
            obstacles.add(Obstacle.of(ms, model.body, -4, 0, -2, 4, 12, 2));
            obstacles.add(Obstacle.of(ms, model.rightLeg, -2, 0, -2, 2, 12, 2));
            obstacles.add(Obstacle.of(ms, model.leftLeg, -2, 0, -2, 2, 12, 2));
            obstacles.add(Obstacle.of(ms, model.rightArm, -3, -2, -2, 1, 10, 2));
            obstacles.add(Obstacle.of(ms, model.leftArm, -1, -2, -2, 3, 10, 2));
            ms.pushPose();
            model.body.translateAndRotate(ms);
            // This translate and flip must match renderWornFluid and renderStowed, or the hose
            // start and the tank boxes will not line up with the drawn tanks.
            ms.translate(-0.5F, 0.625F, 1.0F);
            ms.scale(1F, -1F, -1F);
            Matrix4f backtank = new Matrix4f(ms.last().pose());
            ms.popPose();
            ms.pushPose();
            model.body.translateAndRotate(ms);
            Matrix4f body = new Matrix4f(ms.last().pose());
            ms.popPose();
            Matrix4f toBody = new Matrix4f(body).invert();
            obstacles.add(new Obstacle(backtank, new Vector3f(4, 0, 4).mul(PIXEL), new Vector3f(12, 12, 12).mul(PIXEL)));
            // tankCount must not exceed TANK_BOXES.length, which is 2.
            for (int tank = 0; tank < tankCount; tank++) {
                obstacles.add(new Obstacle(backtank, TANK_BOXES[tank][0], TANK_BOXES[tank][1]));
            }

            Vec3 start = world(backtank.transformPosition(new Vector3f(fromMiddle ? MIDDLE_END : TANK_END)), camera);
            // Slots 0 and 1 are the hands and slot 2 is the stowed soaker, matching ends and the
            // hand.ordinal() lookup in drip.
            Rope[] ropes = ROPES.computeIfAbsent(player, key -> new Rope[STOWED_HOSE + 1]);
            for (int i = 0; i < ends.length; i++) {
                if (ends[i] == null) {
                    // Dropping the rope makes the next appearance of this end start from a fresh
                    // layout.
                    ropes[i] = null;
                    continue;
                }
                if (ropes[i] == null) {
                    ropes[i] = new Rope();
                }
                // A hose from the middle runs past the hip on the side its end is on.
                float side = fromMiddle && toBody.transformPosition(new Vector3f(ends[i])).x < 0 ? -1 : 1;
                Vec3 hip = world(body.transformPosition(new Vector3f(HIP).mul(side, 1, 1)), camera);
                // The floor is the wearer's feet height, not the terrain. The interpolated
                // position lets the rope follow the player rigidly before it is simulated.
                ropes[i].step(start, hip, world(ends[i], camera), player.getPosition(partialTick), obstacles, camera, player.getY());

                List<Vector3f> points = new ArrayList<>();
                for (Vec3 point : ropes[i].points) {
                    // Rope points are in world space, so they are drawn by subtracting the camera
                    // and undoing this layer's pose.
                    points.add(toLocal.transformPosition(new Vector3f((float) (point.x - camera.x), (float) (point.y - camera.y), (float) (point.z - camera.z))));
                }
                drawHose(ms, buffer, light, points);
            }
        }
    }

    private static void renderWornFluid(PoseStack ms, MultiBufferSource buffer, int light,
            Player player, HumanoidModel<?> model) {
        ItemStack backtank = player.getItemBySlot(EquipmentSlot.CHEST);
        ms.pushPose();
        model.body.translateAndRotate(ms);
        ms.translate(-0.5F, 0.625F, 1.0F);
        ms.scale(1F, -1F, -1F);
        FluidBacktankRendering.renderTanks(tank -> FluidBacktankItem.getFluid(backtank, tank),
                FluidBacktankItem.tankCount(backtank), FluidBacktankItem.capacity(backtank), Direction.SOUTH,
                ms, buffer, light);
        ms.popPose();
    }

    /// Draws the stowed soaker and returns its hose end in pose-stack space, or null when none is
    /// stowed.
    private static @Nullable Vector3f renderStowed(PoseStack ms, MultiBufferSource buffer, int light, Player player, HumanoidModel<?> model, boolean onBack) {
        List<ItemStack> stowed = StowedSoakers.stowedOn(player);
        Vector3f hoseEnd = null;
        // With STOWED_SHOWN at 1, only i = 0 runs, so the step offsets are currently zero.
        for (int i = 0; i < Math.min(stowed.size(), STOWED_SHOWN); i++) {
            ms.pushPose();
            model.body.translateAndRotate(ms);
            ms.translate(-0.5F, 0.625F, 1.0F);
            ms.scale(1F, -1F, -1F);

            if (onBack) {
                ms.translate(STOWED_ON_BACK_AT.x, STOWED_ON_BACK_AT.y, STOWED_ON_BACK_AT.z - i * STOWED_STEP);
            } else {
                ms.translate(STOWED_AT.x - i * STOWED_STEP, STOWED_AT.y, STOWED_AT.z);
            }
            ms.mulPose(Axis.YP.rotationDegrees(onBack ? 270F : 180F));
            ms.mulPose(Axis.XP.rotationDegrees(-90F));
            ms.scale(STOWED_SCALE, STOWED_SCALE, STOWED_SCALE);
            ms.translate(0, 0, -SOAKER_MIDDLE);

            if (i == 0) {
                hoseEnd = ms.last().pose().transformPosition(new Vector3f(SOAKER_END));
            }
            // A seed per player and soaker.
            Minecraft.getInstance().getItemRenderer().renderStatic(stowed.get(i), ItemDisplayContext.NONE, light, OverlayTexture.NO_OVERLAY, ms, buffer, player.level(), player.getId() + i);
            ms.popPose();
        }
        return hoseEnd;
    }

    /// Now and then spawns a drip particle at a random spot along the given hand's hose.
    public static void drip(Level level, Player player, InteractionHand hand, FluidStack fluid) {
        Rope[] ropes = ROPES.get(player);
        Rope rope = ropes == null ? null : ropes[hand.ordinal()];
        // A drip is skipped when there is no rope, the fluid is empty, or the rope was not stepped
        // in the last half second. Otherwise it happens on 6% of calls.
        if (rope == null || rope.points[0] == null || fluid.isEmpty() || System.nanoTime() - rope.lastNanos > STALE_NANOS || level.random.nextFloat() >= DRIP_CHANCE) {
            return;
        }
        // nextInt(POINTS - 1) picks segments 0 to 7, so segment + 1 is at most 8.
        int segment = level.random.nextInt(POINTS - 1);
        Vec3 spot = rope.points[segment].lerp(rope.points[segment + 1], level.random.nextDouble());
        level.addParticle(FluidFX.getDrippingParticle(fluid), spot.x, spot.y - DRIP_BELOW, spot.z, 0, 0, 0);
    }

    /// Clears all cached hose state.
    public static void clientReset() {
        SOAKER_ENDS.clear();
        ROPES.clear();
    }

    /// Advances the frame counter.
    public static void onFrame(RenderFrameEvent.Pre event) {
        frame++;
    }

    /// Draws the hose as a segment between each pair of points, with bands and knots alternating
    /// at the joints.
    private static void drawHose(PoseStack ms, MultiBufferSource buffer, int light, List<Vector3f> rope) {
        List<Vector3f> points = tucked(rope);
        VertexConsumer consumer = buffer.getBuffer(RenderType.cutout());
        SuperByteBuffer segment = CachedBuffers.partialFacing(HosePartialModels.BACKTANK_HOSE, AllBlocks.ROPE.getDefaultState(), Direction.NORTH);
        SuperByteBuffer knot = CachedBuffers.partialFacing(HosePartialModels.BACKTANK_HOSE_KNOT, AllBlocks.ROPE.getDefaultState(), Direction.NORTH);
        SuperByteBuffer band = CachedBuffers.partialFacing(HosePartialModels.BACKTANK_HOSE_BAND, AllBlocks.ROPE.getDefaultState(), Direction.NORTH);
        Quaternionf turn = null;

        for (int i = 1; i < points.size(); i++) {
            Vector3f from = points.get(i - 1);
            Vector3f along = new Vector3f(points.get(i)).sub(from);
            float length = along.length();
            if (length < 1e-5F) {
                continue;
            }
            along.div(length);
            // After the first segment, flip only once the hose points clearly downward.
            turn = facing(along, turn == null ? 0F : -0.15F);

            ms.pushPose();
            ms.translate(from.x, from.y, from.z);
            ms.mulPose(turn);
            // Centre the partial models on the hose line.
            ms.translate(-0.5F, -0.5F, -0.5F);
            // Joints get a band at even i and a knot at odd i. The start point has neither.
            if (i > 1) {
                (i % 2 == 0 ? band : knot).light(light).renderInto(ms, consumer);
            }
            ms.translate(0, 0.5F, 0);
            // The segment model is stretched along y to the segment length after the half-block
            // shift.
            ms.scale(1F, length, 1F);
            segment.light(light).renderInto(ms, consumer);
            ms.popPose();
        }
    }

    private static List<Vector3f> tucked(List<Vector3f> rope) {
        List<Vector3f> points = new ArrayList<>(rope);
        if (points.size() < 2) {
            return points;
        }
        Vector3f first = new Vector3f(points.get(0)).sub(points.get(1));
        if (first.lengthSquared() > 1e-10F) {
            // The first point is moved 0.09375 further from point 1. Only the copy changes; the
            // rope's stored points stay where they are.
            points.set(0, first.normalize().mul(TUCK).add(points.get(0)));
        }
        return points;
    }

    /// Rotation taking +y onto {@code along}; below {@code flipBelow} it is built from -y and
    /// turned half around z instead.
    static Quaternionf facing(Vector3f along, float flipBelow) {
        if (along.y < flipBelow) {
            // Rotating +y onto a nearly opposite direction has no stable axis. Starting from -y
            // and then turning half around z still maps +y onto along.
            return new Quaternionf().rotationTo(0, -1, 0, along.x, along.y, along.z).rotateZ((float) Math.PI);
        }
        return new Quaternionf().rotationTo(0, 1, 0, along.x, along.y, along.z);
    }
}
