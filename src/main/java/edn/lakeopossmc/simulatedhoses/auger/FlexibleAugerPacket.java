/*
 * The clientbound state of one flexible auger: its UUID, a tick, the start and end block
 * positions, and a float array holding twelve anchor values followed by seven values per segment.
 * of builds a packet from a FlexibleAuger's fields. removed builds one with empty data, which
 * isRemoval reports as a removal. A hand-written codec writes the array with a length prefix and
 * limits that length on read. register also registers the contents, wrench and resize payloads, so
 * one mod-bus listener covers all four.
 */
package edn.lakeopossmc.simulatedhoses.auger;

import edn.lakeopossmc.simulatedhoses.SimulatedHosesMod;
import edn.lakeopossmc.simulatedhoses.client.FlexibleAugerRenderer;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * One flexible auger's anchors and segment poses, sent to clients.
 *
 * <p>The data starts with twelve anchor floats (start and end anchor, then start and end
 * facing), followed by seven floats per segment. A packet without any poses tells the
 * client that the auger was removed.
 */
public record FlexibleAugerPacket(UUID id, long tick, BlockPos start, BlockPos end, float[] data) implements CustomPacketPayload {
    public static final Type<FlexibleAugerPacket> TYPE = new Type<>(SimulatedHosesMod.asResource("flexible_auger"));

    /**
     * Uses a plain ByteBuf codec built from write and read, since none of the fields need registry
     * access.
     */
    public static final StreamCodec<ByteBuf, FlexibleAugerPacket> CODEC = StreamCodec.of((buf, packet) -> write(buf, packet), buf -> read(buf));

    /** Anchor positions and facings, as floats. */
    public static final int ANCHORS = 12;

    /**
     * Indices 0–2 hold the start anchor, 3–5 the end anchor, 6–8 the start facing and 9–11 the end
     * facing. The poses are copied after these and narrowed to float. For example, if poses holds
     * 21 values, data has 33 floats and segments() returns 3.
     */
    public static FlexibleAugerPacket of(FlexibleAuger auger, long tick) {
        float[] data = new float[ANCHORS + auger.poses.length];
        data[0] = (float)auger.startAnchor.x;
        data[1] = (float)auger.startAnchor.y;
        data[2] = (float)auger.startAnchor.z;
        data[3] = (float)auger.endAnchor.x;
        data[4] = (float)auger.endAnchor.y;
        data[5] = (float)auger.endAnchor.z;
        data[6] = (float)auger.startFacing.x;
        data[7] = (float)auger.startFacing.y;
        data[8] = (float)auger.startFacing.z;
        data[9] = (float)auger.endFacing.x;
        data[10] = (float)auger.endFacing.y;
        data[11] = (float)auger.endFacing.z;
        for (int i = 0; i < auger.poses.length; i++) {
            data[ANCHORS + i] = (float)auger.poses[i];
        }
        return new FlexibleAugerPacket(auger.id, tick, auger.start, auger.end, data);
    }

    /**
     * isRemoval looks only at the data length, which is 0 here. The tick and positions carry no
     * auger state in this packet.
     */
    public static FlexibleAugerPacket removed(UUID id) {
        return new FlexibleAugerPacket(id, 0, BlockPos.ZERO, BlockPos.ZERO, new float[0]);
    }

    /** A packet with no segment poses removes the auger. */
    public boolean isRemoval() {
        // Any length up to 12 counts as a removal, so a packet with anchors but no segment poses
        // also removes the auger.
        return data.length <= ANCHORS;
    }

    public int segments() {
        // Integer division drops a partial trailing pose: 12 + 20 floats gives 2 segments. A
        // removal packet of length 0 gives (0 − 12) / 7 = −1.
        return (data.length - ANCHORS) / 7;
    }

    private static void write(ByteBuf buf, FlexibleAugerPacket packet) {
        // The write order is id, tick, start, end, length, then the floats. read must consume the
        // fields in exactly this order.
        UUIDUtil.STREAM_CODEC.encode(buf, packet.id);
        buf.writeLong(packet.tick);
        buf.writeLong(packet.start.asLong());
        buf.writeLong(packet.end.asLong());
        // The length prefix lets read size the array before it reads any floats.
        buf.writeInt(packet.data.length);
        for (float value : packet.data) {
            buf.writeFloat(value);
        }
    }

    private static FlexibleAugerPacket read(ByteBuf buf) {
        UUID id = UUIDUtil.STREAM_CODEC.decode(buf);
        long tick = buf.readLong();
        BlockPos start = BlockPos.of(buf.readLong());
        BlockPos end = BlockPos.of(buf.readLong());
        int length = buf.readInt();
        // Rejects a negative length, or anything above 4096 segments plus the anchors (28684
        // floats), before the array is allocated. Throwing here makes decoding of this packet
        // fail.
        if (length < 0 || length > (4096 * 7) + ANCHORS)
            throw new IllegalArgumentException("Flexible auger packet too big: " + length);
        float[] data = new float[length];
        for (int i = 0; i < length; i++) {
            data[i] = buf.readFloat();
        }
        return new FlexibleAugerPacket(id, tick, start, end, data);
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        event.registrar("1").playToClient(TYPE, CODEC, (packet, context) -> handle(packet, context));
        FlexibleAugerContentsPacket.register(event);
        FlexibleAugerWrenchPacket.register(event);
        FlexibleAugerResizePacket.register(event);
    }

    private static void handle(FlexibleAugerPacket packet, IPayloadContext context) {
        // The renderer receives the whole packet, whether it is an update or a removal.
        FlexibleAugerRenderer.receive(packet);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
