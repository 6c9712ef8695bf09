// Stand-in for Minecraft's ParticleEngine: keeps the particles added, ticks them and spawns through registered providers.
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;

import org.jetbrains.annotations.Nullable;

public class ParticleEngine {
    private final List<Particle> particles = new ArrayList<>();
    private final Map<ParticleType<?>, ParticleProvider<?>> providers = new HashMap<>();

    /**
     * Particles are added at once with no cap, unlike Minecraft's, which queues them until the
     * next tick and limits how many of each render type it keeps.
     */
    public void add(Particle particle) {
        particles.add(particle);
    }

    public <T extends ParticleOptions> void register(ParticleType<T> type, SpriteParticleRegistration<T> registration) {
        providers.put(type, registration.create(new SpriteSet() { }));
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T extends ParticleOptions> Particle createParticle(T options, double x, double y, double z,
                                                               double xSpeed, double ySpeed, double zSpeed) {
        ParticleProvider<T> provider = (ParticleProvider<T>) providers.get(options.getType());
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) return null;
        // A type without a provider still makes an Unprovided particle here, unlike Minecraft's,
        // which returns null and adds nothing.
        Particle particle = provider != null
                ? provider.createParticle(options, minecraft.level, x, y, z, xSpeed, ySpeed, zSpeed)
                : new Unprovided(minecraft.level, x, y, z, xSpeed, ySpeed, zSpeed);
        if (particle != null) add(particle);
        return particle;
    }

    public void tick() {
        for (Particle particle : new ArrayList<>(particles)) {
            particle.tick();
            if (!particle.isAlive()) particles.remove(particle);
        }
    }

    public List<Particle> getParticles() {
        return List.copyOf(particles);
    }

    public void clearParticles() {
        particles.clear();
    }

    public String countParticles() {
        return String.valueOf(particles.size());
    }

    /** A particle of a type with no provider here (the vanilla and Create ones): kept and moved, never drawn. */
    public static final class Unprovided extends Particle {
        private Unprovided(net.minecraft.client.multiplayer.ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
            super(level, x, y, z, xSpeed, ySpeed, zSpeed);
        }

        @Override
        public void render(com.mojang.blaze3d.vertex.VertexConsumer buffer, net.minecraft.client.Camera camera, float partialTick) {
        }

        @Override
        public ParticleRenderType getRenderType() {
            return ParticleRenderType.NO_RENDER;
        }
    }

    @FunctionalInterface
    public interface SpriteParticleRegistration<T extends ParticleOptions> {
        ParticleProvider<T> create(SpriteSet sprites);
    }
}
