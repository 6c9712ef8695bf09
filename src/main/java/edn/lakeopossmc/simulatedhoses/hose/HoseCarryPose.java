package edn.lakeopossmc.simulatedhoses.hose;

import edn.lakeopossmc.simulatedhoses.SimulatedHosesMod;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.Nullable;

/** Syncs which players are carrying a hose end, and whether it is a nozzle, to every client. */
public final class HoseCarryPose {

    /** uuid -> whether the carried block is a nozzle. Last state sent by the server. */
    private static Map<UUID, Boolean> carrying = Map.of();

    /** Snapshot of who is carrying what. */
    public record Packet(Map<UUID, Boolean> carrying) implements CustomPacketPayload {

        public static final Type<Packet> TYPE = new Type<>(SimulatedHosesMod.asResource("carry_pose"));

        /**
         * The map goes over the wire as UUID to boolean pairs and decodes into a mutable HashMap.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Packet> CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.map(HashMap::new, UUIDUtil.STREAM_CODEC, ByteBufCodecs.BOOL),
                        Packet::carrying,
                        Packet::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public static void registerPacket(RegisterPayloadHandlersEvent event) {
        // Registered under protocol version "1", and only in the server-to-client direction.
        event.registrar("1").playToClient(Packet.TYPE, Packet.CODEC, HoseCarryPose::handle);
    }

    private static void handle(Packet payload, IPayloadContext context) {
        // Every packet is a full snapshot, so it replaces the client view rather than merging into
        // it. Players missing from it stop carrying.
        CLIENT_CARRYING.clear();
        CLIENT_CARRYING.putAll(payload.carrying());
    }

    /** Sends the current snapshot to a player who just logged in. */
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // update only broadcasts on change, so a joining player would otherwise see nobody
        // carrying until the next change.
        if (event.getEntity() instanceof ServerPlayer player)
            PacketDistributor.sendToPlayer(player, new Packet(carrying));
    }

    /** Broadcast from the server tick, only when the snapshot changed. */
    public static void update(Map<UUID, Boolean> nozzles) {
        // Compares contents, so a map with the same entries, rebuilt every tick, sends nothing.
        if (nozzles.equals(carrying)) return;
        // Stored as an immutable copy, so later edits to the caller's map can't alter the snapshot
        // that the next comparison uses.
        carrying = Map.copyOf(nozzles);
        PacketDistributor.sendToAllPlayers(new Packet(carrying));
    }

    // Client-side view of the above.
    private static final Map<UUID, Boolean> CLIENT_CARRYING = new HashMap<>();

    /** {@code null} when the player isn't carrying anything hose-like. */
    @Nullable
    public static Boolean carryingNozzle(UUID player) {
        return CLIENT_CARRYING.get(player);
    }

    /**
     * Empties the client view. Nothing refills it until the next packet arrives.
     */
    public static void clientReset() {
        CLIENT_CARRYING.clear();
    }

    private HoseCarryPose() {}
}
