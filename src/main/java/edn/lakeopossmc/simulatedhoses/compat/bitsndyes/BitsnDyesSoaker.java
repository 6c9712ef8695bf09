/*
 * Recolours a super soaker item model per dye colour by swapping its sprite for a dyed texture.
 * init fills a colour-to-sprite-shift table, and it must run before dye can return anything but
 * the model it was given. dye wraps a model in one Dyed wrapper per model and colour and caches
 * that wrapper. The wrapper rewrites the wrapped model's quads through the sprite shift and caches
 * the result per side and render type.
 */
package edn.lakeopossmc.simulatedhoses.compat.bitsndyes;

import com.kipti.bnb.content.decoration.dyeable.simple.SimpleDyeableModelHelper;

import edn.lakeopossmc.simulatedhoses.SimulatedHosesMod;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.createmod.catnip.render.SpriteShiftEntry;
import net.createmod.catnip.render.SpriteShifter;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.jetbrains.annotations.Nullable;

public final class BitsnDyesSoaker {

    private static final ResourceLocation TEXTURE = SimulatedHosesMod.asResource("item/super_soaker/super_soaker");

    /**
     * A colour gets a dyed texture only when its DyeColor name is listed here; any other colour
     * has no shift, and dye returns its model unchanged.
     */
    private static final Set<String> COLOURS = Set.of(
        "white", "orange", "magenta", "light_blue", "yellow", "lime", "pink", "gray",
        "light_gray", "cyan", "purple", "blue", "brown", "green", "red", "black",
        "amber", "aqua", "beige", "coral", "forest", "ginger", "indigo", "maroon",
        "mint", "navy", "olive", "rose", "slate", "tan", "teal", "verdant"
    );

    private static final Map<DyeColor, SpriteShiftEntry> SHIFTS = new EnumMap<>(DyeColor.class);
    /**
     * The outer key is the undyed model and the inner map holds one wrapper per colour, so
     * repeated calls for the same pair return the same Dyed instance and reuse its quad cache.
     */
    private static final Map<BakedModel, Map<DyeColor, BakedModel>> DYED = new WeakHashMap<>();

    public static void init() {
        for (DyeColor color : DyeColor.values()) {
            if (COLOURS.contains(color.getName())) {
                // Each shift maps the base super_soaker sprite to super_soaker_<name> in the dyed
                // folder, e.g. super_soaker_red for RED.
                SHIFTS.put(color, SpriteShifter.get(TEXTURE, SimulatedHosesMod.asResource("item/super_soaker/dyed/super_soaker_" + color.getName())));
            }
        }
    }

    public static BakedModel dye(BakedModel model, DyeColor color) {
        var shift = SHIFTS.get(color);
        // A missing shift means init has not run or the colour is not in COLOURS.
        if (shift == null) {
            return model;
        }
        return DYED.computeIfAbsent(model, $ -> new EnumMap<>(DyeColor.class))
            .computeIfAbsent(color, $ -> new Dyed(model, color, shift));
    }

    private static final class Dyed extends BakedModelWrapper<BakedModel> {

        private final DyeColor color;
        private final SpriteShiftEntry shift;
        /**
         * The key is a two-element list of side and render type. Arrays.asList is used because
         * either element can be null, which List.of rejects. State and random source are not part
         * of the key, so the first result for a pair is reused on later calls.
         */
        private final Map<List<Object>, List<BakedQuad>> quads = new HashMap<>();

        private Dyed(BakedModel original, DyeColor color, SpriteShiftEntry shift) {
            super(original);
            this.color = color;
            this.shift = shift;
        }

        @Override
        public List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side,
                                        RandomSource rand) {
            return quads.computeIfAbsent(Arrays.asList(side, null),
                key -> SimpleDyeableModelHelper.shiftSprites(
                    super.getQuads(state, side, rand), color, shift));
        }

        @Override
        public List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side,
                                        RandomSource rand, ModelData data, @Nullable RenderType renderType) {
            return quads.computeIfAbsent(Arrays.asList(side, renderType),
                key -> SimpleDyeableModelHelper.shiftSprites(
                    super.getQuads(state, side, rand, data, renderType), color, shift));
        }

        @Override
        public List<BakedModel> getRenderPasses(ItemStack stack, boolean fabulous) {
            // Returns itself so the item renderer draws these shifted quads; the wrapper's default
            // delegates to the wrapped model, whose passes would be undyed.
            return List.of(this);
        }
    }

    private BitsnDyesSoaker() {
    }
}
