// Stand-in for Create's FluidStackParticle: a small falling particle of a fluid.
package com.simibubi.create.content.fluids.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.TextureSheetParticle;
import net.neoforged.neoforge.fluids.FluidStack;

public class FluidStackParticle extends TextureSheetParticle {

    protected final FluidStack fluid;

    public FluidStackParticle(ClientLevel world, FluidStack fluid, double x, double y, double z, double vx, double vy, double vz) {
        super(world, x, y, z, vx, vy, vz);
        this.fluid = fluid.copy();
        this.xd = vx;
        this.yd = vy;
        this.zd = vz;
        this.gravity = 1.0F;
        // No sprite or tint is set here; Create's particle uses the fluid's still texture and
        // tint.
        this.quadSize = 1 / 8f;
        this.lifetime = (int) (64.0F / (this.random.nextFloat() * 0.8F + 0.2F));
    }

    public FluidStack getFluid() {
        return fluid;
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.TERRAIN_SHEET;
    }
}
