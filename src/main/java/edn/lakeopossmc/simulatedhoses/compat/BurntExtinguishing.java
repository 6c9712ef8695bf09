/*
 * Connects sprayed water to the Burnt mod's fire-putting-out procedures, which are looked up by
 * reflection so the code runs whether or not Burnt is installed. The static block resolves both
 * static execute handles once, and only when the mod is loaded. douse then calls the entity handle
 * for each living entity in a box, and after that calls the block handle at the hit position. The
 * two handles are shared static state that is set or cleared together, so one lookup or call
 * failure makes every later douse return early.
 */
package edn.lakeopossmc.simulatedhoses.compat;

import com.mojang.logging.LogUtils;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

public final class BurntExtinguishing {
    public static final String BURNT = "burnt";

    private static final Logger LOGGER = LogUtils.getLogger();

    private static final String BLOCKS_CLASS = "net.pixelbank.burnt.procedures.ExtinguishBlockProcedure";
    private static final String ENTITY_CLASS = "net.pixelbank.burnt.procedures.ExtinguishEntityProcedure";

    // Non-null while Burnt is present and its extinguishers resolved, so a missing or
    // changed mod just leaves the water to do nothing instead of crashing the spray.
    @Nullable
    private static MethodHandle blocks;
    @Nullable
    private static MethodHandle entity;

    static {
        // When the mod id isn't loaded, both handles stay null and isActive returns false.
        if (ModList.get().isLoaded(BURNT)) {
            // publicLookup only sees public members of public classes, so execute must be public
            // static to be found.
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            try {
                // The method type must match exactly: a void return and parameters of level, x, y,
                // z and a boolean. Any other signature throws here and lands in the catch.
                blocks = lookup.findStatic(
                        Class.forName(BLOCKS_CLASS),
                        "execute",
                        MethodType.methodType(void.class, LevelAccessor.class, double.class, double.class, double.class, boolean.class));
                entity = lookup.findStatic(
                        Class.forName(ENTITY_CLASS),
                        "execute",
                        MethodType.methodType(void.class, LevelAccessor.class, Entity.class));
            } catch (ReflectiveOperationException | LinkageError e) {
                // Both handles are cleared even if only the second lookup failed, so a
                // half-resolved pair can't pass isActive and then leave entity null in douse.
                blocks = null;
                entity = null;
                LOGGER.warn("Burnt is installed but its extinguisher couldn't be found, so sprayed water won't put out its fire: {}", e.toString());
            }
        }
    }

    private BurntExtinguishing() {
    }

    public static boolean isActive() {
        // Checking blocks alone is enough because both handles are always non-null together or
        // null together.
        return blocks != null;
    }

    /**
     * Snuffs Burnt's fire on the living entities in {@code area} and at the hit block, if any.
     * Any failure turns the compat off for the rest of the session.
     */
    public static void douse(ServerLevel level, AABB area, @Nullable BlockHitResult block) {
        if (!isActive()) {
            return;
        }

        try {
            // A null excluded entity means none is skipped, and the isAlive predicate drops dead
            // entities.
            for (Entity target : level.getEntities((Entity) null, area, Entity::isAlive)) {
                // invokeExact needs call-site types identical to the handle's type, hence the cast
                // to LevelAccessor. Passing a plain ServerLevel would throw
                // WrongMethodTypeException.
                entity.invokeExact((LevelAccessor) level, target);
            }
            if (block != null) {
                BlockPos pos = block.getBlockPos();
                // The int coordinates are widened to double so the call matches the handle's exact
                // parameter types.
                blocks.invokeExact((LevelAccessor) level, (double) pos.getX(), (double) pos.getY(), (double) pos.getZ(), false);
            }
        } catch (Throwable e) {
            // Throwable is caught because invokeExact declares it. Nulling the handles makes every
            // later douse stop at the isActive check.
            blocks = null;
            entity = null;
            LOGGER.warn("Putting out Burnt's fire failed, so sprayed water won't anymore: {}", e.toString());
        }
    }
}
