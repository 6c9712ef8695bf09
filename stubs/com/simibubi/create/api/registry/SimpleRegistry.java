// Stand-in for Create's SimpleRegistry: a plain key -> value map that mods register into.
package com.simibubi.create.api.registry;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class SimpleRegistry<K, V> {

    private final Map<K, V> values = new HashMap<>();

    public static <K, V> SimpleRegistry<K, V> create() {
        return new SimpleRegistry<>();
    }

    public void register(K key, V value) {
        values.put(key, value);
    }

    /**
     * Only directly registered keys are found; Create's registry can also answer through
     * registered providers.
     */
    public @Nullable V get(K key) {
        return values.get(key);
    }
}
