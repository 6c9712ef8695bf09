// Stand-in for Minecraft's TagLoader: reads tag files (e.g. "tags/item") into member id sets.
package net.minecraft.tags;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public class TagLoader {
    private final FileToIdConverter lister;

    public TagLoader(String directory) { this.lister = FileToIdConverter.json(directory); }

    /** Tag id -> member ids, with "#tag" references resolved. */
    public Map<ResourceLocation, Set<ResourceLocation>> load(ResourceManager manager) {
        Map<ResourceLocation, List<String>> raw = new HashMap<>();
        // One file per tag id is read; the game merges files across packs.
        for (Map.Entry<ResourceLocation, Resource> file : lister.listMatchingResources(manager).entrySet()) {
            try (Reader reader = file.getValue().openAsReader()) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                List<String> values = new java.util.ArrayList<>();
                for (JsonElement e : json.getAsJsonArray("values"))
                    values.add(e.isJsonObject() ? e.getAsJsonObject().get("id").getAsString() : e.getAsString());
                raw.put(lister.fileToId(file.getKey()), values);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        Map<ResourceLocation, Set<ResourceLocation>> resolved = new HashMap<>();
        for (ResourceLocation id : raw.keySet()) resolve(id, raw, resolved, new HashSet<>());
        return resolved;
    }

    private static Set<ResourceLocation> resolve(ResourceLocation id, Map<ResourceLocation, List<String>> raw,
            Map<ResourceLocation, Set<ResourceLocation>> resolved, Set<ResourceLocation> visiting) {
        Set<ResourceLocation> done = resolved.get(id);
        if (done != null) return done;
        Set<ResourceLocation> members = new LinkedHashSet<>();
        // A missing or cyclic reference adds nothing instead of failing the tag.
        if (visiting.add(id) && raw.containsKey(id)) {
            for (String value : raw.get(id)) {
                if (value.startsWith("#")) members.addAll(resolve(ResourceLocation.parse(value.substring(1)), raw, resolved, visiting));
                else members.add(ResourceLocation.parse(value));
            }
        }
        resolved.put(id, members);
        return members;
    }
}
