/*
 * A clientbound snapshot of one flexible auger's contents: a UUID, a list of item stacks and a
 * byte array, passed unchanged to FlexibleAugerRenderer.receiveContents. It is registered from
 * FlexibleAugerPacket.register rather than from the mod constructor, and it has no handling on the
 * server side.
 */
package edn.lakeopossmc.simulatedhoses.auger;

import edn.lakeopossmc.simulatedhoses.SimulatedHosesMod;
import edn.lakeopossmc.simulatedhoses.client.FlexibleAugerRenderer;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** The stacks carried along one flexible auger, sent to the client renderer. */
public record FlexibleAugerContentsPacket(UUID id, List<ItemStack> items, byte[] cogs) implements CustomPacketPayload {
    public static final Type<FlexibleAugerContentsPacket> TYPE = new Type<>(SimulatedHosesMod.asResource("flexible_auger_contents"));

    /**
     * The fields are encoded in the order id, items, cogs and decoded in the same order. The
     * optional-list codec accepts empty stacks, so an empty slot keeps its place in the list
     * instead of shifting the later stacks forward.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, FlexibleAugerContentsPacket> CODEC = StreamCodec.composite(
        UUIDUtil.STREAM_CODEC, FlexibleAugerContentsPacket::id,
        ItemStack.OPTIONAL_LIST_STREAM_CODEC, FlexibleAugerContentsPacket::items,
        ByteBufCodecs.BYTE_ARRAY, FlexibleAugerContentsPacket::cogs,
        FlexibleAugerContentsPacket::new
    );

    public static void register(RegisterPayloadHandlersEvent event) {
        // Clientbound only, so the handler below only ever runs on a client.
        event.registrar("1").playToClient(TYPE, CODEC, (packet, context) -> handle(packet, context));
    }

    private static void handle(FlexibleAugerContentsPacket packet, IPayloadContext context) {
        // Runs without any side or player check and copies nothing. The renderer receives the
        // decoded list and array exactly as they came off the wire.
        FlexibleAugerRenderer.receiveContents(packet.id(), packet.items(), packet.cogs());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
