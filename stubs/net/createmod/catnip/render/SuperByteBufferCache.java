// Stand-in for catnip's SuperByteBufferCache: buffers cached per compartment and key.
package net.createmod.catnip.render;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class SuperByteBufferCache {

    private static final SuperByteBufferCache INSTANCE = new SuperByteBufferCache();

    private final Map<Compartment<?>, Map<Object, SuperByteBuffer>> caches = new HashMap<>();

    public static SuperByteBufferCache getInstance() {
        return INSTANCE;
    }

    public void registerCompartment(Compartment<?> compartment) {
        caches.putIfAbsent(compartment, new HashMap<>());
    }

    public <T> SuperByteBuffer get(Compartment<T> compartment, T key, Supplier<SuperByteBuffer> supplier) {
        Map<Object, SuperByteBuffer> cache = caches.get(compartment);
        if (cache == null) throw new IllegalStateException("Compartment not registered: " + compartment);
        return cache.computeIfAbsent(key, k -> supplier.get());
    }

    public void invalidate() {
        caches.values().forEach(Map::clear);
    }

    public static class Compartment<T> {
    }
}
