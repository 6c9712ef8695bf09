package edn.lakeopossmc.simulatedhoses.auger;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

/**
 * One slot of an auger: the stack it carries and how far along its current hop
 * that stack is.
 */
public final class AugerSlot {
    /** Ticks a hop takes at full speed. */
    private static final float MAX_AUGER_SPEED_TICKS = 8f;

    /** Create's top rotation speed in RPM. */
    private static final float FULL_SPEED = 256f;

    /** Items a slot carries at once. */
    private static final int CAPACITY = 64;

    private ItemStack stack = ItemStack.EMPTY;

    /** How far along the current hop this stack is, 0–1. Meaningless unless a stack is held. */
    private float progress;

    public ItemStack getStack() {
        return stack;
    }

    public void setStack(ItemStack stack) {
        this.stack = stack;
    }

    public boolean isEmpty() {
        return stack.isEmpty();
    }

    /** What fraction of its hop a stack crosses per tick, for an auger at {@code speed}. */
    public static float itemSpeed(float speed) {
        // The sign of speed is dropped, so direction never changes the rate. At 256 RPM a hop
        // takes 8 ticks (1/8 per tick); at -128 RPM, 16 ticks (1/16); at 0 the stack never moves.
        return Math.abs(speed) / FULL_SPEED / MAX_AUGER_SPEED_TICKS;
    }

    /** Hand a stack over, returning what didn't fit. */
    public ItemStack insert(ItemStack incoming) {
        return insert(incoming, false);
    }

    /**
     * With simulate set, the same remainder is returned but the slot is left unchanged. Incoming
     * is never modified; any leftover is a new stack.
     */
    public ItemStack insert(ItemStack incoming, boolean simulate) {
        if (incoming.isEmpty())
            return incoming;
        // A different item or different components is refused whole.
        if (!stack.isEmpty() && !ItemStack.isSameItemSameComponents(stack, incoming))
            return incoming;

        // The limit is the lower of the slot capacity and the item's own stack size, e.g. 16 for
        // an item that stacks to 16. With 10 held and 60 incoming of a 64-stack item, 54 fit and 6
        // come back.
        int limit = Math.min(CAPACITY, incoming.getMaxStackSize());
        int fits = Math.min(incoming.getCount(), limit - stack.getCount());
        // This also covers a slot that is already full.
        if (fits <= 0)
            return incoming;

        if (simulate)
            return incoming.getCount() == fits ? ItemStack.EMPTY : incoming.copyWithCount(incoming.getCount() - fits);

        if (stack.isEmpty()) {
            // The slot takes its own copy rather than holding the caller's stack.
            stack = incoming.copyWithCount(fits);
        } else {
            stack.grow(fits);
        }

        return incoming.getCount() == fits ? ItemStack.EMPTY : incoming.copyWithCount(incoming.getCount() - fits);
    }

    /** Advance the stack one tick, and say whether it reached the end of its hop. */
    public boolean advance(float itemSpeed) {
        // A stopped auger or an empty slot also restarts the hop.
        if (itemSpeed <= 0 || stack.isEmpty()) {
            progress = 0;
            return false;
        }
        // Overshoot is dropped: at 0.3 per tick, progress runs 0.3, 0.6, 0.9, then 1.0, which ends
        // the hop and restarts at 0.
        progress = Math.min(1f, progress + itemSpeed);
        if (progress >= 1f) {
            progress = 0;
            return true;
        }
        return false;
    }

    /** Start the hop over. */
    public void reset() {
        progress = 0;
    }

    public CompoundTag save(HolderLookup.Provider registries, boolean withProgress) {
        CompoundTag tag = new CompoundTag();
        // An empty slot writes no Item key, and load reads a missing key as empty.
        if (!stack.isEmpty())
            tag.put("Item", stack.save(registries));
        if (withProgress)
            tag.putFloat("Progress", progress);
        return tag;
    }

    public void load(CompoundTag tag, HolderLookup.Provider registries, boolean withProgress) {
        stack = tag.contains("Item")
            ? ItemStack.parseOptional(registries, tag.getCompound("Item"))
            : ItemStack.EMPTY;
        // Stored progress is clamped back to 0–1; without withProgress the current progress is
        // kept.
        if (withProgress)
            progress = Mth.clamp(tag.getFloat("Progress"), 0f, 1f);
    }
}
