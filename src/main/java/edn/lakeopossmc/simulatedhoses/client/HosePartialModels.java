/*
 * Builds a fixed set of Flywheel PartialModel handles, each from a short path placed under the
 * mod's "block/" or "item/" model folders by the two private helpers. Every constant is created by
 * a static initialiser when the class is first loaded, so calling init() early is enough to create
 * them all before any renderer reads them. HoseWinchRenderer draws HOSE_WINCH_COIL; the other
 * constants are handles for hose, backtank hose, quick connect, pressure nozzle, flexible auger
 * and super soaker parts.
 */
package edn.lakeopossmc.simulatedhoses.client;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import edn.lakeopossmc.simulatedhoses.SimulatedHosesMod;

/** Partial models for the hose blocks and items. */
public final class HosePartialModels {

    /**
     * The straight segment and the knot are separate models for the plain hose, resolving to the
     * mod's "block/hose/segment" and "block/hose/knot".
     */
    public static final PartialModel HOSE = block("hose/segment");
    public static final PartialModel HOSE_KNOT = block("hose/knot");
    /**
     * The backtank hose has its own segment and knot, plus a band part that the plain hose lacks.
     */
    public static final PartialModel BACKTANK_HOSE = block("backtank_hose/segment");
    public static final PartialModel BACKTANK_HOSE_KNOT = block("backtank_hose/knot");
    public static final PartialModel BACKTANK_HOSE_BAND = block("backtank_hose/band");
    public static final PartialModel HOSE_WINCH_COIL = block("hose_winch/coil");
    /**
     * Each quick connect part comes as a plain and a powered model, so the powered look is chosen
     * by picking a model, not by recolouring one.
     */
    public static final PartialModel QUICK_CONNECT_EXTENDER = block("fluid_quick_connect/extender");
    public static final PartialModel QUICK_CONNECT_EXTENDER_POWERED = block("fluid_quick_connect/extender_powered");
    public static final PartialModel QUICK_CONNECT_PORT = block("fluid_quick_connect/port");
    public static final PartialModel QUICK_CONNECT_PORT_POWERED = block("fluid_quick_connect/port_powered");
    /**
     * The pressure nozzle is split into cog, nozzle and tip so that each can be transformed on its
     * own.
     */
    public static final PartialModel PRESSURE_NOZZLE_COG = block("pressure_nozzle/cog");
    public static final PartialModel PRESSURE_NOZZLE_NOZZLE = block("pressure_nozzle/nozzle");
    public static final PartialModel PRESSURE_NOZZLE_TIP = block("pressure_nozzle/tip");

    // Parts of the flexible auger.
    public static final PartialModel FLEXIBLE_AUGER_SEGMENT = block("flexible_auger/segment");
    public static final PartialModel FLEXIBLE_AUGER_COG = block("flexible_auger/cog");
    public static final PartialModel FLEXIBLE_AUGER_COG_ROTOR = block("flexible_auger/cog_rotor");
    // Off/on pairs for the cog indicator.
    public static final PartialModel FLEXIBLE_AUGER_COG_INDICATOR_TOP = block("flexible_auger/cog_indicator_top");
    public static final PartialModel FLEXIBLE_AUGER_COG_INDICATOR_TOP_ON = block("flexible_auger/cog_indicator_top_on");
    public static final PartialModel FLEXIBLE_AUGER_COG_INDICATOR_BOTTOM = block("flexible_auger/cog_indicator_bottom");
    public static final PartialModel FLEXIBLE_AUGER_COG_INDICATOR_BOTTOM_ON = block("flexible_auger/cog_indicator_bottom_on");
    // The shaft of the connector block.
    public static final PartialModel FLEXIBLE_AUGER_CONNECTOR_SHAFT = block("flexible_auger_connector/shaft");
    // Parts of the flexible auger ports: shafts, extenders and port ends.
    public static final PartialModel FLEXIBLE_AUGER_PORT_SHAFT = block("flexible_auger_port/shaft");
    public static final PartialModel FLEXIBLE_AUGER_PORT_EXTENDER = block("flexible_auger_port/extender");
    public static final PartialModel FLEXIBLE_AUGER_PORT_PORT = block("flexible_auger_port/port");
    public static final PartialModel FLEXIBLE_AUGER_PORT_PORT_SHAFT = block("flexible_auger_port/port_shaft");
    // Powered variants.
    public static final PartialModel FLEXIBLE_AUGER_PORT_EXTENDER_POWERED = block("flexible_auger_port/extender_powered");
    public static final PartialModel FLEXIBLE_AUGER_PORT_PORT_POWERED = block("flexible_auger_port/port_powered");
    // The shaft of the rear port.
    public static final PartialModel FLEXIBLE_AUGER_REAR_PORT_SHAFT = block("flexible_auger_rear_port/shaft");

    // The super soaker's moving parts, in the item's model space.
    public static final PartialModel SUPER_SOAKER_COG = item("super_soaker/cog");
    public static final PartialModel SUPER_SOAKER_RUBBER = item("super_soaker/rubber");
    public static final PartialModel SUPER_SOAKER_TIP = item("super_soaker/tip");

    /**
     * Prefixes "block/" before building the resource, so "hose/knot" becomes the mod's
     * "block/hose/knot".
     */
    private static PartialModel block(String path) {
        return PartialModel.of(SimulatedHosesMod.asResource("block/" + path));
    }

    /**
     * Same as block but under "item/", for parts placed in an item model's space.
     */
    private static PartialModel item(String path) {
        return PartialModel.of(SimulatedHosesMod.asResource("item/" + path));
    }

    /** Loads this class so the partial models are created. */
    public static void init() {
        // Static initialisers do the registration.
    }

    /**
     * Holds only constants, so no instance is ever made.
     */
    private HosePartialModels() {
    }
}
