// Stand-in for Minecraft's DataComponentMap: only its Builder, which collects component values.
package net.minecraft.core.component;

import java.util.IdentityHashMap;
import java.util.Map;

public interface DataComponentMap {
    /**
     * Has no build here, so set values are never read, unlike Minecraft's builder.
     */
    class Builder {
        private final Map<DataComponentType<?>, Object> map = new IdentityHashMap<>();

        public <T> Builder set(DataComponentType<T> type, T value) {
            if (value != null) map.put(type, value);
            else map.remove(type);
            return this;
        }
    }
}
