// Stand-in for NeoForge's SimpleFluidContent: an immutable fluid stack snapshot for data components.
package net.neoforged.neoforge.fluids;

public final class SimpleFluidContent {
    public static final SimpleFluidContent EMPTY = new SimpleFluidContent(FluidStack.EMPTY);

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
