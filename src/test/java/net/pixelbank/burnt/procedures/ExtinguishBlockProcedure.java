// Test fixture standing in for the optional Burnt mod's block extinguisher: records each call.
package net.pixelbank.burnt.procedures;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.LevelAccessor;

public class ExtinguishBlockProcedure {
    /**
     * Static and never cleared here, so records pile up across tests until something clears the
     * list.
     */
    public static final List<List<Object>> CALLS = new ArrayList<>();

    public static void execute(LevelAccessor world, double x, double y, double z, boolean flag) {
        // One entry per call, with the arguments in order; List.of throws on a null world instead
        // of recording it.
        CALLS.add(List.of(world, x, y, z, flag));
    }
}
