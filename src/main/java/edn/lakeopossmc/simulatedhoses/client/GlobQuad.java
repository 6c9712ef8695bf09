package edn.lakeopossmc.simulatedhoses.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.Mth;

import org.joml.Vector3f;

/**
 * The shared camera-facing quad for the glob particles: billboarded from the camera's up and left
 * vectors, with screen-space velocity stretch.
 */
final class GlobQuad {

    /** corner signs, in the order the UVs in {@link #draw} are assigned. */
    private static final float[][] OFFSETS = {{1, -1}, {1, 1}, {-1, 1}, {-1, -1}};

    /**
     * The stretched, rolled corner offsets: the glob is lengthened along its screen-space velocity
     * (reaching full stretch at {@code fullStretchSpeed}) and thinned across it, and the corners are
     * rolled by {@code roll} before stretching.
     */
    static Vector3f[] corners(Camera camera, double vx, double vy, double vz,
                              float quad, float roll, float stretch, float fullStretchSpeed, float thin) {
        Vector3f up = camera.getUpVector();
        // Screen right is the camera's left vector negated. A copy is taken so the camera's own
        // vector is not changed.
        Vector3f right = new Vector3f(camera.getLeftVector()).negate();
        // ax and ay project the world velocity onto screen right and up. Motion along the view
        // line adds no stretch.
        float ax = (float) (vx * right.x() + vy * right.y() + vz * right.z());
        float ay = (float) (vx * up.x() + vy * up.y() + vz * up.z());
        float screenSpeed = Mth.sqrt(ax * ax + ay * ay);
        // Below this speed the direction is not normalised, which avoids dividing by near zero.
        // The glob is then drawn unstretched along screen right.
        boolean moving = screenSpeed > 1.0e-4F;
        float dirX = moving ? ax / screenSpeed : 1F;
        float dirY = moving ? ay / screenSpeed : 0F;
        // Stretch grows linearly and is clamped at full speed. Example: stretch 0.5 at half of
        // fullStretchSpeed gives t = 0.25.
        float t = moving ? stretch * Math.min(1F, screenSpeed / fullStretchSpeed) : 0F;
        float halfLong = quad * (1F + t);
        // With thin 0 the glob only lengthens. A larger thin narrows it as it stretches.
        float halfShort = quad / (1F + thin * t);
        float cosA = Mth.cos(roll);
        float sinA = Mth.sin(roll);
        Vector3f[] corners = new Vector3f[4];
        for (int i = 0; i < 4; i++) {
            // Rolls the corner sign pair by roll before splitting it into along and across the
            // motion.
            float dx = OFFSETS[i][0] * cosA - OFFSETS[i][1] * sinA;
            float dy = OFFSETS[i][0] * sinA + OFFSETS[i][1] * cosA;
            float along = (dx * dirX + dy * dirY) * halfLong; // screen-space, axis = velocity
            float perp = (dy * dirX - dx * dirY) * halfShort;
            // Rotates back from the velocity frame into screen right/up components.
            float u = dirX * along - dirY * perp; // back to screen right/up
            float v = dirY * along + dirX * perp;
            corners[i] = new Vector3f(right).mul(u).add(up.x() * v, up.y() * v, up.z() * v);
        }
        return corners;
    }

    /**
     * Emits the quad's four vertices at the given position with the given colour and light.
     */
    static void draw(VertexConsumer buffer, TextureAtlasSprite sprite, Vector3f[] corners,
                     float px, float py, float pz, float r, float g, float b, float a, int light) {
        // Each UV pair lines up with the OFFSETS corner at the same index. Reordering either array
        // mirrors or rotates the texture.
        float[] us = {sprite.getU1(), sprite.getU1(), sprite.getU0(), sprite.getU0()};
        float[] vs = {sprite.getV1(), sprite.getV0(), sprite.getV0(), sprite.getV1()};
        for (int i = 0; i < 4; i++) {
            buffer.addVertex(px + corners[i].x(), py + corners[i].y(), pz + corners[i].z())
                    .setUv(us[i], vs[i])
                    .setColor(r, g, b, a)
                    .setLight(light);
        }
    }

    private GlobQuad() {}
}
