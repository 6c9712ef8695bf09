// Stand-in for Minecraft's PathType: how a mob's pathfinder rates a cell.
package net.minecraft.world.level.pathfinder;

/**
 * Only WATER here; Minecraft's PathType has many more, such as OPEN and BLOCKED.
 */
public enum PathType {
    WATER
}
