// Stand-in for Mojang's BufferBuilder: keeps the vertex positions it is given (nothing is uploaded).
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

public class BufferBuilder implements VertexConsumer {
    private final ByteBufferBuilder memory;
    private final VertexFormat.Mode mode;
    private final VertexFormat format;
    private final List<Vector3f> positions = new ArrayList<>();
    private boolean building = true;

    public BufferBuilder(ByteBufferBuilder memory, VertexFormat.Mode mode, VertexFormat format) {
        this.memory = memory;
        this.mode = mode;
        this.format = format;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        if (!building) throw new IllegalStateException("Not building!");
        positions.add(new Vector3f(x, y, z));
        return this;
    }

    /**
     * Colour, UVs, light, overlay and normal are dropped here; Minecraft's BufferBuilder writes
     * them into vertex memory.
     */
    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        return this;
    }

    @Nullable
    public MeshData build() {
        building = false;
        return positions.isEmpty() ? null : new MeshData(List.copyOf(positions), mode, format);
    }
}
