// Stand-in for Minecraft's FluidTags: only the members this mod calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;

public final class FluidTags {
    public static final TagKey<Fluid> WATER = create(ResourceLocation.withDefaultNamespace("water"));
    public static final TagKey<Fluid> LAVA = create(ResourceLocation.withDefaultNamespace("lava"));

    static {
        // Tag members are fixed in code here, while Minecraft's come from data packs when they
        // load.
        TagKey.fill(WATER, "water", "flowing_water");
        TagKey.fill(LAVA, "lava", "flowing_lava");
    }

    private FluidTags() {}

    public static TagKey<Fluid> create(ResourceLocation name) {
        return TagKey.create(Registries.FLUID, name);
    }
}
