/*
 * Client-to-server payload carrying an auger UUID and a segment index; the server handler passes
 * both, with the sending player, to toggleCog on the level's FlexibleAugers.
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

public record FlexibleAugerWrenchPacket(UUID id, int segment) implements CustomPacketPayload {

    public static final Type<FlexibleAugerWrenchPacket> TYPE = new Type<>(SimulatedHosesMod.asResource("wrench_flexible_auger"));

    /**
     * Writes the UUID, then the segment as a VarInt; both sides decode in this same order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, FlexibleAugerWrenchPacket> CODEC = StreamCodec.composite(
        UUIDUtil.STREAM_CODEC, FlexibleAugerWrenchPacket::id,
        ByteBufCodecs.VAR_INT, FlexibleAugerWrenchPacket::segment,
        FlexibleAugerWrenchPacket::new
    );

    public static void register(RegisterPayloadHandlersEvent event) {
        // Registered under protocol version "1" and accepted only in the client-to-server
        // direction.
        event.registrar("1").playToServer(TYPE, CODEC, FlexibleAugerWrenchPacket::handle);
    }

    private static void handle(FlexibleAugerWrenchPacket packet, IPayloadContext context) {
        // Packets whose sender is not a ServerPlayer in a ServerLevel are dropped without effect.
        if (context.player() instanceof ServerPlayer player && player.level() instanceof ServerLevel level) {
            FlexibleAugers.get(level).toggleCog(level, packet.id(), packet.segment(), player);
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
