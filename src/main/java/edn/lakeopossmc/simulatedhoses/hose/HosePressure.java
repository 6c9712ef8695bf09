/*
 * Lets a hose port push or pull on a Create pipe network by writing pressure onto pipe faces the
 * way a pump does. distribute first walks the pipes breadth first from the pipe in front of the
 * port. It records each pipe's distance and the flow direction at every face, and notes faces that
 * open onto an endpoint. A depth-first pass then keeps only the faces on a way to an endpoint, and
 * each distance's share of the pressure is added to them. The returned record of additions is what
 * remove later takes back.
 */
package edn.lakeopossmc.simulatedhoses.hose;

import com.simibubi.create.content.fluids.FluidPropagator;
import com.simibubi.create.content.fluids.FluidTransportBehaviour;
import com.simibubi.create.content.fluids.PipeConnection;
import com.simibubi.create.content.fluids.pump.PumpBlock;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.capabilities.Capabilities;

import org.jetbrains.annotations.Nullable;

/**
 * A hose port against a Create pipe acts as one face of a pump on that pipe's network: it puts
 * the pressure of the hose's far end on the pipe faces that lead to an endpoint, the way a pump
 * spreads its own, and takes it back again.
 */
public final class HosePressure {

    /** One addPressure call made by distribute: all that remove needs to undo it. */
    public record Applied(BlockPos pipePos, Direction side, boolean inbound, float amount) {
    }

    /** A face of a pipe, as reached from the port. */
    private record Face(BlockPos pos, Direction side) {
    }

    private HosePressure() {
    }

    /** True when the loaded block the port faces is a pipe that can flow toward the port. */
    public static boolean isAgainstPipe(Level level, BlockPos pos, Direction portDirection) {
        // pos is the port's block, and the pipe sits one step along portDirection.
        BlockPos neighbour = pos.relative(portDirection);
        // The lookup must not load chunks.
        if (!level.isLoaded(neighbour)) return false;
        FluidTransportBehaviour pipe = FluidPropagator.getPipe(level, neighbour);
        // The pipe is asked about its face pointing back at the port, which is opposite to
        // portDirection.
        return pipe != null && pipe.canHaveFlowToward(level.getBlockState(neighbour), portDirection.getOpposite());
    }

    /** The neighbour pipe's face that looks back at the port, or null. */
    @Nullable
    public static PipeConnection neighbourConnection(@Nullable Level level, BlockPos pos, Direction portDirection) {
        if (level == null) return null;
        BlockPos neighbour = pos.relative(portDirection);
        if (!level.isLoaded(neighbour)) return null;
        FluidTransportBehaviour pipe = FluidPropagator.getPipe(level, neighbour);
        return pipe == null ? null : pipe.getConnection(portDirection.getOpposite());
    }

    /** inbound: pressure pulling fluid from the port into the pipe; else the pipe pushing into the port. */
    public static float pressure(@Nullable PipeConnection conn, boolean inbound) {
        // Picks one half of the connection's pressure pair by the inbound flag. A missing
        // connection reads as zero.
        return conn == null ? 0f : conn.getPressure().get(inbound);
    }

    /**
     * Spreads the pressure through the pipes behind the port, as a pump would through one face:
     * each distance from the port shares it among its parallel branches that reach an endpoint.
     */
    public static List<Applied> distribute(Level level, BlockPos pos, Direction portDirection, boolean pull,
            float pressure, boolean resetNetworks) {
        BlockPos start = pos.relative(portDirection);
        // With no loaded pipe in front, nothing is applied and the empty list gives remove nothing
        // to undo.
        if (level == null || !level.isLoaded(start) || FluidPropagator.getPipe(level, start) == null) return List.of();
        // Pumps overwrite the pressure of their own faces every tick.
        if (PumpBlock.isPump(level.getBlockState(start))) return List.of();
        // Networks are reset only when pushing, and only when the caller asks.
        if (resetNetworks && !pull)
            FluidPropagator.resetAffectedFluidNetworks(level, start, portDirection.getOpposite());

        // Breadth first: which way fluid goes through each face (true = inbound) and each pipe's distance.
        Map<BlockPos, Map<Direction, Boolean>> graph = new HashMap<>();
        Map<BlockPos, Integer> distance = new HashMap<>();
        Set<Face> targets = new HashSet<>();
        // The two faces of every joint get opposite flags. With pull true, the port side is true
        // and the pipe's face back toward it is false, and each later joint repeats this.
        face(graph, pos, portDirection, pull);
        face(graph, start, portDirection.getOpposite(), !pull);
        // The port counts as distance 0, so the first pipe is at 1 and distances compare directly
        // with the pump range.
        distance.put(pos, 0);
        distance.put(start, 1);
        ArrayDeque<BlockPos> queue = new ArrayDeque<>(List.of(start));
        while (!queue.isEmpty()) {
            BlockPos current = queue.poll();
            int d = distance.get(current);
            FluidTransportBehaviour pipe = FluidPropagator.getPipe(level, current);
            if (pipe == null) continue;
            for (Direction side : FluidPropagator.getPipeConnections(level.getBlockState(current), pipe)) {
                BlockPos next = current.relative(side);
                // The walk never turns back into the port. Unloaded neighbours are neither walked
                // nor tested as endpoints.
                if (next.equals(pos) || !level.isLoaded(next)) continue;
                FluidTransportBehaviour nextPipe = FluidPropagator.getPipe(level, next);
                // Pumps are left out of the walk because they set their own faces' pressure. A
                // pump past a face is tested as an endpoint instead.
                if (nextPipe != null && !PumpBlock.isPump(level.getBlockState(next))
                        && nextPipe.canHaveFlowToward(level.getBlockState(next), side.getOpposite())) {
                    // Another pipe: walk on, unless already reached or out of range.
                    if (distance.containsKey(next) || d + 1 > FluidPropagator.getPumpRange()) continue;
                    face(graph, current, side, pull);
                    face(graph, next, side.getOpposite(), !pull);
                    distance.put(next, d + 1);
                    queue.add(next);
                } else if (isEndpoint(level, current, side)) {
                    face(graph, current, side, pull);
                    targets.add(new Face(current, side));
                }
            }
        }

        // Depth first from the port: the faces on a way to an endpoint, by distance.
        Map<Integer, Set<Face>> valid = new HashMap<>();
        reach(graph, distance, targets, pos, new HashMap<>(), valid);

        List<Applied> applied = new ArrayList<>();
        for (Map.Entry<Integer, Set<Face>> entry : valid.entrySet()) {
            // Each distance's set also holds the faces entering from the previous distance, hence
            // the minus one. A straight run has 2 faces and puts the full pressure on each, while
            // a T split has 3 and puts half on each. max keeps a single face from dividing by
            // zero.
            int parallelBranches = Math.max(1, entry.getValue().size() - 1);
            for (Face face : entry.getValue()) {
                // The port itself is not a pipe.
                if (face.pos().equals(pos)) continue;
                FluidTransportBehaviour pipe = FluidPropagator.getPipe(level, face.pos());
                if (pipe == null) continue;
                boolean inbound = graph.get(face.pos()).get(face.side());
                float amount = pressure / parallelBranches;
                pipe.addPressure(face.side(), inbound, amount);
                applied.add(new Applied(face.pos(), face.side(), inbound, amount));
            }
        }
        // The copy cannot be modified, so the record the caller keeps for remove stays as it was.
        return List.copyOf(applied);
    }

    /** Takes back what distribute applied, never driving a face below zero. */
    public static void remove(Level level, @Nullable List<Applied> applied) {
        if (level == null || applied == null) return;
        for (Applied entry : applied) {
            // Entries whose pipe is unloaded, or no longer has the connection, are skipped, and
            // their pressure is never taken back later.
            if (!level.isLoaded(entry.pipePos())) continue;
            FluidTransportBehaviour pipe = FluidPropagator.getPipe(level, entry.pipePos());
            PipeConnection conn = pipe == null ? null : pipe.getConnection(entry.side());
            if (conn == null) continue;
            // Create may have wiped and redistributed the network since; a pump's pressure stays.
            float take = Math.min(entry.amount(), conn.getPressure().get(entry.inbound()));
            if (take > 0) pipe.addPressure(entry.side(), entry.inbound(), -take);
        }
    }

    private static void face(Map<BlockPos, Map<Direction, Boolean>> graph, BlockPos pos, Direction side, boolean inbound) {
        graph.computeIfAbsent(pos, p -> new EnumMap<>(Direction.class)).put(side, inbound);
    }

    /** An opposing pump, a fluid handler or an open end past the face counts as an endpoint. */
    private static boolean isEndpoint(Level level, BlockPos pos, Direction side) {
        BlockPos next = pos.relative(side);
        return PumpBlock.isPump(level.getBlockState(next))
                || level.getCapability(Capabilities.FluidHandler.BLOCK, next, side.getOpposite()) != null
                || FluidPropagator.isOpenEnd(level, pos, side);
    }

    /** Whether a way from pos leads on to an endpoint; records the faces of each such way. */
    private static boolean reach(Map<BlockPos, Map<Direction, Boolean>> graph, Map<BlockPos, Integer> distance,
            Set<Face> targets, BlockPos pos, Map<BlockPos, Boolean> known, Map<Integer, Set<Face>> valid) {
        // A pipe reached again by another way answers as before; its faces are recorded once.
        if (known.containsKey(pos) || !graph.containsKey(pos)) return known.getOrDefault(pos, false);
        // Marked false before the sides are walked, and replaced by the final answer at the end.
        known.put(pos, false);
        int d = distance.get(pos);
        boolean reached = false;
        for (Direction side : graph.get(pos).keySet()) {
            Face face = new Face(pos, side);
            BlockPos next = pos.relative(side);
            boolean onward = targets.contains(face);
            // Only pipes exactly one step farther are followed, so the walk always moves away from
            // the port.
            if (!onward && distance.getOrDefault(next, -1) == d + 1)
                onward = reach(graph, distance, targets, next, known, valid);
            if (!onward) continue;
            reached = true;
            // A face on a way is recorded at this pipe's distance, and the matching face of the
            // next pipe at the next distance. A target face has no pipe past it, so only its own
            // side is recorded.
            valid.computeIfAbsent(d, k -> new LinkedHashSet<>()).add(face);
            if (!targets.contains(face))
                valid.computeIfAbsent(d + 1, k -> new LinkedHashSet<>()).add(new Face(next, side.getOpposite()));
        }
        known.put(pos, reached);
        return reached;
    }
}
