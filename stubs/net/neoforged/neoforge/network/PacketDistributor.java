// Stand-in for NeoForge's PacketDistributor: sends payloads straight to the receivers' handlers (loopback).
package net.neoforged.neoforge.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.jetbrains.annotations.Nullable;

public final class PacketDistributor {
    /** The server-side player that this process's client speaks for; the first player on the server if unset. */
    public static @Nullable ServerPlayer localPlayer;

    private PacketDistributor() {
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        // NeoForge uses the client's own connection; here the sender is localPlayer or else the
        // first online player, and with nobody online nothing is sent.
        ServerPlayer sender = localPlayer;
        if (sender == null) {
            List<ServerPlayer> players = allPlayers();
            if (players.isEmpty()) return;
            sender = players.getFirst();
        }
        send(sender, true, payload, payloads);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        send(player, false, payload, payloads);
    }

    public static void sendToPlayersInDimension(ServerLevel level, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        for (ServerPlayer player : new ArrayList<>(level.players())) send(player, false, payload, payloads);
    }

    public static void sendToPlayersNear(ServerLevel level, @Nullable ServerPlayer excluded, double x, double y, double z,
            double radius, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        for (ServerPlayer player : new ArrayList<>(level.players())) {
            if (player != excluded && player.distanceToSqr(x, y, z) < radius * radius) send(player, false, payload, payloads);
        }
    }

    public static void sendToAllPlayers(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        for (ServerPlayer player : allPlayers()) send(player, false, payload, payloads);
    }

    /** Every other player in the entity's level counts as tracking it. */
    public static void sendToPlayersTrackingEntityAndSelf(Entity entity, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        if (entity.level() instanceof ServerLevel level) {
            for (ServerPlayer player : new ArrayList<>(level.players())) {
                if (player != entity) send(player, false, payload, payloads);
            }
        }
        if (entity instanceof ServerPlayer self) send(self, false, payload, payloads);
    }

    private static List<ServerPlayer> allPlayers() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server == null ? List.of() : new ArrayList<>(server.getPlayerList().getPlayers());
    }

    /**
     * Delivery is immediate on the calling thread, each payload in argument order, instead of
     * going out over a network connection as in NeoForge.
     */
    private static void send(Player receiver, boolean toServer, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        NetworkRegistry.deliver(payload, receiver, toServer);
        for (CustomPacketPayload other : payloads) NetworkRegistry.deliver(other, receiver, toServer);
    }
}
