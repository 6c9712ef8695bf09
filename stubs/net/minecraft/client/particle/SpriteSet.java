// Stand-in for Minecraft's SpriteSet: the frames a particle type may use (the mod's providers read none, so it has no members).
package net.minecraft.client.particle;

/**
 * There are no frame getters, unlike Minecraft's.
 */
public interface SpriteSet {
}
