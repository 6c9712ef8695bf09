// Stand-in for NeoForge's IClientItemExtensions: marks an item's client extensions (custom renderers implement it).
package net.neoforged.neoforge.client.extensions.common;

/**
 * Empty here; NeoForge's interface has default hooks such as getCustomRenderer.
 */
public interface IClientItemExtensions {
}
