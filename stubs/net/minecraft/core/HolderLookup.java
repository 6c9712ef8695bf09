// Stand-in for Minecraft's HolderLookup: only the members this mod calls.
package net.minecraft.core;

public interface HolderLookup {
    /**
     * Empty here, unlike Minecraft, whose Provider looks up registries by key.
     */
    interface Provider {
    }
}
