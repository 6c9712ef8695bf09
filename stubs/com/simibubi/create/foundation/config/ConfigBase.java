// Stand-in for Create's ConfigBase: config values holding their (default) value.
package com.simibubi.create.foundation.config;

public abstract class ConfigBase {

    protected static ConfigInt i(int value) {
        return new ConfigInt(value);
    }

    protected static ConfigBool b(boolean value) {
        return new ConfigBool(value);
    }

    /**
     * Fixed at its default here; Create's reads it from the config file.
     */
    public static class ConfigInt {
        private int value;

        public ConfigInt(int value) {
            this.value = value;
        }

        public Integer get() {
            return value;
        }
    }

    public static class ConfigBool {
        private boolean value;

        public ConfigBool(boolean value) {
            this.value = value;
        }

        public Boolean get() {
            return value;
        }
    }
}
