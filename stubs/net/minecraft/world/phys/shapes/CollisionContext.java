// Stand-in for Minecraft's CollisionContext: who is asking for a shape (nobody in particular here).
package net.minecraft.world.phys.shapes;

/**
 * No methods here; Minecraft's interface asks, for one, isDescending.
 */
public interface CollisionContext {
    static CollisionContext empty() {
        return new CollisionContext() {
        };
    }
}
