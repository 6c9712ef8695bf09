/*
 * Adds a render layer to a living entity's renderer that, while the entity is coated, draws its
 * model again over its own texture in translucent green. It then has PlantFoodLayers draw the
 * renderer's other layers through a PlantFoodGlaze. Both passes fade with the coat strength.
 */
package edn.lakeopossmc.simulatedhoses.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import edn.lakeopossmc.simulatedhoses.SimulatedHosesMod;
import edn.lakeopossmc.simulatedhoses.fluids.PlantFoodCoating;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.util.FastColor;
import net.minecraft.world.entity.LivingEntity;

/** The Plant Food coat on any other living entity: a green tint over the mob's own texture and a
 * film over the renderer's other layers, scaled by how strongly it is coated. The player coat
 * texture is laid out for the player skin, so mobs don't get it. */
public class PlantFoodMobCoatLayer<T extends LivingEntity, M extends EntityModel<T>> extends RenderLayer<T, M> {

    /* the same green and peak alpha as the player's tint */
    private static final int TINT_RED = 90, TINT_GREEN = 200, TINT_BLUE = 60;
    /**
     * The tint alpha is MAX_ALPHA times strength, so a coat at strength 0.5 gives alpha 85.
     */
    private static final int MAX_ALPHA = 170;

    /** Model classes whose second render already threw, warned about once. */
    private static final Set<Class<?>> FAILED_MODELS = ConcurrentHashMap.newKeySet();

    /** Kept for the texture and for the layer cover. */
    private final LivingEntityRenderer<T, M> renderer;

    public PlantFoodMobCoatLayer(LivingEntityRenderer<T, M> renderer) {
        super(renderer);
        this.renderer = renderer;
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource buffer, int packedLight, T entity,
                       float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                       float netHeadYaw, float headPitch) {
        float strength = PlantFoodCoating.strength(entity);
        if (strength <= 0f || entity.isInvisible()) return;
        // Passing 0 for the white flash keeps only the red hurt tint that comes from the entity's
        // own state.
        int overlay = LivingEntityRenderer.getOverlayCoords(entity, 0f);

        // Some modded models don't take a second render; the tint is then skipped, the film still runs.
        try {
            VertexConsumer tinted = buffer.getBuffer(RenderType.entityTranslucent(renderer.getTextureLocation(entity)));
            // The packed ARGB colour multiplies the texture, so the copy is the mob's own texture
            // shifted toward green.
            this.getParentModel().renderToBuffer(poseStack, tinted, packedLight, overlay,
                FastColor.ARGB32.color((int) (MAX_ALPHA * strength), TINT_RED, TINT_GREEN, TINT_BLUE));
        } catch (RuntimeException e) {
            // add returns true only for a model class not seen before, so each failing class is
            // warned about once.
            if (FAILED_MODELS.add(this.getParentModel().getClass())) {
                SimulatedHosesMod.LOGGER.warn("Plant Food coat can't tint {}",
                    this.getParentModel().getClass().getName(), e);
            }
        }

        MultiBufferSource deferred = PlantFoodLateBuffers.forNow(buffer);
        // The film's alpha reaches 255 at full strength, above the tint's 170. It is fed the
        // buffers that PlantFoodLateBuffers returns for this source.
        PlantFoodLayers.cover(renderer, this, poseStack, new PlantFoodGlaze(deferred, (int) (255 * strength)),
            packedLight, entity, limbSwing, limbSwingAmount, partialTick, ageInTicks, netHeadYaw, headPitch);
    }
}
