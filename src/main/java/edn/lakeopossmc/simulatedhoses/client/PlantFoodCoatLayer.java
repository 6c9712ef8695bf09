/*
 * Each frame this player layer reads the player's coat strength and, when it is above zero and the
 * player is visible, draws the parent model twice more: once over the player's own skin in a
 * translucent green, then with the coat texture. It then passes the same strength to renderFilm,
 * which sends the renderer's other layers through a PlantFoodGlaze into the buffer that
 * PlantFoodLateBuffers.forNow picks, deferred until after entities while the world renders.
 * addLayers puts this layer on every PlayerRenderer skin and a PlantFoodMobCoatLayer on each
 * entity renderer that is a LivingEntityRenderer.
 */
package edn.lakeopossmc.simulatedhoses.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import edn.lakeopossmc.simulatedhoses.SimulatedHosesMod;
import edn.lakeopossmc.simulatedhoses.fluids.PlantFoodCoating;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FastColor;
import net.minecraft.world.entity.EntityType;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/** The Plant Food coat on a player: a green tint over the skin, the coat texture on top, and a
 * film over the renderer's other layers - all scaled by how strongly the player is coated. */
public class PlantFoodCoatLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    /* green tint laid over the skin, at most MAX_ALPHA opaque at full strength */
    private static final int TINT_RED = 90, TINT_GREEN = 200, TINT_BLUE = 60;
    /**
     * Tint alpha scales with strength: at 0.5 it is (int) (170 * 0.5) = 85 of 255.
     */
    private static final int MAX_ALPHA = 170;
    private static final ResourceLocation COAT =
        SimulatedHosesMod.asResource("textures/entity/plant_food_coat.png");

    /**
     * Kept so renderFilm can hand it to PlantFoodLayers.cover, which reads this renderer's layer
     * list.
     */
    private final LivingEntityRenderer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> renderer;

    public PlantFoodCoatLayer(LivingEntityRenderer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> renderer) {
        super(renderer);
        this.renderer = renderer;
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource buffer, int packedLight, AbstractClientPlayer player,
                       float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                       float netHeadYaw, float headPitch) {
        float strength = PlantFoodCoating.strength(player);
        // A strength of zero or less means no coat; invisible players skip every pass, so nothing
        // outlines them.
        if (strength <= 0f || player.isInvisible()) return;
        int overlay = LivingEntityRenderer.getOverlayCoords(player, 0f);
        // Alpha follows strength, e.g. 0.4 gives (int) 102; white RGB leaves the coat texture's
        // colours unchanged.
        int coatColour = FastColor.ARGB32.color((int) (255 * strength), 255, 255, 255);

        // The skin is drawn a second time, translucent, so the green colour below reads as a tint
        // over it.
        VertexConsumer tinted = buffer.getBuffer(RenderType.entityTranslucent(player.getSkin().texture()));
        this.getParentModel().renderToBuffer(poseStack, tinted, packedLight, overlay,
            FastColor.ARGB32.color((int) (MAX_ALPHA * strength), TINT_RED, TINT_GREEN, TINT_BLUE));

        VertexConsumer coat = buffer.getBuffer(RenderType.entityTranslucent(COAT));
        this.getParentModel().renderToBuffer(poseStack, coat, packedLight, overlay, coatColour);
        renderFilm(poseStack, buffer, packedLight, player, limbSwing, limbSwingAmount, partialTick,
            ageInTicks, netHeadYaw, headPitch, strength);
    }

    /* Draws the renderer's other layers again through the glaze, so worn things get coated too. */
    private void renderFilm(PoseStack poseStack, MultiBufferSource buffer, int packedLight,
                            AbstractClientPlayer player, float limbSwing, float limbSwingAmount,
                            float partialTick, float ageInTicks, float netHeadYaw, float headPitch,
                            float strength) {
        MultiBufferSource deferred = PlantFoodLateBuffers.forNow(buffer);
        // The film uses the same strength-scaled alpha as the coat texture, so both fade together.
        var coat = new PlantFoodGlaze(deferred, (int) (255 * strength));
        PlantFoodLayers.cover(renderer, this, poseStack, coat, packedLight,
            player, limbSwing, limbSwingAmount, partialTick, ageInTicks, netHeadYaw, headPitch);
    }

    /* Players get this layer, every other living entity renderer gets the mob coat. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void addLayers(EntityRenderersEvent.AddLayers event) {
        for (PlayerSkin.Model skin : event.getSkins()) {
            // Only skins whose renderer is a PlayerRenderer get the player coat.
            if (event.getSkin(skin) instanceof PlayerRenderer renderer) {
                renderer.addLayer(new PlantFoodCoatLayer(renderer));
            }
        }
        for (EntityType<?> type : event.getEntityTypes()) {
            // Renderers that aren't living entity renderers have no layers to coat and are passed
            // over.
            if (event.getRenderer(type) instanceof LivingEntityRenderer living) {
                living.addLayer(new PlantFoodMobCoatLayer<>(living));
            }
        }
    }
}
