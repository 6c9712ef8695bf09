// Stand-in for the game's resource packs: the files under one root ("assets" or "data") of every class path entry.
package net.neoforged.fml.loading;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public final class ClasspathResources implements ResourceManager {
    private final String root;

    public ClasspathResources(String root) {
        this.root = root;
    }

    @Override
    public Optional<Resource> getResource(ResourceLocation location) {
        String path = root + "/" + location.getNamespace() + "/" + location.getPath();
        URL url = ClasspathResources.class.getClassLoader().getResource(path);
        return url == null ? Optional.empty() : Optional.of(new Resource(url::openStream));
    }

    @Override
    public Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> found = new TreeMap<>(Comparator.comparing(ResourceLocation::toString));
        try {
            for (URL url : Collections.list(ClasspathResources.class.getClassLoader().getResources(root))) {
                // Only directories are walked, so jar entries are never listed; Minecraft also
                // reads zip packs.
                if (!"file".equals(url.getProtocol())) continue;
                try (Stream<Path> namespaces = Files.list(Path.of(url.toURI()))) {
                    for (Path namespace : namespaces.toList()) {
                        Path dir = namespace.resolve(path);
                        if (!Files.isDirectory(dir)) continue;
                        try (Stream<Path> files = Files.walk(dir)) {
                            // Files ending in .mcmeta are listed too; Minecraft's manager keeps
                            // them as metadata of the resource beside them instead.
                            for (Path file : files.filter(Files::isRegularFile).toList()) {
                                String rel = namespace.relativize(file).toString().replace('\\', '/');
                                ResourceLocation id = ResourceLocation.fromNamespaceAndPath(namespace.getFileName().toString(), rel);
                                if (filter.test(id)) found.put(id, new Resource(() -> Files.newInputStream(file)));
                            }
                        }
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Couldn't list " + root + " resources under " + path, e);
        }
        return found;
    }
}
