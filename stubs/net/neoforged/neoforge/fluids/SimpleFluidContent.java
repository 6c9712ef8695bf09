// Stand-in for NeoForge's SimpleFluidContent: an immutable fluid stack snapshot for data components.
package net.neoforged.neoforge.fluids;

import com.mojang.serialization.Codec;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public final class SimpleFluidContent {
    public static final SimpleFluidContent EMPTY = new SimpleFluidContent(FluidStack.EMPTY);
    public static final Codec<SimpleFluidContent> CODEC = new Codec<>() {
    };
    /** Writes whether it is empty, then the fluid id and the amount. */
    public static final StreamCodec<RegistryFriendlyByteBuf, SimpleFluidContent> STREAM_CODEC = StreamCodec.of(
            (buf, content) -> {
                buf.writeBoolean(!content.isEmpty());
                if (!content.isEmpty()) {
                    // Only the fluid id and amount are written, so data components on the stack do
                    // not survive the trip, unlike NeoForge, whose codec sends the full stack with
                    // its components.
                    buf.writeResourceLocation(BuiltInRegistries.FLUID.getKey(content.fluidStack.getFluid()));
                    buf.writeVarInt(content.fluidStack.getAmount());
                }
            },
            buf -> buf.readBoolean()
                    ? copyOf(new FluidStack(BuiltInRegistries.FLUID.get(buf.readResourceLocation()), buf.readVarInt()))
                    : EMPTY);

    private final FluidStack fluidStack;

    private SimpleFluidContent(FluidStack fluidStack) {
        this.fluidStack = fluidStack;
    }

    public static SimpleFluidContent copyOf(FluidStack fluidStack) {
        return fluidStack.isEmpty() ? EMPTY : new SimpleFluidContent(fluidStack.copy());
    }

    public FluidStack copy() {
        return fluidStack.copy();
    }

    public boolean isEmpty() {
        return fluidStack.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SimpleFluidContent other && FluidStack.matches(fluidStack, other.fluidStack);
    }

    @Override
    public int hashCode() {
        return fluidStack.isEmpty() ? 0 : 31 * System.identityHashCode(fluidStack.getFluid()) + fluidStack.getAmount();
    }

    @Override
    public String toString() {
        return "SimpleFluidContent[" + fluidStack + "]";
    }
}
