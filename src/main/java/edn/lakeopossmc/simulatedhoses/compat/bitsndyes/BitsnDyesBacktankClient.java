package edn.lakeopossmc.simulatedhoses.compat.bitsndyes;

import com.kipti.bnb.content.decoration.dyeable.simple.SimpleDyeableModelHelper;
import com.kipti.bnb.content.decoration.dyeable.simple.SimpleDyeableModelWrapper;
import com.kipti.bnb.content.decoration.dyeable.simple.SimpleDyeablePartialHelper;
import com.simibubi.create.Create;

import edn.lakeopossmc.simulatedhoses.HoseBlocks;
import edn.lakeopossmc.simulatedhoses.SimulatedHosesMod;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.createmod.catnip.render.SpriteShiftEntry;
import net.createmod.catnip.render.SpriteShifter;
import net.createmod.catnip.render.SuperBufferFactory;
import net.createmod.catnip.render.SuperByteBuffer;
import net.createmod.catnip.render.SuperByteBufferCache;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.jetbrains.annotations.Nullable;

/**
 * The client side of the dyeable backtank: the wrapped block models, dyed copies of other
 * backtank models and the dyed worn body.
 */
public final class BitsnDyesBacktankClient {
    private static final ResourceLocation BACKTANK = Create.asResource("block/copper_backtank");
    private static final ResourceLocation MICRO_TANK = SimulatedHosesMod.asResource("block/copper_fluid_backtank/micro_tank");

    // The colours that have dyed backtank textures; any other colour is left undyed.
    private static final Set<String> COLOURS = Set.of(
            "white", "orange", "magenta", "light_blue", "yellow", "lime", "pink", "gray",
            "light_gray", "cyan", "purple", "blue", "brown", "green", "red", "black",
            "amber", "aqua", "beige", "coral", "forest", "ginger", "indigo", "maroon", "mint",
            "navy", "olive", "rose", "slate", "tan", "teal", "verdant");

    /**
     * These must stay below COLOURS. Static fields initialise in textual order, and shifts reads
     * COLOURS.
     */
    private static final Map<DyeColor, SpriteShiftEntry> BACKTANK_SHIFTS = shifts("copper_backtank", BACKTANK);
    /**
     * A colour not in COLOURS has no entry in either map, so get returns null for it.
     */
    private static final Map<DyeColor, SpriteShiftEntry> MICRO_TANK_SHIFTS = shifts("micro_tank", MICRO_TANK);

    // Dyed copies per original model and colour, dropped once the original model is gone.
    private static final Map<BakedModel, Map<DyeColor, BakedModel>> DYED = new WeakHashMap<>();

    private static final SuperByteBufferCache.Compartment<DyeColor> WORN_BODY = new SuperByteBufferCache.Compartment<>();

    private BitsnDyesBacktankClient() {
    }

    public static void init(IEventBus modEventBus) {
        // The compartment is registered with the cache before wornBody can look buffers up in it.
        SuperByteBufferCache.getInstance().registerCompartment(WORN_BODY);
        modEventBus.addListener(BitsnDyesBacktankClient::wrapModels);
    }

    /**
     * Example: shifts("micro_tank", MICRO_TANK) for red points the micro tank texture at
     * block/copper_fluid_backtank/dyed/micro_tank_red.
     */
    private static Map<DyeColor, SpriteShiftEntry> shifts(String name, ResourceLocation original) {
        Map<DyeColor, SpriteShiftEntry> map = new EnumMap<>(DyeColor.class);
        for (DyeColor color : DyeColor.values()) {
            if (COLOURS.contains(color.getName())) {
                map.put(color, SpriteShifter.get(original,
                        SimulatedHosesMod.asResource("block/copper_fluid_backtank/dyed/" + name + "_" + color.getName())));
            }
        }
        return Collections.unmodifiableMap(map);
    }

    /**
     * Wraps the model of every copper fluid backtank state that isn't wrapped yet, so placed tanks
     * render in their dye colour.
     */
    private static void wrapModels(ModelEvent.ModifyBakingResult event) {
        Map<ModelResourceLocation, BakedModel> models = event.getModels();
        for (BlockState state : HoseBlocks.COPPER_FLUID_BACKTANK.get().getStateDefinition().getPossibleStates()) {
            ModelResourceLocation id = BlockModelShaper.stateToModelLocation(state);
            BakedModel model = models.get(id);
            // Models that are already wrapped are skipped, so the wrapper is never applied twice
            // to the same state.
            if (model != null && !(model instanceof SimpleDyeableModelWrapper)) {
                // One shift map per texture the tank uses.
                models.put(id, new SimpleDyeableModelWrapper(model, BACKTANK_SHIFTS, MICRO_TANK_SHIFTS));
            }
        }
    }

    /**
     * The model recoloured to {@code color}, cached per model and colour. Returns the model
     * untouched when that colour has no dyed backtank texture.
     */
    public static BakedModel dye(BakedModel model, DyeColor color) {
        SpriteShiftEntry shift = BACKTANK_SHIFTS.get(color);
        if (shift == null) {
            return model;
        }
        // Both map levels are filled lazily. MICRO_TANK_SHIFTS has an entry for every colour
        // BACKTANK_SHIFTS has, because both come from the same COLOURS filter. Shifts are passed
        // backtank first, then micro tank.
        return DYED.computeIfAbsent(model, m -> new EnumMap<>(DyeColor.class))
                .computeIfAbsent(color, c -> new Dyed(model, c, shift, MICRO_TANK_SHIFTS.get(c)));
    }

    /**
     * Recolours an already assembled body buffer.
     */
    public static SuperByteBuffer dye(SuperByteBuffer buffer, DyeColor color) {
        return SimpleDyeablePartialHelper.apply(buffer, color, BACKTANK_SHIFTS);
    }

    /**
     * The body model of {@code state}, dyed and built into a buffer, cached per colour.
     */
    public static SuperByteBuffer wornBody(BlockState state, DyeColor color) {
        // The cache key is the colour alone. The buffer built for the first state asked with a
        // colour is returned for any later state with that colour.
        return SuperByteBufferCache.getInstance().get(WORN_BODY, color, () -> SuperBufferFactory.getInstance()
                .createForBlock(dye(Minecraft.getInstance().getBlockRenderer().getBlockModel(state), color), state));
    }

    /**
     * A model with every quad's sprites shifted to one colour, cached per state, side and render
     * type. {@link #getRenderPasses} returns this model itself so item rendering uses the dyed quads.
     */
    private static final class Dyed extends BakedModelWrapper<BakedModel> {
        private final DyeColor color;
        private final SpriteShiftEntry[] shifts;
        /**
         * Keys are [state, side, renderType] built with Arrays.asList, which allows the null
         * entries and compares element by element. The random source and model data are not part
         * of the key, so the quads first shifted for a key are reused.
         */
        private final Map<List<Object>, List<BakedQuad>> quads = new HashMap<>();

        private Dyed(BakedModel original, DyeColor color, SpriteShiftEntry... shifts) {
            super(original);
            this.color = color;
            this.shifts = shifts;
        }

        @Override
        public List<BakedModel> getRenderPasses(ItemStack stack, boolean fabulous) {
            return List.of(this);
        }

        @Override
        public List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side, RandomSource randomSource) {
            // The render type is null here, so this shares cache entries with the five-argument
            // call made with a null render type.
            return quads.computeIfAbsent(Arrays.asList(state, side, null),
                    key -> SimpleDyeableModelHelper.shiftSprites(super.getQuads(state, side, randomSource), color, shifts));
        }

        @Override
        public List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side, RandomSource randomSource, ModelData data, @Nullable RenderType renderType) {
            return quads.computeIfAbsent(Arrays.asList(state, side, renderType),
                    key -> SimpleDyeableModelHelper.shiftSprites(super.getQuads(state, side, randomSource, data, renderType), color, shifts));
        }
    }
}
