// Stand-in for Create's RotationPropagator: passes speed between neighbouring/linked kinetic block entities by their ratios.
package com.simibubi.create.content.kinetics;

import com.simibubi.create.content.kinetics.base.IRotate;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class RotationPropagator {

    /** Ratio of target speed to source speed, or 0 when they are not connected. */
    public static float getRotationSpeedModifier(KineticBlockEntity from, KineticBlockEntity to) {
        BlockState stateFrom = from.getBlockState();
        BlockState stateTo = to.getBlockState();
        BlockPos diff = to.getBlockPos().subtract(from.getBlockPos());
        Direction direction = Direction.fromDelta(diff.getX(), diff.getY(), diff.getZ());
        // Only shaft-to-shaft contact and custom links connect here, and the cog flag passed on is
        // always false. Create also meshes cogwheels, with ratios set by their sizes.
        boolean connectedByAxis = direction != null
                && stateFrom.getBlock() instanceof IRotate rotateFrom && stateTo.getBlock() instanceof IRotate rotateTo
                && rotateFrom.hasShaftTowards(from.getLevel(), from.getBlockPos(), stateFrom, direction)
                && rotateTo.hasShaftTowards(to.getLevel(), to.getBlockPos(), stateTo, direction.getOpposite());
        float custom = from.propagateRotationTo(to, stateFrom, stateTo, diff, connectedByAxis, false);
        if (custom != 0) return custom;
        float back = to.propagateRotationTo(from, stateTo, stateFrom, diff.multiply(-1), connectedByAxis, false);
        if (back != 0) return 1 / back;
        return connectedByAxis ? 1 : 0;
    }

    public static void handleAdded(Level level, BlockPos pos, KineticBlockEntity added) {
        if (level == null || level.isClientSide) return;
        if (added.getTheoreticalSpeed() == 0) {
            // The first driven neighbour wins here. Create takes the fastest connected neighbour.
            for (KineticBlockEntity neighbour : getConnectedNeighbours(added)) {
                if (neighbour.getTheoreticalSpeed() == 0) continue;
                float ratio = getRotationSpeedModifier(neighbour, added);
                if (ratio == 0) continue;
                receive(added, neighbour, neighbour.getTheoreticalSpeed() * ratio);
                break;
            }
        }
        propagateNewSource(added);
    }

    /** Spreads be's speed to every connected block entity that has none yet (or got its speed from this chain). */
    private static void propagateNewSource(KineticBlockEntity start) {
        if (start.getTheoreticalSpeed() == 0) return;
        if (!start.hasNetwork()) start.setNetwork(start.getBlockPos().asLong());
        Deque<KineticBlockEntity> frontier = new ArrayDeque<>();
        Set<BlockPos> visited = new LinkedHashSet<>();
        frontier.add(start);
        visited.add(start.getBlockPos());
        while (!frontier.isEmpty()) {
            KineticBlockEntity current = frontier.poll();
            for (KineticBlockEntity neighbour : getConnectedNeighbours(current)) {
                if (!visited.add(neighbour.getBlockPos())) continue;
                float ratio = getRotationSpeedModifier(current, neighbour);
                if (ratio == 0) continue;
                float newSpeed = current.getTheoreticalSpeed() * ratio;
                boolean free = neighbour.getTheoreticalSpeed() == 0;
                boolean ours = current.getBlockPos().equals(neighbour.getSource());
                // A neighbour already driven from elsewhere is skipped here, even when its speed
                // or direction disagrees. In Create the faster speed takes over, and a block
                // breaks when two sources would turn it in opposite directions.
                if (!free && !ours) continue;
                receive(neighbour, current, newSpeed);
                frontier.add(neighbour);
            }
        }
    }

    private static void receive(KineticBlockEntity target, KineticBlockEntity from, float newSpeed) {
        float previous = target.getSpeed();
        target.setSource(from.getBlockPos());
        target.setSpeed(newSpeed);
        if (!from.hasNetwork()) from.setNetwork(from.getBlockPos().asLong());
        target.setNetwork(from.getNetworkId());
        target.onSpeedChanged(previous);
        target.sendData();
    }

    public static void handleRemoved(Level level, BlockPos pos, KineticBlockEntity removed) {
        if (level == null || level.isClientSide) return;
        List<KineticBlockEntity> cleared = new ArrayList<>();
        Deque<KineticBlockEntity> frontier = new ArrayDeque<>();
        frontier.add(removed);
        while (!frontier.isEmpty()) {
            KineticBlockEntity current = frontier.poll();
            for (KineticBlockEntity neighbour : getConnectedNeighbours(current)) {
                if (!current.getBlockPos().equals(neighbour.getSource())) continue;
                neighbour.removeSource();
                neighbour.sendData();
                cleared.add(neighbour);
                frontier.add(neighbour);
            }
        }
        // Whatever lost its source picks speed up again from a neighbour still driven from elsewhere.
        for (KineticBlockEntity be : cleared) {
            if (be.getTheoreticalSpeed() != 0) continue;
            for (KineticBlockEntity neighbour : getConnectedNeighbours(be)) {
                if (neighbour == removed || neighbour.getTheoreticalSpeed() == 0) continue;
                propagateNewSource(neighbour);
            }
        }
    }

    /** Loaded kinetic block entities at the six adjacent positions and the custom positions be adds. */
    public static List<KineticBlockEntity> getConnectedNeighbours(KineticBlockEntity be) {
        Level level = be.getLevel();
        List<KineticBlockEntity> out = new ArrayList<>();
        if (level == null) return out;
        List<BlockPos> positions = new ArrayList<>();
        for (Direction d : Direction.values()) positions.add(be.getBlockPos().relative(d));
        BlockState state = be.getBlockState();
        if (state.getBlock() instanceof IRotate rotate) positions = be.addPropagationLocations(rotate, state, positions);
        for (BlockPos p : new LinkedHashSet<>(positions)) {
            if (!level.isLoaded(p)) continue;
            if (level.getBlockEntity(p) instanceof KineticBlockEntity neighbour && neighbour != be) out.add(neighbour);
        }
        return out;
    }
}
