/*
 * Forwards hose and backtank dyeing calls to the Bits'n'Dyes compat classes only when that mod is
 * present, and otherwise answers as if nothing can be dyed. init registers the shared behaviours
 * and, on the client, the client hooks. Every other method checks the cached flag before touching
 * any compat class.
 */
package edn.lakeopossmc.simulatedhoses.compat;

import edn.lakeopossmc.simulatedhoses.compat.bitsndyes.BitsnDyesBacktank;
import edn.lakeopossmc.simulatedhoses.compat.bitsndyes.BitsnDyesBacktankClient;
import edn.lakeopossmc.simulatedhoses.compat.bitsndyes.BitsnDyesClient;
import edn.lakeopossmc.simulatedhoses.compat.bitsndyes.BitsnDyesCompat;
import edn.lakeopossmc.simulatedhoses.compat.bitsndyes.BitsnDyesPaint;
import edn.lakeopossmc.simulatedhoses.compat.bitsndyes.BitsnDyesSoaker;

import java.util.Set;

import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;

/**
 * The one gate in front of the Bits'n'Dyes compat classes. Those import Bits'n'Dyes, Bits'n'Bobs
 * and Azimuth, so they are only run after isLoaded(); the parameters here are vanilla types, so
 * calling these methods without the mod loads none of them.
 */
public final class HoseDyeing {
    /**
     * The mod id that gates every call below.
     */
    public static final String BITS_N_DYES = "bits_n_dyes";

    /** Read once at class load. Bits'n'Dyes needs Bits'n'Bobs and Azimuth, so checking it alone is enough. */
    private static final boolean LOADED = ModList.get().isLoaded(BITS_N_DYES);

    /** The colours that have dyed backtank and soaker textures; any other stays undyed. */
    public static final Set<String> TEXTURED_COLOURS = Set.of(
            "white", "orange", "magenta", "light_blue", "yellow", "lime", "pink", "gray",
            "light_gray", "cyan", "purple", "blue", "brown", "green", "red", "black",
            "amber", "aqua", "beige", "coral", "forest", "ginger", "indigo", "maroon", "mint",
            "navy", "olive", "rose", "slate", "tan", "teal", "verdant");

    private HoseDyeing() {
    }

    public static boolean isLoaded() {
        // Fixed for the whole session, since ModList is read only once.
        return LOADED;
    }

    /**
     * Runs from the mod constructor, as Bits'n'Dyes registers its own applicators from its
     * constructor too. The client part is only touched on the client dist.
     */
    public static void init(IEventBus modEventBus, Dist dist) {
        // Without the mod nothing is registered, not even the client hooks.
        if (!isLoaded()) {
            return;
        }
        // These are registered on every dist. The client classes follow only on the client.
        BitsnDyesCompat.registerBehaviours();
        BitsnDyesBacktank.registerBehaviours();
        if (dist.isClient()) {
            BitsnDyesClient.init(modEventBus);
            BitsnDyesBacktankClient.init(modEventBus);
            // Must run before the soaker model is dyed.
            BitsnDyesSoaker.init();
        }
    }

    /** True when the block entity was dyed in place, so the block need not be swapped. */
    public static boolean dyeBlockEntity(BlockEntity be, DyeColor color) {
        // The && stops before BitsnDyesPaint is reached, so without the mod that class is never
        // loaded and false is returned.
        return isLoaded() && BitsnDyesPaint.dye(be, color);
    }

    /** The colour of a dyeable backtank, null without the mod or on tanks that carry none. */
    @Nullable
    public static DyeColor backtankColor(BlockEntity be) {
        // Uses the same gate: the ternary never reaches BitsnDyesBacktank when the mod is missing.
        return isLoaded() ? BitsnDyesBacktank.getColor(be) : null;
    }

    public static void setBacktankColor(BlockEntity be, DyeColor color) {
        // Without the mod the colour is dropped without any effect.
        if (isLoaded()) {
            BitsnDyesBacktank.setColor(be, color);
        }
    }
}
