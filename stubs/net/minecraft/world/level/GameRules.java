// Stand-in for Minecraft's GameRules: the boolean rules this mod reads, with their vanilla defaults.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

public class GameRules {
    public static final Key<BooleanValue> RULE_DOFIRETICK = new Key<>(true);

    private final Map<Key<?>, BooleanValue> values = new HashMap<>();

    public BooleanValue getRule(Key<BooleanValue> key) {
        // Each rule is made on first read at its default, and with no setter here every rule
        // always reads that default.
        return values.computeIfAbsent(key, k -> new BooleanValue(key.defaultValue));
    }

    public boolean getBoolean(Key<BooleanValue> key) {
        return getRule(key).get();
    }

    public static final class Key<T> {
        private final boolean defaultValue;

        private Key(boolean defaultValue) {
            this.defaultValue = defaultValue;
        }

    }

    public static class BooleanValue {
        private boolean value;

        BooleanValue(boolean value) {
            this.value = value;
        }

        public boolean get() {
            return value;
        }
    }
}
