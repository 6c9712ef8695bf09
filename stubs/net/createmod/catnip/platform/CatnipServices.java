// Stand-in for catnip's CatnipServices: the platform helper, which runs client-only code on the client dist.
package net.createmod.catnip.platform;

import java.util.function.Supplier;

import net.neoforged.fml.loading.FMLEnvironment;

public class CatnipServices {

    public static final PlatformHelper PLATFORM = new PlatformHelper();

    public static class PlatformHelper {
        public void executeOnClientOnly(Supplier<Runnable> toRun) {
            if (FMLEnvironment.dist.isClient()) toRun.get().run();
        }

        public boolean isClient() {
            return FMLEnvironment.dist.isClient();
        }
    }
}
