// Stand-in for Minecraft's UUIDUtil: only the members this mod calls.
package net.minecraft.core;

import io.netty.buffer.ByteBuf;
import java.util.UUID;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public final class UUIDUtil {
    public static final StreamCodec<ByteBuf, UUID> STREAM_CODEC =
            StreamCodec.of((buf, id) -> FriendlyByteBuf.writeUUID(buf, id), buf -> FriendlyByteBuf.readUUID(buf));

    private UUIDUtil() {}
}
