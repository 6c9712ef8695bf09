/*
 * Renders one hose strand inside a block entity's renderer, one segment at a time, in that block's
 * pose stack. Point positions are interpolated and duplicate leading points are trimmed. Each pair
 * of neighbouring points then becomes a cached hose model, turned to face along the pair and
 * stretched to its length, with a knot model at every inner joint. When the block sits on a client
 * sub-level, world positions and orientations are first taken back into that sub-level's plot
 * space.
 */
package edn.lakeopossmc.simulatedhoses.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.simulated_team.simulated.content.blocks.rope.strand.client.ClientRopePoint;
import dev.simulated_team.simulated.content.blocks.rope.strand.client.ClientRopeStrand;

import edn.lakeopossmc.simulatedhoses.hose.HoseHolderBehavior;

import java.util.ArrayList;
import java.util.List;

import net.createmod.catnip.render.CachedBuffers;
import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * Draws a hose strand as stretched hose segments with a knot at every joint. Only the holder that
 * owns the rope draws it, so a hose between two holders is drawn once.
 */
public final class HoseStrandRenderer {

    /** Leading points closer than this (squared) to the next one are dropped. */
    private static final double COINCIDENT_SQR = 1e-3 * 1e-3;

    public static void render(SmartBlockEntity be, HoseHolderBehavior holder, float partialTicks, PoseStack ms,
                              MultiBufferSource buffer) {
        Level level = be.getLevel();
        ClientRopeStrand strand = holder.getClientStrand();
        // Nothing is drawn without a level, a strand, or ownership of the rope, so the other
        // holder of the same rope returns here.
        if (level == null || !holder.ownsRope() || strand == null) return;

        // World positions between the last two client ticks.
        List<Vector3d> world = new ArrayList<>();
        for (ClientRopePoint point : strand.getPoints()) {
            world.add(point.renderPos(partialTicks, new Vector3d()));
        }
        // COINCIDENT_SQR is 1e-6, so leading points within 0.001 blocks of the next one are
        // removed. Only the front of the list is trimmed, and the loop always stops with at least
        // one point left.
        while (world.size() >= 2 && world.get(0).distanceSquared(world.get(1)) < COINCIDENT_SQR) {
            world.remove(0);
        }
        // A single point makes no segment.
        if (world.size() < 2) return;

        // Inside a sub-level the pose stack is in plot space: points are taken back through the
        // render pose, and orientations are turned by its inverse.
        Pose3dc pose = Sable.HELPER.getContaining(be) instanceof ClientSubLevel sub ? sub.renderPose(partialTicks) : null;
        // The conjugate of a unit orientation is its inverse, so it cancels the sub-level rotation
        // the pose stack already applies.
        Quaternionf unturn = pose == null ? null : new Quaternionf(pose.orientation()).conjugate();
        BlockPos origin = be.getBlockPos();

        VertexConsumer consumer = buffer.getBuffer(RenderType.cutout());
        SuperByteBuffer segment = CachedBuffers.partialFacing(HosePartialModels.HOSE, AllBlocks.ROPE.getDefaultState(), Direction.NORTH);
        SuperByteBuffer knot = CachedBuffers.partialFacing(HosePartialModels.HOSE_KNOT, AllBlocks.ROPE.getDefaultState(), Direction.NORTH);
        Quaternionf turn = null;

        for (int i = 1; i < world.size(); i++) {
            Vector3d from = world.get(i - 1);
            Vector3d to = world.get(i);
            Vector3f along = new Vector3f((float) (to.x - from.x), (float) (to.y - from.y), (float) (to.z - from.z));
            float length = along.length();
            // Coincident inner points give no direction to face along, so that pair draws nothing.
            if (length < 1e-5F) continue;
            along.div(length);
            // The first segment flips as soon as it points down, later ones only clearly downward.
            turn = BacktankHoseRenderer.facing(along, turn == null ? 0F : -0.15F);
            Quaternionf orientation = unturn == null ? turn : new Quaternionf(unturn).mul(turn);
            Vector3d at = pose == null ? new Vector3d(from) : pose.transformPositionInverse(from, new Vector3d());
            // Lit where the segment starts in the world, not by the block entity's light.
            int light = LevelRenderer.getLightColor(level, BlockPos.containing(from.x, from.y, from.z));

            ms.pushPose();
            // The pose stack is already at the block's origin, so the segment start is placed
            // relative to it.
            ms.translate(at.x - origin.getX(), at.y - origin.getY(), at.z - origin.getZ());
            ms.mulPose(orientation);
            // Centres the unit-cube model on the segment start, so the knot sits on the joint. The
            // first segment has no joint behind it and draws no knot.
            ms.translate(-0.5F, -0.5F, -0.5F);
            if (i > 1) {
                knot.light(light).renderInto(ms, consumer);
            }
            // The net offset is now (-0.5, 0, -0.5), so the hose model starts at the start point
            // and, scaled on y by length, ends on the next point. A segment 2.5 blocks long is
            // drawn at 2.5 times the model's height.
            ms.translate(0, 0.5F, 0);
            ms.scale(1F, length, 1F);
            segment.light(light).renderInto(ms, consumer);
            ms.popPose();
        }
    }

    private HoseStrandRenderer() {}
}
