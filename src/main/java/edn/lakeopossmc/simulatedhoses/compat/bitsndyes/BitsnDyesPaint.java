package edn.lakeopossmc.simulatedhoses.compat.bitsndyes;

import com.kipti.bnb.content.decoration.dyeable.BaseDyeableBehaviour;
import com.simibubi.create.foundation.blockEntity.IMultiBlockEntityContainer;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.lang.reflect.Method;

import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Paints block entities through their Bits'n'Dyes dyeable behaviour.
 */
public final class BitsnDyesPaint {
    /**
     * The behaviour's non-public {@code dye(DyeColor, boolean)}, or {@code null} when it can't be found.
     */
    private static final Method DYE = find();

    private BitsnDyesPaint() {
    }

    /**
     * Paints {@code blockEntity} if it has a dyeable behaviour.
     *
     * Returns {@code false} when there is no dyeable behaviour or dyeing is disabled for it.
     */
    public static boolean dye(BlockEntity blockEntity, DyeColor color) {
        if (!(blockEntity instanceof SmartBlockEntity smart)) {
            return false;
        }

        // Only the first dyeable behaviour decides the result. If dyeing is disabled on it, the
        // method returns false without looking at later behaviours.
        for (BlockEntityBehaviour behaviour : smart.getAllBehaviours()) {
            if (behaviour instanceof BaseDyeableBehaviour dyeable) {
                if (dyeable.isDyeingEnabled()) {
                    // Only repaint when the colour actually changes.
                    if (dyeable.getColor() != color) {
                        apply(dyeable, color);
                    }
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    private static void apply(BaseDyeableBehaviour dyeable, DyeColor color) {
        if (DYE != null) {
            try {
                // Method.invoke reports access failures and exceptions thrown by dye as
                // ReflectiveOperationException, and both fall through to setColor.
                DYE.invoke(dyeable, color, false);
                return;
            } catch (ReflectiveOperationException ignored) {
                // Fall back to setting the colour directly.
            }
        }

        // Multi-block containers are not given the colour directly.
        if (!(dyeable.blockEntity instanceof IMultiBlockEntityContainer)) {
            dyeable.setColor(color);
        }
    }

    private static Method find() {
        try {
            // getDeclaredMethod only finds methods declared on BaseDyeableBehaviour itself, not
            // inherited ones.
            Method method = BaseDyeableBehaviour.class.getDeclaredMethod("dye", DyeColor.class, boolean.class);
            method.setAccessible(true);
            return method;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }
}
