// Stand-in for NeoForge's ModelData: extra per-block model data (always empty here).
package net.neoforged.neoforge.client.model.data;

public final class ModelData {
    /**
     * No EMPTY constant or builder, unlike NeoForge's ModelData.
     */
    private ModelData() {
    }
}
