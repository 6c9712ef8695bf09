// Stand-in for Minecraft's Particle: position, motion with gravity and friction, block collision, age and colour.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class Particle {
    private static final AABB INITIAL_AABB = new AABB(0, 0, 0, 0, 0, 0);
    protected final ClientLevel level;
    protected double xo;
    protected double yo;
    protected double zo;
    protected double x;
    protected double y;
    protected double z;
    protected double xd;
    protected double yd;
    protected double zd;
    private AABB bb = INITIAL_AABB;
    protected boolean onGround;
    protected boolean hasPhysics = true;
    protected boolean removed;
    protected float bbWidth = 0.6F;
    protected float bbHeight = 1.8F;
    protected final RandomSource random = RandomSource.create();
    protected int age;
    protected int lifetime;
    protected float gravity;
    protected float rCol = 1.0F;
    protected float gCol = 1.0F;
    protected float bCol = 1.0F;
    protected float alpha = 1.0F;
    protected float roll;
    protected float oRoll;
    protected float friction = 0.98F;

    protected Particle(ClientLevel level, double x, double y, double z) {
        this.level = level;
        setSize(0.2F, 0.2F);
        setPos(x, y, z);
        this.xo = x;
        this.yo = y;
        this.zo = z;
        this.lifetime = (int) (4.0F / (random.nextFloat() * 0.9F + 0.1F));
    }

    /**
     * The speeds are kept exactly as given, unlike Minecraft's constructor, which adds random
     * spread to them and then rescales the result.
     */
    public Particle(ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
        this(level, x, y, z);
        this.xd = xSpeed;
        this.yd = ySpeed;
        this.zd = zSpeed;
    }

    public void tick() {
        xo = x;
        yo = y;
        zo = z;
        if (age++ >= lifetime) {
            remove();
            return;
        }
        yd -= 0.04 * gravity;
        move(xd, yd, zd);
        // There is no speed-up here when vertical motion is blocked, unlike Minecraft's tick,
        // which applies one for particles that ask for it.
        xd *= friction;
        yd *= friction;
        zd *= friction;
        if (onGround) {
            xd *= 0.7F;
            zd *= 0.7F;
        }
    }

    public abstract void render(VertexConsumer buffer, Camera camera, float partialTick);

    public abstract ParticleRenderType getRenderType();

    public void setColor(float red, float green, float blue) {
        rCol = red;
        gCol = green;
        bCol = blue;
    }

    protected void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public void remove() {
        removed = true;
    }

    public boolean isAlive() {
        return !removed;
    }

    protected void setSize(float width, float height) {
        if (width != bbWidth || height != bbHeight) {
            bbWidth = width;
            bbHeight = height;
            AABB box = getBoundingBox();
            double cx = (box.minX + box.maxX - width) / 2.0;
            double cz = (box.minZ + box.maxZ - width) / 2.0;
            setBoundingBox(new AABB(cx, box.minY, cz, cx + bbWidth, box.minY + bbHeight, cz + bbWidth));
        }
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        float half = bbWidth / 2.0F;
        setBoundingBox(new AABB(x - half, y, z - half, x + half, y + bbHeight, z + half));
    }

    public void move(double dx, double dy, double dz) {
        double wantX = dx, wantY = dy, wantZ = dz;
        // Collision is checked at any speed, and only against block collision shapes, unlike
        // Minecraft's, which skips it above a maximum speed.
        if (hasPhysics && (dx != 0 || dy != 0 || dz != 0)) {
            List<AABB> solids = collisions(getBoundingBox(), dx, dy, dz);
            AABB box = getBoundingBox();
            dy = clip(solids, box, 1, dy);
            box = offset(box, 0, dy, 0);
            dx = clip(solids, box, 0, dx);
            box = offset(box, dx, 0, 0);
            dz = clip(solids, box, 2, dz);
        }
        if (dx != 0 || dy != 0 || dz != 0) {
            setBoundingBox(offset(getBoundingBox(), dx, dy, dz));
            AABB box = getBoundingBox();
            x = (box.minX + box.maxX) / 2.0;
            y = box.minY;
            z = (box.minZ + box.maxZ) / 2.0;
        }
        onGround = wantY != dy && wantY < 0.0;
        if (wantX != dx) xd = 0.0;
        if (wantZ != dz) zd = 0.0;
    }

    /** Block collision boxes around the swept box, from each block's collision shape. */
    private List<AABB> collisions(AABB box, double dx, double dy, double dz) {
        List<AABB> out = new ArrayList<>();
        int x0 = (int) Math.floor(Math.min(box.minX, box.minX + dx)) - 1, x1 = (int) Math.floor(Math.max(box.maxX, box.maxX + dx)) + 1;
        int y0 = (int) Math.floor(Math.min(box.minY, box.minY + dy)) - 1, y1 = (int) Math.floor(Math.max(box.maxY, box.maxY + dy)) + 1;
        int z0 = (int) Math.floor(Math.min(box.minZ, box.minZ + dz)) - 1, z1 = (int) Math.floor(Math.max(box.maxZ, box.maxZ + dz)) + 1;
        for (int bx = x0; bx <= x1; bx++)
            for (int by = y0; by <= y1; by++)
                for (int bz = z0; bz <= z1; bz++) {
                    BlockPos pos = new BlockPos(bx, by, bz);
                    VoxelShape shape = level.getBlockState(pos).getCollisionShape(level, pos);
                    if (shape.isEmpty()) continue;
                    for (AABB part : shape.toAabbs()) out.add(offset(part, bx, by, bz));
                }
        return out;
    }

    private static double clip(List<AABB> solids, AABB box, int axis, double delta) {
        for (AABB s : solids) {
            boolean overlapX = s.maxX > box.minX && s.minX < box.maxX;
            boolean overlapY = s.maxY > box.minY && s.minY < box.maxY;
            boolean overlapZ = s.maxZ > box.minZ && s.minZ < box.maxZ;
            double boxMin, boxMax, sMin, sMax;
            if (axis == 0) {
                if (!overlapY || !overlapZ) continue;
                boxMin = box.minX; boxMax = box.maxX; sMin = s.minX; sMax = s.maxX;
            } else if (axis == 1) {
                if (!overlapX || !overlapZ) continue;
                boxMin = box.minY; boxMax = box.maxY; sMin = s.minY; sMax = s.maxY;
            } else {
                if (!overlapX || !overlapY) continue;
                boxMin = box.minZ; boxMax = box.maxZ; sMin = s.minZ; sMax = s.maxZ;
            }
            if (delta > 0 && boxMax <= sMin) delta = Math.min(delta, sMin - boxMax);
            else if (delta < 0 && boxMin >= sMax) delta = Math.max(delta, sMax - boxMin);
        }
        return delta;
    }

    private static AABB offset(AABB box, double dx, double dy, double dz) {
        return new AABB(box.minX + dx, box.minY + dy, box.minZ + dz, box.maxX + dx, box.maxY + dy, box.maxZ + dz);
    }

    protected int getLightColor(float partialTick) {
        // Light is read at any position, unlike Minecraft's, which gives 0 where the chunk is not
        // loaded.
        return LevelRenderer.getLightColor(level, BlockPos.containing(x, y, z));
    }

    public AABB getBoundingBox() {
        return bb;
    }

    public void setBoundingBox(AABB bb) {
        this.bb = bb;
    }

    public AABB getRenderBoundingBox(float partialTicks) {
        AABB box = getBoundingBox();
        return new AABB(box.minX - 1, box.minY - 1, box.minZ - 1, box.maxX + 1, box.maxY + 1, box.maxZ + 1);
    }
}
