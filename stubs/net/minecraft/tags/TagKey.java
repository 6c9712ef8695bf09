// Stand-in for Minecraft's TagKey: membership comes from the plain MEMBERS map, which anything may fill.
package net.minecraft.tags;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public record TagKey<T>(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
    /** Tag -> ids of its members (entries of the tag's registry). Filled by the host or by tests. */
    public static final Map<TagKey<?>, Set<ResourceLocation>> MEMBERS = new ConcurrentHashMap<>();

    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        return new TagKey<>(registry, location);
    }

    /**
     * The game's TagKey has no contains; here membership comes from MEMBERS, and a tag with no
     * entry contains nothing.
     */
    public boolean contains(ResourceLocation id) {
        Set<ResourceLocation> members = MEMBERS.get(this);
        return members != null && members.contains(id);
    }

    /** Fills a tag with vanilla ids (the contents of the vanilla data pack, which is not loaded here). */
    static void fill(TagKey<?> tag, String... paths) {
        Set<ResourceLocation> members = ConcurrentHashMap.newKeySet();
        for (String path : paths) members.add(ResourceLocation.withDefaultNamespace(path));
        MEMBERS.put(tag, members);
    }

    @Override
    public String toString() { return "TagKey[" + registry.location() + " / " + location + "]"; }
}
