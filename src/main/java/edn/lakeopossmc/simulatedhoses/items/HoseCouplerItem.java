/*
 * Two-click item that joins two hose holders by asking HoseHolderBehavior to create a rope between
 * them. isValidHoseAttachment, canConnect and inRange hold the placement rules. useOn stores the
 * first holder in HOSE_FIRST_CONNECTION. On the second click the server checks range, then
 * pairing, then attachHose, and shrinks the stack on success unless the player has infinite
 * materials. Each failure is sent to the player through fail as a translation key, and the stored
 * first end makes the stack glint.
 */
package edn.lakeopossmc.simulatedhoses.items;

import dev.ryanhcode.sable.Sable;

import edn.lakeopossmc.simulatedhoses.HoseDataComponents;
import edn.lakeopossmc.simulatedhoses.HoseFeedback;
import edn.lakeopossmc.simulatedhoses.blocks.HoseWinchBlockEntity;
import edn.lakeopossmc.simulatedhoses.hose.HoseHolderBehavior;

import net.minecraft.core.BlockPos;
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
 * Connects a hose between two hose holders.
 * <p>
 * Right-click one valid holder, then another, and they're connected.
 * Shift-right-click to cancel the first endpoint.
 *
 * @see HoseHolderBehavior
 */
public class HoseCouplerItem extends Item {

    public HoseCouplerItem(final Properties properties) {
        super(properties);
    }

    // ── Validation ──────────────────────────────────────────────────────────────

    public static boolean isValidHoseAttachment(final Level level, final BlockPos pos) {
        // Valid means the position has a holder behaviour that is not already attached; positions
        // with no behaviour give null and are rejected.
        final HoseHolderBehavior behavior = HoseHolderBehavior.get(level, pos);
        return behavior != null && !behavior.isAttached();
    }

    /**
     * Rejects the same block twice, positions without a holder, and a pair of two winches; one
     * winch with any other holder is allowed. Attachment is not rechecked here; attachHose does
     * that.
     */
    public static boolean canConnect(final Level level, final BlockPos firstPos, final BlockPos secondPos) {
        if (firstPos.equals(secondPos)) {
            return false;
        }

        final HoseHolderBehavior first = HoseHolderBehavior.get(level, firstPos);
        final HoseHolderBehavior second = HoseHolderBehavior.get(level, secondPos);
        if (first == null || second == null) {
            return false;
        }

        // True unless both ends are winches.
        return !(first.blockEntity instanceof HoseWinchBlockEntity) || !(second.blockEntity instanceof HoseWinchBlockEntity);
    }

    public static boolean inRange(final Level level, final BlockPos firstPos, final BlockPos secondPos) {
        final double maxLength = HoseHolderBehavior.maxHoseLength();
        // Strict comparison on squared distance: with a maximum of 16 the limit is 256, so holders
        // exactly 16 blocks apart are out of range.
        return Sable.HELPER.distanceSquaredWithSubLevels(level, firstPos.getCenter(), secondPos.getCenter())
                < maxLength * maxLength;
    }

    // ── Interaction ─────────────────────────────────────────────────────────────

    @Override
    public InteractionResult useOn(final UseOnContext context) {
        final BlockPos clickedPos = context.getClickedPos();
        final Level level = context.getLevel();
        final ItemStack stack = context.getItemInHand();
        final Player player = context.getPlayer();

        // Shift right click cancels first connection
        if (player != null && player.isShiftKeyDown()) {
            // Cancels without looking at the clicked block and always reports success.
            stack.remove(HoseDataComponents.HOSE_FIRST_CONNECTION);
            return InteractionResult.SUCCESS;
        }

        // This also catches holders that are already attached; such clicks fall to default
        // behaviour and keep any stored first end.
        if (!isValidHoseAttachment(level, clickedPos)) {
            return super.useOn(context);
        }

        final BlockPos firstPos = stack.get(HoseDataComponents.HOSE_FIRST_CONNECTION);
        if (firstPos == null) {
            // The first end is accepted on both sides with no further check; the range and pairing
            // rules wait for the second click.
            stack.set(HoseDataComponents.HOSE_FIRST_CONNECTION, clickedPos);
            level.playSound(player, clickedPos, SoundEvents.COPPER_HIT, SoundSource.BLOCKS, 0.6f, 1.4f);
            return InteractionResult.SUCCESS;
        }

        // Both sides picked
        stack.remove(HoseDataComponents.HOSE_FIRST_CONNECTION);
        // The first end was cleared just above, so a failure here means starting over. Range is
        // checked before pairing, so far-apart winch pairs report too_far.
        if (!level.isClientSide) {
            if (!inRange(level, firstPos, clickedPos)) {
                fail(player, "too_far");
            } else if (!canConnect(level, firstPos, clickedPos)) {
                fail(player, "invalid");
            } else {
                // A null player, as with automated use, still consumes the item.
                final boolean consume = player == null || !player.hasInfiniteMaterials();
                // attachHose rechecks attachment because either holder may have been connected
                // between the two clicks.
                if (!attachHose(level, firstPos, clickedPos, consume)) {
                    fail(player, "invalid");
                } else if (consume) {
                    stack.shrink(1);
                }
            }
        }

        return InteractionResult.SUCCESS;
    }

    /**
     * Connects two hose holders via the holder behaviour.
     *
     * @param dropItem passed to the rope; {@code false} when the player has infinite materials
     * @return {@code true} if the connection succeeded
     */
    private boolean attachHose(final Level level, final BlockPos posA, final BlockPos posB, final boolean dropItem) {
        // Holders are looked up again instead of reusing those from canConnect, so state that
        // changed since the check is seen.
        HoseHolderBehavior holderA = HoseHolderBehavior.get(level, posA);
        HoseHolderBehavior holderB = HoseHolderBehavior.get(level, posB);
        if (holderA == null || holderB == null || holderB.isAttached() || holderA.isAttached()) {
            return false;
        }

        // A winch always becomes the first holder
        if (holderB.blockEntity instanceof HoseWinchBlockEntity && !(holderA.blockEntity instanceof HoseWinchBlockEntity)) {
            // Swapping makes the winch call createRope. For example, a pump clicked first and a
            // winch second are swapped so the winch becomes holderA. Two winches never reach here
            // because canConnect rejects them.
            final HoseHolderBehavior swap = holderA;
            holderA = holderB;
            holderB = swap;
        }

        // Sounds play and true is returned only when createRope reports success.
        if (!holderA.createRope(holderB, dropItem)) {
            return false;
        }

        // A null player means everyone nearby, the clicker included, hears the placement at both
        // ends.
        level.playSound(null, posA, SoundEvents.COPPER_PLACE, SoundSource.BLOCKS, 0.8f, 0.9f);
        level.playSound(null, posB, SoundEvents.COPPER_PLACE, SoundSource.BLOCKS, 0.8f, 0.9f);
        return true;
    }

    // ── Helpers ─────────────────────────────────────────────────────────────────

    private void fail(final @Nullable Player player, final String reason) {
        // Builds the key "item.simulatedhoses.hose_coupler." plus the reason; only server players
        // get the message.
        if (player instanceof final ServerPlayer serverPlayer) {
            HoseFeedback.showInvalidOperationMessage(
                    serverPlayer,
                    "item.simulatedhoses.hose_coupler." + reason);
        }
    }

    @Override
    public boolean isFoil(final ItemStack stack) {
        // Glint marks a coupler that is waiting for its second holder.
        return stack.has(HoseDataComponents.HOSE_FIRST_CONNECTION) || super.isFoil(stack);
    }
}
