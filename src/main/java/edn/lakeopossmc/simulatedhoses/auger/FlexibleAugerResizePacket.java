/*
 * A client-to-server request to make one flexible auger, named by its UUID, longer (longer true)
 * or shorter (longer false). The server resolves the sender's level and passes the request,
 * together with the player, to FlexibleAugers.resize.
 */
package edn.lakeopossmc.simulatedhoses.auger;

import edn.lakeopossmc.simulatedhoses.SimulatedHosesMod;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** A player asks the server to lengthen or shorten a flexible auger. */
public record FlexibleAugerResizePacket(UUID id, boolean longer) implements CustomPacketPayload {
    public static final Type<FlexibleAugerResizePacket> TYPE = new Type<>(SimulatedHosesMod.asResource("resize_flexible_auger"));

    /**
     * Encodes the UUID and then a single boolean, and decodes them in the same order into the
     * record constructor.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, FlexibleAugerResizePacket> CODEC = StreamCodec.composite(
        UUIDUtil.STREAM_CODEC, FlexibleAugerResizePacket::id,
        ByteBufCodecs.BOOL, FlexibleAugerResizePacket::longer,
        FlexibleAugerResizePacket::new
    );

    public static void register(RegisterPayloadHandlersEvent event) {
        // Serverbound only, and registered from FlexibleAugerPacket.register under the same
        // version "1".
        event.registrar("1").playToServer(TYPE, CODEC, (packet, context) -> handle(packet, context));
    }

    private static void handle(FlexibleAugerResizePacket packet, IPayloadContext context) {
        // The player and level come from the connection, not from the packet. If the sender is not
        // a server player in a server level, the request is ignored.
        if (!(context.player() instanceof ServerPlayer player))
            return;
        if (!(player.level() instanceof ServerLevel level))
            return;

        // Whether the id exists, whether the size can change in that direction and whether the
        // player may do it are all left to resize.
        FlexibleAugers.get(level).resize(level, packet.id(), packet.longer(), player);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
