// Stand-in for Bits'n'Dyes' configs: the common flags the mod reads.
package com.cake.bnd.registry.core;

import java.util.function.Supplier;

public final class BndConfigs {
    public static final class Flag implements Supplier<Boolean> {
        private boolean value;

        public Flag(boolean value) {
            this.value = value;
        }

        @Override
        public Boolean get() {
            return this.value;
        }
    }

    public static final class Common {
        public final Flag DYED_FLUID_COMPONENTS = new Flag(true);
    }

    private static final Common COMMON = new Common();

    private BndConfigs() {
    }

    public static Common common() {
        return COMMON;
    }
}
