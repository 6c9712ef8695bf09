// Stand-in for Create's ClearMenuPacket: tells the server to clear the player's open clearable menu.
package com.simibubi.create.foundation.gui.menu;

import com.simibubi.create.Create;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public record ClearMenuPacket() implements CustomPacketPayload {

    public static final Type<ClearMenuPacket> TYPE = new Type<>(Create.asResource("clear_menu"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ClearMenuPacket> CODEC = StreamCodec.unit(new ClearMenuPacket());

    private static boolean registered;

    /** Create registers this payload itself; the stand-in does it on first use. */
    public static synchronized void send() {
        if (!registered) {
            registered = true;
            new PayloadRegistrar("1").playToServer(TYPE, CODEC, ClearMenuPacket::handle);
        }
        PacketDistributor.sendToServer(new ClearMenuPacket());
    }

    public static void handle(ClearMenuPacket packet, IPayloadContext context) {
        if (context.player().containerMenu instanceof IClearableMenu menu) menu.clearContents();
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
