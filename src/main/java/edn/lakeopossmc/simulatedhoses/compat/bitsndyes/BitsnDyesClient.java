/*
 * Builds colour sprite shifts for each hose casing texture and wraps the casing block models with
 * them, so placed casings render in their dye colour. init must run first: it fills SHIFTS for
 * every texture listed in COPPER and only then registers wrapModels, which reads SHIFTS when
 * models are baked. For each block, the order of its texture list in COPPER sets the order of the
 * shift maps passed to its model wrapper. dye recolours already built buffers by looking up the
 * same SHIFTS map with the texture's location.
 */
package edn.lakeopossmc.simulatedhoses.compat.bitsndyes;

import com.kipti.bnb.content.decoration.dyeable.simple.SimpleDyeableBehaviour;
import com.kipti.bnb.content.decoration.dyeable.simple.SimpleDyeableModelWrapper;
import com.kipti.bnb.content.decoration.dyeable.simple.SimpleDyeablePartialHelper;

import edn.lakeopossmc.simulatedhoses.HoseBlocks;
import edn.lakeopossmc.simulatedhoses.SimulatedHosesMod;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.createmod.catnip.render.SpriteShiftEntry;
import net.createmod.catnip.render.SpriteShifter;
import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ModelEvent;

/**
 * The client side of dyeing the hose casings: every texture of each casing model gets dyed copies,
 * and the casing models are wrapped to use them.
 */
public final class BitsnDyesClient {
    /**
     * Each casing block with the textures its models use, relative to {@code block/}.
     */
    private static final Map<Supplier<? extends Block>, List<String>> COPPER = new LinkedHashMap<>();

    static {
        // Keys are suppliers, and block.get() is only called in wrapModels during model baking.
        COPPER.put(HoseBlocks.HOSE_CONNECTOR, List.of("hose_connector/hose_connector"));
        // This block has four textures, so its wrapper receives four shift maps in this order.
        COPPER.put(HoseBlocks.MAGNETIC_HOSE_CONNECTOR, List.of(
                "magnetic_hose_connector/magnetic_hose_connector",
                "magnetic_hose_connector/magnetic_hose_connector_inverted",
                "magnetic_hose_connector/magnetic_hose_connector_powered",
                "magnetic_hose_connector/magnetic_hose_connector_powered_inverted"));
        COPPER.put(HoseBlocks.HOSE_WINCH, List.of(
                "hose_winch/hose_winch",
                "hose_winch/redstone_hose_winch",
                "hose_winch/redstone_hose_winch_powered"));
        COPPER.put(HoseBlocks.FLUID_QUICK_CONNECT, List.of(
                "fluid_quick_connect/fluid_quick_connect",
                "fluid_quick_connect/fluid_quick_connect_powered"));
        COPPER.put(HoseBlocks.PRESSURE_NOZZLE, List.of("pressure_nozzle/pressure_nozzle"));
    }

    /**
     * Keys are full mod locations of the form block/<texture>, the same form that wrapModels and
     * dye use for their lookups.
     */
    private static final Map<ResourceLocation, Map<DyeColor, SpriteShiftEntry>> SHIFTS = new HashMap<>();

    public static void init(IEventBus modEventBus) {
        for (List<String> textures : COPPER.values()) {
            for (String texture : textures) {
                SHIFTS.put(SimulatedHosesMod.asResource("block/" + texture), shifts(texture));
            }
        }

        // The listener is added after SHIFTS is filled, so wrapModels finds a map for every listed
        // texture.
        modEventBus.addListener(BitsnDyesClient::wrapModels);
    }

    // Folder and file base are taken from the texture path; the dyed textures are laid out as
    // <folder>/dyed/<file>_<colour>.
    private static Map<DyeColor, SpriteShiftEntry> shifts(String texture) {
        // Each path needs a slash, because indexOf returns -1 without one and substring(0, -1)
        // throws. For example, hose_winch/redstone_hose_winch splits into folder hose_winch and
        // name redstone_hose_winch, and red maps to block/hose_winch/dyed/redstone_hose_winch_red.
        int slash = texture.indexOf('/');
        String folder = texture.substring(0, slash);
        String name = texture.substring(slash + 1);
        ResourceLocation original = SimulatedHosesMod.asResource("block/" + texture);

        Map<DyeColor, SpriteShiftEntry> map = new EnumMap<>(DyeColor.class);
        // Every DyeColor value gets an entry here, with no filter on which colours have textures.
        for (DyeColor color : DyeColor.values()) {
            map.put(color, SpriteShifter.get(original, SimulatedHosesMod.asResource("block/" + folder + "/dyed/" + name + "_" + color.getName())));
        }
        return Collections.unmodifiableMap(map);
    }

    private static void wrapModels(ModelEvent.ModifyBakingResult event) {
        Map<ModelResourceLocation, BakedModel> models = event.getModels();
        COPPER.forEach((block, textures) -> {
            // Java can't create a generic array, so the raw Map[] from toArray needs this
            // unchecked cast. Element i is the shift map for texture i of the block's list.
            @SuppressWarnings("unchecked")
            Map<DyeColor, SpriteShiftEntry>[] shifts = textures.stream()
                    .map(texture -> SHIFTS.get(SimulatedHosesMod.asResource("block/" + texture)))
                    .toArray(Map[]::new);

            // Every block state has its own model location, so each state's model is wrapped
            // separately.
            for (BlockState state : block.get().getStateDefinition().getPossibleStates()) {
                ModelResourceLocation id = BlockModelShaper.stateToModelLocation(state);
                BakedModel model = models.get(id);
                // A null model means nothing was baked for that state. Skipping models that are
                // already wrappers keeps them from being wrapped twice.
                if (model != null && !(model instanceof SimpleDyeableModelWrapper)) {
                    models.put(id, new SimpleDyeableModelWrapper(model, shifts));
                }
            }
        });
    }

    /**
     * Recolours a buffer drawn with {@code texture} in the block entity's dye colour. Buffers of
     * textures without dyed copies are returned untouched.
     */
    public static SuperByteBuffer dye(SuperByteBuffer buffer, BlockEntity blockEntity, ResourceLocation texture) {
        Map<DyeColor, SpriteShiftEntry> shifts = SHIFTS.get(texture);
        // shifts is null for any texture not registered in init, and that buffer is returned as
        // is.
        return shifts == null ? buffer : SimpleDyeablePartialHelper.apply(buffer, SimpleDyeableBehaviour.getDyeColor(blockEntity), shifts);
    }

    private BitsnDyesClient() {
    }
}
