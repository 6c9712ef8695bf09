package edn.lakeopossmc.simulatedhoses.client;

import com.mojang.blaze3d.vertex.PoseStack;

import edn.lakeopossmc.simulatedhoses.SimulatedHosesMod;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.entity.layers.ParrotOnShoulderLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.layers.SpinAttackEffectLayer;
import net.minecraft.client.renderer.entity.layers.StuckInBodyLayer;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Lets the Plant Food coat draw a renderer's other layers again through its glaze, so worn
 * things get coated too. The layer list is read by reflection; the field is cached once found,
 * and a failed lookup turns the cover off for good.
 */
public final class PlantFoodLayers {

    /** Layer classes that already threw under the coat - warned about once, then silently skipped,
     * so a persistent failure can't flood the log. */
    private static final Set<Class<?>> FAILED_LAYERS = ConcurrentHashMap.newKeySet();
    /** Classes already announced at debug: which layers the coat is covering. */
    private static final Set<Class<?>> SEEN_LAYERS = ConcurrentHashMap.newKeySet();

    /** The renderer's layer list field, looked up once; a failed lookup sets {@link #layersFailed}. */
    private static @Nullable Field layersField;
    /**
     * Once set it is never cleared, so cover draws nothing for the rest of the session.
     */
    private static boolean layersFailed;

    private PlantFoodLayers() {}

    /**
     * Renders every layer of {@code renderer} into {@code goo}, except {@code self}, other coat
     * layers, held items, stuck arrows and the like, shoulder parrots and the spin attack effect.
     */
    public static <T extends LivingEntity, M extends EntityModel<T>> void cover(
        LivingEntityRenderer<T, M> renderer, RenderLayer<T, M> self, PoseStack poseStack,
        MultiBufferSource goo, int packedLight, T entity, float limbSwing, float limbSwingAmount,
        float partialTick, float ageInTicks, float netHeadYaw, float headPitch
    ) {
        for (RenderLayer<T, M> layer : layers(renderer)) {
            // Coat layers are skipped. Covering them would call cover again from inside itself and
            // repeat without end.
            if (layer == self
                || layer instanceof PlantFoodCoatLayer
                || layer instanceof PlantFoodMobCoatLayer
                // The hose layer takes the held soakers' captured ends, which its real pass needs.
                || layer instanceof BacktankHoseRenderer.Layer
                || layer instanceof ItemInHandLayer
                || layer instanceof StuckInBodyLayer
                || layer instanceof ParrotOnShoulderLayer
                || layer instanceof SpinAttackEffectLayer) continue;
            // Set.add is true only the first time, so each class is logged once.
            if (SEEN_LAYERS.add(layer.getClass())) {
                SimulatedHosesMod.LOGGER.debug("Plant Food coat: covering layer {}", layer.getClass().getName());
            }
            // Each layer gets its own pose level, so its transforms don't leak into the next
            // layer.
            poseStack.pushPose();
            try {
                layer.render(poseStack, goo, packedLight, entity, limbSwing, limbSwingAmount,
                    partialTick, ageInTicks, netHeadYaw, headPitch);
            } catch (RuntimeException e) {
                /* A layer that fails under the glaze is skipped rather than breaking the frame. */
                if (FAILED_LAYERS.add(layer.getClass())) {
                    SimulatedHosesMod.LOGGER.warn("Plant Food coat can't cover {}",
                        layer.getClass().getName(), e);
                }
            }
            poseStack.popPose();
        }
    }

    private static <T extends LivingEntity, M extends EntityModel<T>> List<RenderLayer<T, M>> layers(
        LivingEntityRenderer<T, M> renderer
    ) {
        if (layersFailed) return List.of();
        try {
            if (layersField == null) {
                // Depends on the field being named layers at runtime. Otherwise the lookup throws,
                // and the cover is turned off.
                layersField = LivingEntityRenderer.class.getDeclaredField("layers");
                layersField.setAccessible(true);
            }
            @SuppressWarnings("unchecked")
            List<RenderLayer<T, M>> layers = (List<RenderLayer<T, M>>) layersField.get(renderer);
            return layers;
        } catch (ReflectiveOperationException | RuntimeException e) {
            SimulatedHosesMod.LOGGER.warn(
                "Plant Food coat can't see render layers, worn items won't get goo", e);
            layersFailed = true;
            return List.of();
        }
    }
}
