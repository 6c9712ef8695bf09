// Stand-in for FML's FMLEnvironment: the dist the launcher booted.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public class FMLEnvironment {
    /**
     * Mutable here; FML's is final and set by the loader.
     */
    public static Dist dist = Dist.DEDICATED_SERVER;
}
