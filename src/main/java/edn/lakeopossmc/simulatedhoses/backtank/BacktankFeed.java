package edn.lakeopossmc.simulatedhoses.backtank;

import edn.lakeopossmc.simulatedhoses.HoseDataComponents;
import edn.lakeopossmc.simulatedhoses.SimulatedHosesMod;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The backtank's feed switch: a custom payload asking the server to advance the worn
 * backtank to the next feed preference.
 */
public final class BacktankFeed {
    /** Ask the server to cycle the worn backtank's feed to the next tank in order. */
    public record SwapPacket() implements CustomPacketPayload {
        /**
         * The payload's id, under the mod's namespace.
         */
        public static final Type<SwapPacket> TYPE = new Type<>(SimulatedHosesMod.asResource("swap_backtank_feed"));
        /**
         * The payload carries no data: the server reads everything from the sender's chest slot.
         */
        public static final StreamCodec<ByteBuf, SwapPacket> CODEC = StreamCodec.unit(new SwapPacket());

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public static void registerPacket(RegisterPayloadHandlersEvent event) {
        // Registered client-to-server only, so the server never sends this payload.
        event.registrar("1").playToServer(SwapPacket.TYPE, SwapPacket.CODEC, BacktankFeed::handle);
    }

    /** A single-tank backtank has nothing to switch between. */
    public static boolean canSwap(ItemStack backtank) {
        return FluidBacktankItem.tankCount(backtank) > 1;
    }

    private static void handle(SwapPacket packet, IPayloadContext context) {
        // Anything not sent by a server player is ignored.
        if (!(context.player() instanceof ServerPlayer player)) return;

        // Only a worn backtank is switched. A single-tank one or any other item is left as it is.
        ItemStack backtank = player.getItemBySlot(EquipmentSlot.CHEST);
        if (!canSwap(backtank)) return;

        // Modes: 0 = first tank, 1 = second tank, 2 = both.
        int next = (FluidBacktankItem.pullMode(backtank) + 1) % FluidBacktankItem.PULL_MODES;

        // "Both" is the default preference, so it needs no entry to persist.
        if (next == FluidBacktankItem.PULL_BOTH) backtank.remove(HoseDataComponents.BACKTANK_FEED);
        else backtank.set(HoseDataComponents.BACKTANK_FEED, next);

        // The second argument puts the new feed in the action bar rather than in chat.
        player.displayClientMessage(FluidBacktankItem.pullingFrom(next), true);
        // With a null player, everyone nearby hears it, the sender included. The pitch steps with
        // the mode: 1.1, 1.2, 1.3.
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.COPPER_TRAPDOOR_CLOSE, SoundSource.PLAYERS, 0.6f, 1.1f + 0.1f * next);
    }

    private BacktankFeed() {}
}
