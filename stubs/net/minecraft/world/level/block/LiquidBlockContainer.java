// Stand-in for Minecraft's LiquidBlockContainer: a block that can hold a liquid (waterloggable and the like).
package net.minecraft.world.level.block;

/**
 * Declares neither of vanilla's canPlaceLiquid or placeLiquid methods.
 */
public interface LiquidBlockContainer {
}
