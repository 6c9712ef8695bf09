package edn.lakeopossmc.simulatedhoses.hose;

import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.fluids.FluidStack;

import org.jetbrains.annotations.Nullable;

/**
 * Something a nozzle jet sprays from: it supplies its level, whether it is
 * spraying, the fluid, the spray strength and the tip position.
 */
public interface SpraySource {
    /**
     * The level the source lives in, or {@code null} when it has none.
     */
    @Nullable
    Level getLevel();

    /**
     * Whether the source has been removed.
     */
    boolean isRemoved();

    /**
     * Whether the source is spraying a jet at all.
     */
    boolean isSpraying();

    /**
     * What the source sprays.
     */
    FluidStack getSprayFluid();

    /**
     * The spray strength, {@code 0.0}-{@code 1.0}.
     */
    float getSprayFraction();

    /**
     * The point the jet sprays from.
     */
    Vec3 getSprayTip();

    /**
     * The sound source the jet's sounds play on; {@code BLOCKS} by default.
     */
    default SoundSource getSpraySoundSource() {
        // Sources can return another category so the jet's sounds follow that category's volume
        // setting.
        return SoundSource.BLOCKS;
    }

}
