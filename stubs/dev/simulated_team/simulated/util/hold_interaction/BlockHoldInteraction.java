// Stand-in for Simulated's BlockHoldInteraction: a client-side "hold a block" state (which block, while active).
package dev.simulated_team.simulated.util.hold_interaction;

import dev.ryanhcode.sable.Sable;
import dev.simulated_team.simulated.util.click_interactions.InteractCallback;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

public abstract class BlockHoldInteraction implements InteractCallback {
    @Nullable
    private BlockPos interactionPos;

    /** Called every client tick while no hold is active; may start one. */
    public abstract void clientTick(Level level, LocalPlayer player);

    /** Called every client tick while a hold is active; true ends it. */
    public abstract boolean activeTick(Level level, LocalPlayer player);

    /** Mouse movement while active; true consumes it. */
    public boolean activeOnMouseMove(double deltaX, double deltaY) {
        return false;
    }

    public void startHold(Level level, Player player, BlockPos pos) {
        this.interactionPos = pos.immutable();
    }

    public void stop() {
        this.interactionPos = null;
    }

    public boolean isActive() {
        return this.interactionPos != null;
    }

    @Nullable
    public BlockPos getInteractionPos() {
        return this.interactionPos;
    }

    /** Whether the (sub-level) point, taken into the world, is within the player's block reach plus the buffer. */
    public boolean inInteractionRange(Player player, Vector3d target, double buffer) {
        Vector3d world = Sable.HELPER.projectOutOfSubLevel(player.level(), target, new Vector3d());
        Vec3 eye = player.getEyePosition();
        double reach = player.getAttributeValue(Attributes.BLOCK_INTERACTION_RANGE) + buffer;
        return world.distanceSquared(eye.x, eye.y, eye.z) <= reach * reach;
    }
}
