/*
 * Carries a player's grab or release of a hose connector from client to server and hands it to
 * HoseGrabHandler. The record's fields are both the wire format and the arguments of the grab
 * call.
 */
package edn.lakeopossmc.simulatedhoses.hose;

import edn.lakeopossmc.simulatedhoses.SimulatedHosesMod;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.joml.Quaternionf;

public record HoseGrabPacket(BlockPos pos, float distance, boolean release,
                             boolean rotated, Quaternionf orientation,
                             boolean trigger) implements CustomPacketPayload {

    public static final Type<HoseGrabPacket> TYPE =
            new Type<>(SimulatedHosesMod.asResource("grab_connector"));

    /**
     * Fields are written and read in this order. The orientation is always sent, even when rotated
     * is false and the server ignores it.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, HoseGrabPacket> CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, HoseGrabPacket::pos,
                    ByteBufCodecs.FLOAT, HoseGrabPacket::distance,
                    ByteBufCodecs.BOOL, HoseGrabPacket::release,
                    ByteBufCodecs.BOOL, HoseGrabPacket::rotated,
                    ByteBufCodecs.QUATERNIONF, HoseGrabPacket::orientation,
                    ByteBufCodecs.BOOL, HoseGrabPacket::trigger,
                    HoseGrabPacket::new);

    public static void register(RegisterPayloadHandlersEvent event) {
        // The registrar version is "2", and the payload is only accepted in the client-to-server
        // direction.
        event.registrar("2").playToServer(TYPE, CODEC, HoseGrabPacket::handle);
    }

    private static void handle(HoseGrabPacket packet, IPayloadContext context) {
        // Payloads whose sender is not a server-side player are dropped without effect.
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        // A release ignores every other field. Otherwise the held connector is updated.
        if (packet.release) {
            HoseGrabHandler.release(player);
        } else {
            // The orientation is forwarded only when the client marked the grab as rotated.
            // Otherwise null is passed.
            HoseGrabHandler.hold(player, packet.pos, packet.distance,
                    packet.rotated ? packet.orientation : null, packet.trigger);
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
