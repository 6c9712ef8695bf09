// Stand-in for Minecraft's MultiBufferSource: one buffer per render type; BufferSource counts the vertices drawn per type.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public interface MultiBufferSource {
    static BufferSource immediate(ByteBufferBuilder sharedBuffer) {
        return new BufferSource(sharedBuffer);
    }

    VertexConsumer getBuffer(RenderType type);

    class BufferSource implements MultiBufferSource {
        protected final ByteBufferBuilder sharedBuffer;
        protected final Map<RenderType, BufferBuilder> startedBuilders = new LinkedHashMap<>();
        private final Map<RenderType, Integer> drawnVertices = new HashMap<>();

        protected BufferSource(ByteBufferBuilder sharedBuffer) {
            this.sharedBuffer = sharedBuffer;
        }

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            // Every type shares the one buffer and starting a new type ends nothing, unlike
            // Minecraft's, which first ends the last shared-buffer batch and gives some types
            // fixed buffers of their own.
            return startedBuilders.computeIfAbsent(type, t -> new BufferBuilder(sharedBuffer, t.mode(), t.format()));
        }

        public void endBatch() {
            for (RenderType type : new ArrayList<>(startedBuilders.keySet())) endBatch(type);
        }

        public void endBatch(RenderType type) {
            BufferBuilder builder = startedBuilders.remove(type);
            if (builder == null) return;
            MeshData mesh = builder.build();
            if (mesh == null) return;
            if (type.sortOnUpload()) mesh.sortQuads(sharedBuffer, RenderSystem.getVertexSorting());
            drawnVertices.merge(type, mesh.vertexCount(), Integer::sum);
            type.draw(mesh);
        }

        /** Vertices of this type drawn so far by endBatch. */
        public int drawnVertices(RenderType type) {
            return drawnVertices.getOrDefault(type, 0);
        }
    }
}
