/*
 * Each client tick, looks for a hose coupler or flexible auger in the player's hands that already
 * stores a first connection, and previews the link to the block under the crosshair. The preview
 * is colour-coded by whether the target is in range and connectable, marks the endpoints with
 * zero-size outlines, and scatters dust particles along the line. Range is measured with
 * sub-level-aware distance, and points are projected out of sub-levels into world space before the
 * line is drawn. Only the first qualifying hand is previewed.
 */
package edn.lakeopossmc.simulatedhoses.client;

import dev.ryanhcode.sable.Sable;

import edn.lakeopossmc.simulatedhoses.HoseDataComponents;
import edn.lakeopossmc.simulatedhoses.HoseItems;
import edn.lakeopossmc.simulatedhoses.hose.HoseHolderBehavior;
import edn.lakeopossmc.simulatedhoses.items.HoseCouplerItem;

import java.util.function.Predicate;

import net.createmod.catnip.outliner.Outliner;
import net.createmod.catnip.theme.Color;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Previews a hose or flexible auger connection while the player holds a coupler item whose
 * first endpoint is already set, marking both endpoints and the line between them.
 */
public final class HoseCouplerClientHandler {
    /**
     * Three outline and particle colours: a connectable target, an in-range but invalid target,
     * and an out-of-range target.
     */
    private static final int VALID = 9166922;
    private static final int INVALID = 14718010;
    private static final int OUT_OF_RANGE = 14698042;

    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        Player player = mc.player;
        Level level = mc.level;
        // Nothing is previewed while a screen is open or before the player and level exist.
        if (player == null || level == null || mc.screen != null) return;

        // InteractionHand.values() runs MAIN_HAND before OFF_HAND, so a qualifying main-hand item
        // wins over one in the off hand.
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack held = player.getItemInHand(hand);
            boolean hose = held.is(HoseItems.HOSE_COUPLER.get());
            if (!hose && !held.is(HoseItems.FLEXIBLE_AUGER.get())) continue;

            BlockPos first = held.get(HoseDataComponents.HOSE_FIRST_CONNECTION);
            // An item with no stored first endpoint has nothing to preview yet, so the next hand
            // is checked.
            if (first == null) continue;
            // If the crosshair is not on a block result, the whole tick ends without checking the
            // other hand.
            if (!(mc.hitResult instanceof BlockHitResult hit)) return;

            // Evaluated per aimed block, since the target changes as the player looks around.
            Predicate<BlockPos> canConnect =
                    hose ? target -> HoseCouplerItem.isValidHoseAttachment(level, target)
                            && HoseCouplerItem.canConnect(level, first, target)
                         : target -> FlexibleAugerClientHandler.canConnect(level, first, target);

            // The hose length limit from HoseHolderBehavior is applied to both item kinds; only
            // the connectability test differs.
            preview(level, first, hit, HoseHolderBehavior.maxHoseLength(), canConnect);
            return;
        }
    }

    private static void preview(
            Level level, BlockPos first, BlockHitResult hit, double maxLength, Predicate<BlockPos> canConnect
    ) {
        BlockPos hitPos = hit.getBlockPos();
        Vec3 firstPoint = first.getCenter();
        // Squared distances are compared, so no square root is needed; with a limit of 8 the check
        // is distance² < 64.
        boolean inRange = Sable.HELPER.distanceSquaredWithSubLevels(level, firstPoint, hit.getLocation()) < maxLength * maxLength;
        // The connectability predicate runs only for in-range targets, because && short-circuits.
        boolean valid = inRange && canConnect.test(hitPos);

        // Valid gives the first colour, in range but invalid the second, and out of range the
        // third.
        var color = new Color(valid ? VALID : inRange ? INVALID : OUT_OF_RANGE);

        // A valid target snaps to the block's center; otherwise the line follows the exact hit point.
        Vec3 target = valid ? hitPos.getCenter() : hit.getLocation();

        // The first endpoint is marked with a zero-volume box at its block centre, in the level's
        // own coordinates.
        Outliner.getInstance().chaseAABB("FirstHoseAttachmentPoint", new AABB(firstPoint, firstPoint))
                .colored(color)
                .lineWidth(1 / 3f)
                .disableLineNormals();

        // Both points are projected into world space so the particle line and the clamped marker
        // sit where the player sees them.
        Vec3 globalFirst = Sable.HELPER.projectOutOfSubLevel(level, firstPoint);
        Vec3 globalTarget = Sable.HELPER.projectOutOfSubLevel(level, target);

        // A valid target gets a marker at its centre; an in-range invalid target gets no second
        // marker and is shown only by the particle line.
        if (valid) {
            Outliner.getInstance().chaseAABB("SecondHoseAttachmentPoint", new AABB(target, target))
                    .colored(color)
                    .lineWidth(1 / 3f)
                    .disableLineNormals();
        } else if (!inRange) {
            // An out-of-range target is pulled back to just inside the maximum hose length.
            globalTarget = globalTarget.subtract(globalFirst).normalize()
                    .scale(maxLength - 0.5)
                    .add(globalFirst);

            // Example: with a limit of 8 and an aim point 20 blocks away, the marker lands 7.5
            // blocks from the first endpoint along the same direction.
            Outliner.getInstance().chaseAABB("SecondHoseAttachmentPoint", new AABB(globalTarget, globalTarget))
                    .colored(color)
                    .lineWidth(1 / 3f)
                    .disableLineNormals();
        }

        // Scatter a few dust particles along the line between the two endpoints.
        var dust = new DustParticleOptions(color.asVectorF(), 1);
        // Four particles per tick, each at a random fraction along the line, so the line fills in
        // over several ticks.
        for (int i = 0; i < 4; i++) {
            Vec3 point = globalFirst.lerp(globalTarget, level.random.nextFloat());
            level.addParticle(dust, point.x, point.y, point.z, 0, 0, 0);
        }
    }

    /**
     * Static-only holder; not meant to be instantiated.
     */
    private HoseCouplerClientHandler() {}
}
