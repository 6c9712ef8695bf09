// Stand-in for Minecraft's PreparableReloadListener: reloaded synchronously by the stand-in host.
package net.minecraft.server.packs.resources;

public interface PreparableReloadListener {
    void reload(ResourceManager manager);

    default String getName() { return getClass().getSimpleName(); }
}
