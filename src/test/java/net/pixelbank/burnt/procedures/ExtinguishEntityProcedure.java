// Test fixture standing in for the optional Burnt mod's entity extinguisher: records each call.
package net.pixelbank.burnt.procedures;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class ExtinguishEntityProcedure {
    /**
     * Static and never cleared here, so records pile up across tests until something clears the
     * list.
     */
    public static final List<List<Object>> CALLS = new ArrayList<>();

    public static void execute(LevelAccessor world, Entity entity) {
        // Stores world, then entity; List.of throws if either one is null.
        CALLS.add(List.of(world, entity));
    }
}
