package edn.lakeopossmc.simulatedhoses.client;

import edn.lakeopossmc.simulatedhoses.HoseParticles;
import edn.lakeopossmc.simulatedhoses.SimulatedHosesMod;
import edn.lakeopossmc.simulatedhoses.fluids.DyeFluids;

import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

import org.jetbrains.annotations.NotNull;
import org.joml.Vector3f;

/**
 * Client-only setup for the dye fluids - the still/flow sprites, the per-colour tint and fog, the bucket
 * item colours, and the shared bucket item + in-world block models.
 *
 * <p>All of it hangs off {@link DyeFluids#all()}, so adding a colour needs nothing here.
 */
public final class DyeFluidsClient {

    // One still/flow sprite for every dye - the per-colour look comes entirely from the tint below.
    private static final ResourceLocation STILL = SimulatedHosesMod.asResource("fluid/dye_still");
    private static final ResourceLocation FLOW = SimulatedHosesMod.asResource("fluid/dye_flow");

    // Standalone models shared by every dye bucket and dye block (see swapModels).
    private static final ModelResourceLocation BUCKET_MODEL =
            ModelResourceLocation.standalone(SimulatedHosesMod.asResource("item/dye_bucket/item"));
    private static final ModelResourceLocation BLOCK_MODEL =
            ModelResourceLocation.standalone(SimulatedHosesMod.asResource("block/dye"));

    // tintindex layers in the bucket model: 1 = paint, 2 = gloss highlight; any other layer is untinted.
    private static final int PAINT_LAYER = 1;
    private static final int GLOSS_LAYER = 2;

    /** Tuning for the gloss highlight: how much saturation it keeps, and the largest lift toward white. */
    private static final float GLOSS_SATURATION = 0.90f;
    private static final float GLOSS_LIFT = 0.60f;

    /**
     * The lift scales with the dye's own HSV value: the darkest dye gets DARK_LIFT of GLOSS_LIFT, rising
     * to the full GLOSS_LIFT once the value reaches DARK_BELOW.
     */
    private static final float DARK_LIFT = 0.20f;
    private static final float DARK_BELOW = 0.70f;

    public static void init(IEventBus modEventBus) {
        // Particles are registered even when the dye fluids are disabled.
        modEventBus.addListener(HoseParticlesClient::register);
        // The particle listener is added before this return so paint globs still render when the
        // dye fluids are off; everything after it is skipped.
        if (!DyeFluids.ENABLED) return;
        modEventBus.addListener(DyeFluidsClient::registerExtensions);
        modEventBus.addListener(DyeFluidsClient::registerItemColors);
        // The bucket item + block model are swapped out for standalone models by ID - see swapModels.
        modEventBus.addListener(DyeFluidsClient::registerModels);
        modEventBus.addListener(DyeFluidsClient::swapModels);
    }

    /** Opaque ARGB of the dye's texture diffuse colour. */
    public static int paint(DyeColor color) {
        // getTextureDiffuseColor gives plain RGB, so the top byte is forced to 0xFF to make the
        // tint fully opaque.
        return 0xFF000000 | color.getTextureDiffuseColor();
    }

    private static void registerExtensions(RegisterClientExtensionsEvent event) {
        for (DyeFluids.Dye dye : DyeFluids.all()) {
            // Computed once per dye and captured by the extension below, so each registered fluid
            // type keeps its own colour.
            final int tint = paint(dye.color());
            // Fog takes the tint's RGB.
            final Vector3f fog = new Vector3f(((tint >> 16) & 0xFF) / 255f, ((tint >> 8) & 0xFF) / 255f,
                    (tint & 0xFF) / 255f);

            event.registerFluidType(new IClientFluidTypeExtensions() {
                @NotNull @Override public ResourceLocation getStillTexture()   { return STILL; }
                @NotNull @Override public ResourceLocation getFlowingTexture() { return FLOW; }
                @Override public int getTintColor() { return tint; }

                @NotNull @Override
                public Vector3f modifyFogColor(Camera camera, float partialTick, ClientLevel level,
                                               int renderDistance, float darkenWorldAmount, Vector3f fluidFogColor) {
                    // A fresh vector on every call, so a caller that mutates the result cannot
                    // change the stored fog colour for later frames.
                    return new Vector3f(fog);
                }
            }, dye.type().get());
        }
    }

    /** Renders the source and flowing dye fluids on the solid layer. */
    public static void setRenderLayers() {
        for (DyeFluids.Dye dye : DyeFluids.all()) {
            ItemBlockRenderTypes.setRenderLayer(dye.source().get(), RenderType.solid());
            ItemBlockRenderTypes.setRenderLayer(dye.flowing().get(), RenderType.solid());
        }
    }

    /** Registers the standalone bucket and block models. */
    private static void registerModels(ModelEvent.RegisterAdditional event) {
        event.register(BUCKET_MODEL);
        event.register(BLOCK_MODEL);
    }

    /**
     * Points every dye bucket's inventory model and every state of every dye block at the shared
     * standalone models. A model that failed to load is left alone.
     */
    private static void swapModels(ModelEvent.ModifyBakingResult event) {
        Map<ModelResourceLocation, BakedModel> models = event.getModels();
        BakedModel bucket = models.get(BUCKET_MODEL);
        BakedModel block = models.get(BLOCK_MODEL);
        for (DyeFluids.Dye dye : DyeFluids.all()) {
            // A null model means the standalone model did not bake; the bucket then keeps its own
            // inventory model instead of being mapped to null.
            if (bucket != null) {
                models.put(ModelResourceLocation.inventory(BuiltInRegistries.ITEM.getKey(dye.bucket().get())), bucket);
            }
            if (block != null) {
                // Every possible state is remapped, so no state's model location is left out of
                // the swap.
                for (BlockState state : dye.block().get().getStateDefinition().getPossibleStates()) {
                    models.put(BlockModelShaper.stateToModelLocation(state), block);
                }
            }
        }
    }

    /**
     * Tints the bucket by layer: the paint layer gets the dye's own colour, the gloss layer gets
     * {@link #gloss} of it, and every other layer stays untinted.
     */
    private static void registerItemColors(RegisterColorHandlersEvent.Item event) {
        for (DyeFluids.Dye dye : DyeFluids.all()) {
            final int paint = paint(dye.color());
            final int gloss = gloss(paint);
            // Opaque white multiplies to the texture's own colour, which leaves untinted layers
            // unchanged.
            event.register((stack, layer) -> layer == PAINT_LAYER ? paint : layer == GLOSS_LAYER ? gloss : 0xFFFFFFFF, dye.bucket().get());
        }
    }

    /**
     * The highlight colour for a paint colour: the same hue, its HSV value lifted toward white (more so
     * for brighter colours) and its saturation scaled down.
     */
    public static int gloss(int rgb) {
        // Convert to HSV.
        float r = ((rgb >> 16) & 0xFF) / 255f, g = ((rgb >> 8) & 0xFF) / 255f, b = (rgb & 0xFF) / 255f;
        float max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b)), value = max;
        float sat = max <= 0f ? 0f : (max - min) / max;

        // Lift the value toward white by a share that grows with the dye's own value.
        float target = GLOSS_LIFT * (DARK_LIFT + (1f - DARK_LIFT) * Math.min(1f, value / DARK_BELOW));
        // For example, a value of 0.35 gets a target of 0.36, so v = 0.35 + 0.65 * 0.36 = 0.584.
        float v = value + (1f - value) * target;
        float newSat = sat * GLOSS_SATURATION;

        // Rebuild RGB from the original hue at the new value and saturation.
        float[] out = new float[3], in = {r, g, b};
        for (int i = 0; i < 3; i++) {
            // This is 0 for the largest channel and 1 for the smallest. Grey or black input gives
            // 0 for every channel, so all three come out at v.
            float achromatic = (max <= 0f || sat <= 0f) ? 0f : (max - in[i]) / (max * sat);
            // newSat is at most 0.9 and achromatic lies in 0..1, so each channel stays within
            // 0.1v..v and rounds to 0..255 without spilling into the next byte.
            out[i] = v * (1f - newSat * achromatic);
        }
        return 0xFF000000 | (Math.round(out[0] * 255f) << 16) | (Math.round(out[1] * 255f) << 8) | Math.round(out[2] * 255f);
    }

    /** Registers the paint glob particle provider. */
    private static final class HoseParticlesClient {
        private static void register(RegisterParticleProvidersEvent event) {
            event.registerSpriteSet(HoseParticles.PAINT_GLOB.get(), PaintGlobParticle::provider);
        }
    }

    private DyeFluidsClient() {}
}
