package edn.lakeopossmc.simulatedhoses.backtank;

import edn.lakeopossmc.simulatedhoses.SimulatedHosesMod;
import edn.lakeopossmc.simulatedhoses.items.SuperSoakerItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.NonNullList;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Tracks the super soakers a fluid backtank wearer carries outside the selected slot, and
 * syncs them to the wearer and to tracking clients so they can be drawn on the pack.
 */
public final class StowedSoakers {

    /** Client side: each player's stowed soakers, keyed by entity id. */
    private static final Map<Integer, List<ItemStack>> STOWED = new HashMap<>();

    private StowedSoakers() {}

    /** The soakers a player keeps on their back, excluding the one they hold. */
    private static List<ItemStack> stowedBy(Player player) {
        // Soakers are only stowed while a fluid backtank is worn.
        if (!(player.getItemBySlot(EquipmentSlot.CHEST).getItem() instanceof FluidBacktankItem)) {
            return List.of();
        }
        List<ItemStack> soakers = new ArrayList<>();
        // Only the main inventory is scanned, so armor and offhand slots never count. The selected
        // slot is skipped because that soaker is held, not stowed.
        NonNullList<ItemStack> items = player.getInventory().items;
        for (int slot = 0; slot < items.size(); slot++) {
            if (slot == player.getInventory().selected) continue;
            if (items.get(slot).getItem() instanceof SuperSoakerItem) {
                // Each stack is copied so that later inventory changes cannot alter the list
                // stored in SENT and compared on the next tick.
                soakers.add(items.get(slot).copy());
            }
        }
        return soakers;
    }

    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        List<ItemStack> stowed = stowedBy(player);
        // Sends only when the list changes. The lists are compared element by element, so a change
        // in order, count or components triggers a send. With no entry, an empty list counts as
        // already sent.
        if (ItemStack.listMatches(stowed, SENT.getOrDefault(player.getUUID(), List.of()))) return;
        SENT.put(player.getUUID(), stowed);
        // Always sent, even empty: clients must be told when the carry ends.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, new Packet(player.getId(), stowed));
    }

    /** The soakers last sent for each player, so a new viewer can be caught up. */
    private static final Map<UUID, List<ItemStack>> SENT = new HashMap<>();

    /**
     * A viewer that starts tracking a player gets the last list sent for that player. A player
     * never sent one yields an empty list, which the client treats as "none stowed".
     */
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (!(event.getTarget() instanceof Player target)
            || !(event.getEntity() instanceof ServerPlayer viewer)) return;
        PacketDistributor.sendToPlayer(viewer,
            new Packet(target.getId(), SENT.getOrDefault(target.getUUID(), List.of())));
    }

    /**
     * Dropping the entry means the next tick compares against an empty list again, so a non-empty
     * carry is sent afresh.
     */
    public static void forget(PlayerEvent event) {
        SENT.remove(event.getEntity().getUUID());
    }

    // === Client-side view ===

    /** Client only: the soakers a player is stowing, for the renderer to mount. */
    public static List<ItemStack> stowedOn(Player player) {
        return STOWED.getOrDefault(player.getId(), List.of());
    }

    /** Client only: forgets every player's stowed soakers. */
    public static void clientReset() {
        STOWED.clear();
    }

    /** Which soakers one player has stowed, by entity id. */
    public record Packet(int player, List<ItemStack> soakers) implements CustomPacketPayload {

        public static final Type<Packet> TYPE =
            new Type<>(SimulatedHosesMod.asResource("stowed_soaker"));

        public static final StreamCodec<RegistryFriendlyByteBuf, Packet> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, Packet::player,
            ItemStack.STREAM_CODEC.apply(ByteBufCodecs.list()), Packet::soakers,
            Packet::new
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public static void registerPacket(RegisterPayloadHandlersEvent event) {
        // Both sides must use the same version string to accept this payload.
        event.registrar("1")
            .playToClient(Packet.TYPE, Packet.CODEC, StowedSoakers::handle);
    }

    private static void handle(Packet packet, IPayloadContext context) {
        // An empty list removes the entry rather than storing it, so STOWED only holds players who
        // actually stow soakers.
        if (packet.soakers.isEmpty()) {
            STOWED.remove(packet.player);
        } else {
            STOWED.put(packet.player, List.copyOf(packet.soakers));
        }
    }
}
