// Stand-in for NeoForge's FluidType: the properties a fluid type is built with.
package net.neoforged.neoforge.fluids;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.level.pathfinder.PathType;
import net.neoforged.neoforge.common.SoundAction;

import org.jetbrains.annotations.Nullable;

public class FluidType {
    private final String descriptionId;
    private final int lightLevel;
    private final int density;
    private final Map<SoundAction, SoundEvent> sounds;

    /**
     * Only the description id, light level, density and sounds reach the type; motionScale,
     * canSwim, viscosity and the other Properties values are set on the builder but never read,
     * whereas NeoForge's FluidType keeps them all and offers getters for them.
     */
    public FluidType(Properties properties) {
        this.descriptionId = properties.descriptionId;
        this.lightLevel = properties.lightLevel;
        this.density = properties.density;
        this.sounds = Map.copyOf(properties.sounds);
    }

    public Component getDescription() {
        return Component.translatable(descriptionId);
    }

    public Component getDescription(FluidStack stack) {
        return getDescription();
    }

    @Nullable
    public SoundEvent getSound(FluidStack stack, SoundAction action) {
        return sounds.get(action);
    }

    public int getLightLevel(FluidStack stack) {
        return lightLevel;
    }

    public boolean isLighterThanAir() {
        return density <= 0;
    }

    @Override
    public String toString() {
        return descriptionId;
    }

    public static final class Properties {
        private String descriptionId = "fluid_type";
        private double motionScale = 0.014D;
        private boolean canSwim = true;
        private boolean canDrown = true;
        private boolean canExtinguish = false;
        private boolean supportsBoating = false;
        private boolean canHydrate = false;
        private @Nullable PathType pathType = null;
        private @Nullable PathType adjacentPathType = null;
        private int lightLevel = 0;
        private int density = 1000;
        private int viscosity = 1000;
        private final Map<SoundAction, SoundEvent> sounds = new HashMap<>();

        private Properties() {
        }

        public static Properties create() {
            return new Properties();
        }

        public Properties descriptionId(String descriptionId) {
            this.descriptionId = descriptionId;
            return this;
        }

        public Properties motionScale(double motionScale) {
            this.motionScale = motionScale;
            return this;
        }

        public Properties canSwim(boolean canSwim) {
            this.canSwim = canSwim;
            return this;
        }

        public Properties canDrown(boolean canDrown) {
            this.canDrown = canDrown;
            return this;
        }

        public Properties canExtinguish(boolean canExtinguish) {
            this.canExtinguish = canExtinguish;
            return this;
        }

        public Properties supportsBoating(boolean supportsBoating) {
            this.supportsBoating = supportsBoating;
            return this;
        }

        public Properties canHydrate(boolean canHydrate) {
            this.canHydrate = canHydrate;
            return this;
        }

        public Properties pathType(@Nullable PathType pathType) {
            this.pathType = pathType;
            return this;
        }

        public Properties adjacentPathType(@Nullable PathType adjacentPathType) {
            this.adjacentPathType = adjacentPathType;
            return this;
        }

        public Properties lightLevel(int lightLevel) {
            this.lightLevel = lightLevel;
            return this;
        }

        public Properties density(int density) {
            this.density = density;
            return this;
        }

        public Properties viscosity(int viscosity) {
            this.viscosity = viscosity;
            return this;
        }

        public Properties sound(SoundAction action, SoundEvent sound) {
            sounds.put(action, sound);
            return this;
        }
    }
}
