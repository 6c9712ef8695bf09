/*
 * Two-click placement item that links two block entities able to hold an auger. The first clicked
 * position is kept on the stack in HOSE_FIRST_CONNECTION until the next non-sneaking click on a
 * valid holder reads and clears it. Sneak-clicking clears that stored end and, on the server,
 * removes any auger at the clicked block, giving one item back to players without infinite
 * materials. The second click checks distance, checks that neither end is occupied, then calls
 * FlexibleAugers.connect, and reports any failure through fail. The stored position also makes the
 * stack glint.
 */
package edn.lakeopossmc.simulatedhoses.items;

import dev.ryanhcode.sable.Sable;

import edn.lakeopossmc.simulatedhoses.HoseDataComponents;
import edn.lakeopossmc.simulatedhoses.HoseFeedback;
import edn.lakeopossmc.simulatedhoses.auger.FlexibleAuger;
import edn.lakeopossmc.simulatedhoses.auger.FlexibleAugers;
import edn.lakeopossmc.simulatedhoses.hose.HoseHolderBehavior;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Flexible auger connector.
 * <p>
 * <ul>
 * <li>Right-click a block entity that can hold an auger to mark the first
 *     end, then a second one to connect the auger between them.</li>
 * <li>Shift-right-click clears the marked end and removes an auger attached
 *     to the clicked block, returning the item.</li>
 * </ul>
 * The marked end is stored in {@link HoseDataComponents#HOSE_FIRST_CONNECTION}
 * and cleared once the second end is clicked.
 */
public class FlexibleAugerItem extends Item {

    public FlexibleAugerItem(final Properties properties) {
        super(properties);
    }

    /**
     * Runs on both client and server: the stack component changes on both sides, but registry
     * lookups, connecting and removal happen only when the level is a ServerLevel.
     */
    @Override
    public InteractionResult useOn(final UseOnContext context) {
        final BlockPos clickedPos = context.getClickedPos();
        final Level level = context.getLevel();
        final ItemStack stack = context.getItemInHand();
        final Player player = context.getPlayer();

        // Shift right click cancels the first end and removes an existing auger
        if (player != null && player.isShiftKeyDown()) {
            // Cleared before the removal attempt, so sneaking cancels a pending first end even
            // when the clicked block has no auger.
            stack.remove(HoseDataComponents.HOSE_FIRST_CONNECTION);

            if (level instanceof final ServerLevel serverLevel) {
                final FlexibleAugers augers = FlexibleAugers.get(serverLevel);
                final FlexibleAuger auger = augers.at(clickedPos);
                if (auger != null) {
                    // Read before the removal so the refund decision does not depend on what
                    // remove does; players with infinite materials get nothing back.
                    final boolean give = !player.hasInfiniteMaterials();
                    augers.remove(serverLevel, auger, false);
                    if (give) {
                        player.getInventory().placeItemBackInInventory(new ItemStack(this));
                    }
                }
            }
            return InteractionResult.SUCCESS;
        }

        // Checked after the sneak branch so removal works on any clicked block; a non-holder falls
        // to default item behaviour and leaves any stored first end in place.
        if (!FlexibleAuger.canHold(level.getBlockEntity(clickedPos))) {
            return super.useOn(context);
        }

        final BlockPos firstPos = stack.get(HoseDataComponents.HOSE_FIRST_CONNECTION);
        if (firstPos == null) {
            // First end
            if (level instanceof final ServerLevel serverLevel
                    && FlexibleAugers.get(serverLevel).at(clickedPos) != null) {
                // Only the server can see the registry, so on the client this check is skipped and
                // the client records the position anyway.
                fail(player, "occupied");
                return InteractionResult.SUCCESS;
            }
            // Passing the player plays the hit sound once for the clicker: locally on the client,
            // and to everyone else from the server.
            stack.set(HoseDataComponents.HOSE_FIRST_CONNECTION, clickedPos);
            level.playSound(player, clickedPos, SoundEvents.CHAIN_HIT, SoundSource.BLOCKS, 0.6f, 1.2f);
            return InteractionResult.SUCCESS;
        }

        // Other side
        stack.remove(HoseDataComponents.HOSE_FIRST_CONNECTION);

        // The stored end is already cleared at this point, so every failure below makes the player
        // start again from the first click.
        if (level instanceof final ServerLevel serverLevel) {
            final double maxLength = HoseHolderBehavior.maxHoseLength();
            // Squared distances avoid a square root; with a maximum of 32 the limit is 1024, and
            // exactly 32 blocks apart is rejected because of the >=.
            if (Sable.HELPER.distanceSquaredWithSubLevels(level, firstPos.getCenter(), clickedPos.getCenter())
                    >= maxLength * maxLength) {
                fail(player, "too_far");
            } else {
                final FlexibleAugers augers = FlexibleAugers.get(serverLevel);
                // Both ends are checked again because the first end may have gained an auger
                // between the two clicks.
                if (augers.at(firstPos) != null || augers.at(clickedPos) != null) {
                    fail(player, "occupied");
                } else {
                    // connect returns null on success, otherwise a reason that fail appends to the
                    // translation key.
                    final String failure = augers.connect(serverLevel, firstPos, clickedPos);
                    if (failure != null) {
                        fail(player, failure);
                    } else {
                        // A null player, as with automated use, still consumes the item.
                        if (player == null || !player.hasInfiniteMaterials()) {
                            stack.shrink(1);
                        }

                        // A null player means everyone nearby, the clicker included, hears the
                        // placement at both ends.
                        level.playSound(null, firstPos, SoundEvents.CHAIN_PLACE, SoundSource.BLOCKS, 0.9f, 0.8f);
                        level.playSound(null, clickedPos, SoundEvents.CHAIN_PLACE, SoundSource.BLOCKS, 0.9f, 0.8f);
                    }
                }
            }
        }

        return InteractionResult.SUCCESS;
    }

    /**
     * Builds the key "item.simulatedhoses.flexible_auger." plus the reason; only server players
     * see it, so client calls and null players stay silent.
     */
    private void fail(final @Nullable Player player, final String reason) {
        if (player instanceof final ServerPlayer serverPlayer) {
            HoseFeedback.showInvalidOperationMessage(
                    serverPlayer,
                    "item.simulatedhoses.flexible_auger." + reason);
        }
    }

    @Override
    public boolean isFoil(final ItemStack stack) {
        // Glint marks a stack that is waiting for its second end.
        return stack.has(HoseDataComponents.HOSE_FIRST_CONNECTION) || super.isFoil(stack);
    }
}
