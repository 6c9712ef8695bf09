// Stand-in for Minecraft's SingleQuadParticle: a camera-facing quad, really built into the vertex consumer.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public abstract class SingleQuadParticle extends Particle {
    protected float quadSize = 0.1F * (random.nextFloat() * 0.5F + 0.5F) * 2.0F;

    protected SingleQuadParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
    }

    protected SingleQuadParticle(ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
        super(level, x, y, z, xSpeed, ySpeed, zSpeed);
    }

    @Override
    public void render(VertexConsumer buffer, Camera camera, float partialTick) {
        Quaternionf rotation = new Quaternionf(camera.rotation());
        if (roll != 0.0F) rotation.rotateZ(oRoll + (roll - oRoll) * partialTick);
        Vec3 cam = camera.getPosition();
        float px = (float) (xo + (x - xo) * partialTick - cam.x);
        float py = (float) (yo + (y - yo) * partialTick - cam.y);
        float pz = (float) (zo + (z - zo) * partialTick - cam.z);
        float size = getQuadSize(partialTick);
        int light = getLightColor(partialTick);
        vertex(buffer, rotation, px, py, pz, 1f, -1f, size, getU1(), getV1(), light);
        vertex(buffer, rotation, px, py, pz, 1f, 1f, size, getU1(), getV0(), light);
        vertex(buffer, rotation, px, py, pz, -1f, 1f, size, getU0(), getV0(), light);
        vertex(buffer, rotation, px, py, pz, -1f, -1f, size, getU0(), getV1(), light);
    }

    private void vertex(VertexConsumer buffer, Quaternionf rotation, float px, float py, float pz,
                        float cx, float cy, float size, float u, float v, int light) {
        Vector3f corner = new Vector3f(cx, cy, 0f).rotate(rotation).mul(size).add(px, py, pz);
        buffer.addVertex(corner.x(), corner.y(), corner.z()).setUv(u, v).setColor(rCol, gCol, bCol, alpha).setLight(light);
    }

    public float getQuadSize(float partialTick) {
        return quadSize;
    }

    protected abstract float getU0();

    protected abstract float getU1();

    protected abstract float getV0();

    protected abstract float getV1();
}
