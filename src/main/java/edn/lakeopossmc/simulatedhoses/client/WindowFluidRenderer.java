/*
 * Draws a fluid stack as a box filled to a height proportional to amount over capacity, tiled with
 * the fluid's still sprite. render resolves the sprite, tint and light and works out the fluid's
 * vertical extent. It then passes each requested face to a Box, which walks the face in
 * grid-aligned cells and emits one quad per cell. The Box is built once per call and holds the
 * pose, buffer, sprite, colour and light that all of its quads share.
 */
package edn.lakeopossmc.simulatedhoses.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.InventoryMenu;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * Renders a cuboid of fluid whose sprite repeats in fixed-size tiles instead
 * of stretching the whole texture over the box.
 * <p>
 * Tiles are drawn in block-local sixteenths, cell by cell, using the sprite's
 * own UVs: a full cell spans the whole sprite. Cells are aligned to a grid of
 * the tile size, so a box edge off the grid yields partial cells.
 */
public final class WindowFluidRenderer {

    private WindowFluidRenderer() {}

    /**
     * Renders all six faces; coordinates are in sixteenths of a block.
     */
    public static void render(FluidStack fluid, int capacity,
                              float minX, float minY, float minZ,
                              float maxX, float maxY, float maxZ,
                              float minLevel, float tilePx,
                              PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        // Every direction is drawn.
        render(fluid, capacity, minX, minY, minZ, maxX, maxY, maxZ,
                minLevel, tilePx, EnumSet.allOf(Direction.class), poseStack, buffers, packedLight);
    }

    /**
     * Coordinates of the box are in sixteenths of a block.
     *
     * @param minLevel   fluid height of a nearly empty box, in sixteenths
     * @param tilePx     tile edge length, in sixteenths
     * @param faces      which sides to draw
     */
    public static void render(FluidStack fluid, int capacity,
                              float minX, float minY, float minZ,
                              float maxX, float maxY, float maxZ,
                              float minLevel, float tilePx, Set<Direction> faces,
                              PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        // An empty stack or a capacity of zero or less draws nothing; this also keeps the fill
        // division below from dividing by zero.
        if (fluid.isEmpty() || capacity <= 0) return;

        IClientFluidTypeExtensions clientFluid = IClientFluidTypeExtensions.of(fluid.getFluid());
        TextureAtlasSprite sprite = Minecraft.getInstance()
                .getTextureAtlas(InventoryMenu.BLOCK_ATLAS)
                .apply(clientFluid.getStillTexture(fluid));
        int tint = clientFluid.getTintColor(fluid);
        // The block light is raised to the fluid's own light level and is never lowered.
        int luminosity = Math.max(packedLight >> 4 & 15, fluid.getFluid().getFluidType().getLightLevel(fluid));
        // 15728640 is 0xF00000, which keeps the sky-light bits and replaces only the block-light
        // nibble; block light 3 with a fluid light level of 10 becomes 10.
        int light = (packedLight & 15728640) | (luminosity << 4);

        // An overfilled stack is clamped and draws as full.
        float fill = Mth.clamp((float) fluid.getAmount() / capacity, 0F, 1F);
        // The height runs from minLevel up to the whole box height; with minY 0, maxY 16 and
        // minLevel 1, a half-full box is 1 + 0.5 * 15 = 8.5 sixteenths tall.
        float level = minLevel + fill * (maxY - minY - minLevel);
        // gaseous fluids fill from the top down
        boolean upsideDown = fluid.getFluid().getFluidType().isLighterThanAir();
        // A gas sits against maxY and hangs down by the same level height that a liquid would
        // rise.
        float bottom = upsideDown ? maxY - level : minY;
        float top = upsideDown ? maxY : minY + level;

        // All faces go into one translucent, back-face-culled buffer, so vertex winding decides
        // which side of each quad shows.
        Box box = new Box(poseStack.last(), buffers.getBuffer(Sheets.translucentCullBlockSheet()),
                sprite, tint, light, tilePx);
        for (Direction face : faces) {
            box.face(face, minX, bottom, minZ, maxX, top, maxZ);
        }
    }

    /**
     * Holds the per-call drawing state, so that face, piece and vertex need only geometry and UVs.
     */
    private static final class Box {
        private final PoseStack.Pose pose;
        private final VertexConsumer consumer;
        private final TextureAtlasSprite sprite;
        private final int color, light;
        private final float tile;

        private Box(PoseStack.Pose pose, VertexConsumer consumer, TextureAtlasSprite sprite,
                    int color, int light, float tilePx) {
            this.pose = pose;
            this.consumer = consumer;
            this.sprite = sprite;
            this.color = color;
            this.light = light;
            this.tile = tilePx;
        }

        private void face(Direction direction, float minX, float minY, float minZ,
                          float maxX, float maxY, float maxZ) {
            // Top and bottom faces span x as u and z as v; side faces use y as v, with u along z
            // for X-axis faces and along x for Z-axis faces.
            boolean horizontal = direction.getAxis() == Direction.Axis.Y;
            float uMin = direction.getAxis() == Direction.Axis.X ? minZ : minX;
            float uMax = direction.getAxis() == Direction.Axis.X ? maxZ : maxX;
            float vMin = horizontal ? minZ : minY;
            float vMax = horizontal ? maxZ : maxY;
            // walk the face grid-aligned, so cells never depend on where the
            // inset happens to sit in the block
            for (float u0 = uMin; u0 < uMax; u0 = cellEnd(u0, uMax)) {
                float u1 = cellEnd(u0, uMax);
                for (float v0 = vMin; v0 < vMax; v0 = cellEnd(v0, vMax)) {
                    float v1 = cellEnd(v0, vMax);
                    piece(direction, u0, u1, v0, v1, minX, minY, minZ, maxX, maxY, maxZ);
                }
            }
        }

        /**
         * Ends a cell at the next tile boundary or at the limit; with tile 4 and limit 14,
         * starting at 2.5 gives 4, and starting at 12 gives 14. tilePx must be positive for the
         * walk to advance.
         */
        private float cellEnd(float from, float limit) {
            return Math.min((Mth.floor(from / tile) + 1) * tile, limit);
        }

        private void piece(Direction dir, float u0, float u1, float v0, float v1,
                           float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
            // cell-local 0..1 within the tile the piece sits in
            float cellU = Mth.floor(u0 / tile) * tile;
            float cellV = Mth.floor(v0 / tile) * tile;
            // The piece takes only its own fraction of the sprite's U range; a piece from 2.5 to 4
            // with tile 4 uses 0.625 to 1.0 of the sprite.
            float a0 = sprite.getU((u0 - cellU) / tile), a1 = sprite.getU((u1 - cellU) / tile);
            boolean side = dir.getAxis() != Direction.Axis.Y;
            // On side faces V is flipped so that the top of the sprite sits at the higher y.
            float b0 = sprite.getV(side ? 1.0F - (v0 - cellV) / tile : (v0 - cellV) / tile);
            float b1 = sprite.getV(side ? 1.0F - (v1 - cellV) / tile : (v1 - cellV) / tile);
            // The vertex order of each face is chosen so the quad winds outward and survives
            // culling.
            switch (dir) {
                case UP -> {
                    vertex(dir, u0, maxY, v0, a0, b0);
                    vertex(dir, u0, maxY, v1, a0, b1);
                    vertex(dir, u1, maxY, v1, a1, b1);
                    vertex(dir, u1, maxY, v0, a1, b0);
                }
                case DOWN -> {
                    vertex(dir, u0, minY, v1, a0, b1);
                    vertex(dir, u0, minY, v0, a0, b0);
                    vertex(dir, u1, minY, v0, a1, b0);
                    vertex(dir, u1, minY, v1, a1, b1);
                }
                case NORTH -> {
                    vertex(dir, u1, v1, minZ, a1, b1);
                    vertex(dir, u1, v0, minZ, a1, b0);
                    vertex(dir, u0, v0, minZ, a0, b0);
                    vertex(dir, u0, v1, minZ, a0, b1);
                }
                case SOUTH -> {
                    vertex(dir, u0, v1, maxZ, a0, b1);
                    vertex(dir, u0, v0, maxZ, a0, b0);
                    vertex(dir, u1, v0, maxZ, a1, b0);
                    vertex(dir, u1, v1, maxZ, a1, b1);
                }
                case WEST -> {
                    vertex(dir, minX, v1, u0, a0, b1);
                    vertex(dir, minX, v0, u0, a0, b0);
                    vertex(dir, minX, v0, u1, a1, b0);
                    vertex(dir, minX, v1, u1, a1, b1);
                }
                case EAST -> {
                    vertex(dir, maxX, v1, u1, a1, b1);
                    vertex(dir, maxX, v0, u1, a1, b0);
                    vertex(dir, maxX, v0, u0, a0, b0);
                    vertex(dir, maxX, v1, u0, a0, b1);
                }
            }
        }

        private void vertex(Direction dir, float x, float y, float z, float u, float v) {
            // Sixteenths become block units here, and the normal is the unit step of the face
            // direction.
            consumer.addVertex(pose, x / 16F, y / 16F, z / 16F).setColor(color).setUv(u, v)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                    .setNormal(pose, dir.getStepX(), dir.getStepY(), dir.getStepZ());
        }
    }
}
