// Stand-in for Minecraft's DataComponentPatch: component changes (set to a value, or removed).
package net.minecraft.core.component;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

public final class DataComponentPatch {
    public static final DataComponentPatch EMPTY = new DataComponentPatch(Map.of());
    private final Map<DataComponentType<?>, Optional<?>> map;

    private DataComponentPatch(Map<DataComponentType<?>, Optional<?>> map) { this.map = map; }

    public static Builder builder() { return new Builder(); }

    public Set<Map.Entry<DataComponentType<?>, Optional<?>>> entrySet() { return Collections.unmodifiableMap(map).entrySet(); }

    public DataComponentPatch forget(Predicate<DataComponentType<?>> predicate) {
        Map<DataComponentType<?>, Optional<?>> kept = new IdentityHashMap<>(map);
        kept.keySet().removeIf(predicate);
        return kept.isEmpty() ? EMPTY : new DataComponentPatch(kept);
    }

    public boolean isEmpty() { return map.isEmpty(); }

    @Override
    public boolean equals(Object o) { return o instanceof DataComponentPatch p && map.equals(p.map); }

    @Override
    public int hashCode() { return map.hashCode(); }

    /**
     * This builder can only set values; the real builder can also remove a component, which it
     * records as an empty Optional.
     */
    public static class Builder {
        private final Map<DataComponentType<?>, Optional<?>> map = new IdentityHashMap<>();

        public <T> Builder set(DataComponentType<T> type, T value) {
            map.put(type, Optional.of(value));
            return this;
        }

        public DataComponentPatch build() { return map.isEmpty() ? EMPTY : new DataComponentPatch(new IdentityHashMap<>(map)); }
    }
}
