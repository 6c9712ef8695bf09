package edn.lakeopossmc.simulatedhoses.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Holds back the Plant Food film's draws while the world renders and draws them all at once after
 * the entities, sorting each translucent render type's quads on upload.
 */
public final class PlantFoodLateBuffers implements MultiBufferSource {

    /**
     * A single instance whose builders and flag carry over from stage to stage and frame to frame.
     */
    private static final PlantFoodLateBuffers INSTANCE = new PlantFoodLateBuffers();

    /* One builder per render type, in first-use order, cleared after each draw; the backing
     * memory per render type is kept and reused. */
    private final Map<RenderType, BufferBuilder> building = new LinkedHashMap<>();
    private final Map<RenderType, ByteBufferBuilder> memory = new HashMap<>();
    /** True between {@code AFTER_SKY} and {@code AFTER_ENTITIES}. */
    private boolean inWorld;

    /** Where plant food's film draws go: held back while the world renders, otherwise {@code normal}. */
    public static MultiBufferSource forNow(MultiBufferSource normal) {
        // Outside the world pass, draws go straight to the caller's buffers and are not held back.
        return INSTANCE.inWorld ? INSTANCE : normal;
    }

    public static void onRenderStage(net.neoforged.neoforge.client.event.RenderLevelStageEvent event) {
        if (event.getStage() == net.neoforged.neoforge.client.event.RenderLevelStageEvent.Stage.AFTER_SKY) {
            INSTANCE.inWorld = true;
        } else if (event.getStage() == net.neoforged.neoforge.client.event.RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            /* Entities are done: draw what they left here. */
            INSTANCE.inWorld = false;
            // Drawn right after the entities, so the film lands on top of the entities it belongs
            // to.
            INSTANCE.draw();
        } else if (event.getStage() == net.neoforged.neoforge.client.event.RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            /* Draw anything still left at the end of the level. */
            INSTANCE.inWorld = false;
            INSTANCE.draw();
        }
    }

    @Override
    public VertexConsumer getBuffer(RenderType type) {
        // The builder is reused for the rest of this pass. The backing memory, sized by the render
        // type, is kept across frames.
        return building.computeIfAbsent(type, t -> new BufferBuilder(
            memory.computeIfAbsent(t, m -> new ByteBufferBuilder(t.bufferSize())),
            t.mode(), t.format()));
    }

    private void draw() {
        if (building.isEmpty()) return;
        for (var entry : building.entrySet()) {
            MeshData mesh = entry.getValue().build();
            // build() gives null when nothing was written to that builder.
            if (mesh == null) continue;
            RenderType type = entry.getKey();
            if (type.sortOnUpload()) {
                // Sorting uses the same memory the quads were written to, so translucent layers
                // blend in camera order.
                mesh.sortQuads(memory.get(type), RenderSystem.getVertexSorting());
            }
            type.draw(mesh);
        }
        // Builders are dropped after each draw, so the next pass starts fresh; the memory map is
        // kept.
        building.clear();
    }

    private PlantFoodLateBuffers() {}
}
