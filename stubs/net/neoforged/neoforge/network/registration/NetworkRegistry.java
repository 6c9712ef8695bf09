// Stand-in for NeoForge's NetworkRegistry: the registered payloads, delivered by loopback through their codec.
package net.neoforged.neoforge.network.registration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.netty.buffer.Unpooled;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class NetworkRegistry {
    private record Registration<T extends CustomPacketPayload>(
            CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            IPayloadHandler<T> handler, String version, boolean toServer) {
    }

    private static final Map<ResourceLocation, Registration<?>> PAYLOADS = new LinkedHashMap<>();
    /**
     * Only this stub keeps delivered payloads: every decoded copy is appended for delivered() and
     * nothing here ever clears the list.
     */
    private static final List<CustomPacketPayload> DELIVERED = new ArrayList<>();

    private NetworkRegistry() {
    }

    static <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, String version, boolean toServer) {
        if (PAYLOADS.containsKey(type.id())) throw new IllegalStateException("Duplicate payload type " + type.id());
        PAYLOADS.put(type.id(), new Registration<>(type, codec, handler, version, toServer));
    }

    /** Encodes the payload, decodes it again and hands the copy to the handler registered for the given direction. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> void deliver(T payload, Player receiver, boolean toServer) {
        Registration<T> registration = (Registration<T>) PAYLOADS.get(payload.type().id());
        if (registration == null) throw new IllegalStateException("Unregistered payload " + payload.type().id());
        if (registration.toServer() != toServer) {
            throw new IllegalStateException("Payload " + payload.type().id() + " may not be sent " + (toServer ? "to the server" : "to a client"));
        }
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(),
                RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY));
        registration.codec().encode(buf, payload);
        T copy = registration.codec().decode(buf);
        DELIVERED.add(copy);
        // The context offers only the receiving player, while NeoForge's IPayloadContext also
        // gives the connection, flow and main-thread work queue.
        IPayloadContext context = () -> receiver;
        registration.handler().handle(copy, context);
    }

    /** Registered payload ids with their direction and version, in registration order. */
    public static List<String> describe() {
        List<String> out = new ArrayList<>();
        for (Registration<?> r : PAYLOADS.values()) {
            out.add(r.type().id() + " (" + (r.toServer() ? "to server" : "to client") + ", version " + r.version() + ")");
        }
        return out;
    }

    /** Every payload delivered so far, as the receiver decoded it. */
    public static List<CustomPacketPayload> delivered() {
        return Collections.unmodifiableList(DELIVERED);
    }
}
