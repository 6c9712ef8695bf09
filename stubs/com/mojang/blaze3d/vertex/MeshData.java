// Stand-in for Mojang's MeshData: the finished vertices of one buffer, with quad sorting.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3f;

public class MeshData implements AutoCloseable {
    private List<Vector3f> positions;
    private final VertexFormat.Mode mode;
    private final VertexFormat format;

    MeshData(List<Vector3f> positions, VertexFormat.Mode mode, VertexFormat format) {
        this.positions = positions;
        this.mode = mode;
        this.format = format;
    }

    public int vertexCount() {
        return positions.size();
    }

    /**
     * Reorders the stored positions and returns nothing; Minecraft's MeshData writes sorted
     * indices and returns a sort state.
     */
    public void sortQuads(ByteBufferBuilder memory, VertexSorting sorting) {
        if (mode != VertexFormat.Mode.QUADS) return;
        int quads = positions.size() / 4;
        Vector3f[] centres = new Vector3f[quads];
        for (int q = 0; q < quads; q++) {
            centres[q] = new Vector3f();
            for (int i = 0; i < 4; i++) centres[q].add(positions.get(q * 4 + i));
            centres[q].div(4f);
        }
        List<Vector3f> sorted = new ArrayList<>(positions.size());
        for (int q : sorting.sort(centres))
            sorted.addAll(positions.subList(q * 4, q * 4 + 4));
        positions = sorted;
    }

    @Override
    public void close() {
    }
}
