// Stand-in for Create's BlockStressValues: keeps the stress impacts and capacities registered per block.
package com.simibubi.create.api.stress;

import java.util.HashMap;
import java.util.Map;
import java.util.function.DoubleSupplier;

import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.Nullable;

public class BlockStressValues {

    public static final Registry IMPACTS = new Registry();
    public static final Registry CAPACITIES = new Registry();

    public static double getImpact(Block block) {
        DoubleSupplier supplier = IMPACTS.get(block);
        return supplier == null ? 0 : supplier.getAsDouble();
    }

    public static double getCapacity(Block block) {
        DoubleSupplier supplier = CAPACITIES.get(block);
        return supplier == null ? 0 : supplier.getAsDouble();
    }

    public static final class Registry {
        private final Map<Block, DoubleSupplier> values = new HashMap<>();

        public void register(Block block, DoubleSupplier value) {
            values.put(block, value);
        }

        public @Nullable DoubleSupplier get(Block block) {
            return values.get(block);
        }
    }
}
