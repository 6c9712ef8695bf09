// Stand-in for Minecraft's RegistryAccess: finds registries by key.
package net.minecraft.core;

public interface RegistryAccess extends HolderLookup.Provider {
    static RegistryAccess fromRegistryOfRegistries(Registry<? extends Registry<?>> registries) {
        // Ignores its argument here, unlike Minecraft, which finds registries inside it.
        return new RegistryAccess() {
        };
    }
}
