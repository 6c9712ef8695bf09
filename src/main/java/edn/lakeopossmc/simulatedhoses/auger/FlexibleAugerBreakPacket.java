/*
 * A client-to-server request that names a flexible auger only by its UUID. The server finds the
 * sender's level, takes that level's FlexibleAugers and asks it to pick the auger up for that
 * player.
 */
package edn.lakeopossmc.simulatedhoses.auger;

import edn.lakeopossmc.simulatedhoses.SimulatedHosesMod;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** A player asks the server to pick up a flexible auger. */
public record FlexibleAugerBreakPacket(UUID id) implements CustomPacketPayload {
    public static final Type<FlexibleAugerBreakPacket> TYPE = new Type<>(SimulatedHosesMod.asResource("break_flexible_auger"));

    public static final StreamCodec<RegistryFriendlyByteBuf, FlexibleAugerBreakPacket> CODEC = StreamCodec.composite(
        UUIDUtil.STREAM_CODEC, FlexibleAugerBreakPacket::id,
        FlexibleAugerBreakPacket::new
    );

    public static void register(RegisterPayloadHandlersEvent event) {
        // Serverbound only, and registered under the protocol version "1" that the other auger
        // packets also use.
        event.registrar("1").playToServer(TYPE, CODEC, (packet, context) -> handle(packet, context));
    }

    private static void handle(FlexibleAugerBreakPacket packet, IPayloadContext context) {
        // The packet carries nothing but the id. The player and level come from the connection,
        // and handling stops without effect if either is not server-side.
        if (!(context.player() instanceof ServerPlayer player))
            return;
        if (!(player.level() instanceof ServerLevel level))
            return;

        // Whether the id exists and whether this player may take the auger are both left to
        // pickUp.
        FlexibleAugers.get(level).pickUp(level, packet.id(), player);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
