// Stand-in for Create's RedstoneLinkNetworkHandler: link networks per level and frequency pair; listeners get the strongest signal in range.
package com.simibubi.create.content.redstone.link;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.createmod.catnip.data.Couple;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;

public class RedstoneLinkNetworkHandler {

    /** Blocks between two links of one network that can still reach each other. */
    public static final int LINK_RANGE = 256;

    private final Map<LevelAccessor, Map<Couple<Frequency>, Set<IRedstoneLinkable>>> connections = new IdentityHashMap<>();

    public Set<IRedstoneLinkable> getNetworkOf(LevelAccessor world, IRedstoneLinkable actor) {
        return connections.computeIfAbsent(world, w -> new HashMap<>())
                .computeIfAbsent(actor.getNetworkKey(), k -> new LinkedHashSet<>());
    }

    public void addToNetwork(LevelAccessor world, IRedstoneLinkable actor) {
        getNetworkOf(world, actor).add(actor);
        updateNetworkOf(world, actor);
    }

    public void removeFromNetwork(LevelAccessor world, IRedstoneLinkable actor) {
        Set<IRedstoneLinkable> network = getNetworkOf(world, actor);
        network.remove(actor);
        if (network.isEmpty()) {
            connections.get(world).remove(actor.getNetworkKey());
            return;
        }
        updateNetworkOf(world, actor);
    }

    /** Every listener in the network gets the strongest transmitted strength of the other alive members in range. */
    public void updateNetworkOf(LevelAccessor world, IRedstoneLinkable actor) {
        // This stub leaves dead members in the set and only skips them; Create's update removes
        // them while it gathers the strongest signal in the actor's range.
        Set<IRedstoneLinkable> network = getNetworkOf(world, actor);
        for (IRedstoneLinkable listener : network) {
            if (!listener.isListening() || !listener.isAlive()) continue;
            int power = 0;
            for (IRedstoneLinkable other : network)
                if (other != listener && other.isAlive() && withinRange(listener, other))
                    power = Math.max(power, other.getTransmittedStrength());
            listener.setReceivedStrength(power);
        }
    }

    public static boolean withinRange(IRedstoneLinkable from, IRedstoneLinkable to) {
        if (from == to) return true;
        double dx = from.getLocation().getX() - to.getLocation().getX();
        double dy = from.getLocation().getY() - to.getLocation().getY();
        double dz = from.getLocation().getZ() - to.getLocation().getZ();
        return dx * dx + dy * dy + dz * dz < (double) LINK_RANGE * LINK_RANGE;
    }

    /** A frequency item: the item and its components, count ignored. */
    public static class Frequency {
        public static final Frequency EMPTY = new Frequency(ItemStack.EMPTY);

        private final ItemStack stack;
        private final Item item;
        private final int componentsHash;

        private Frequency(ItemStack stack) {
            this.stack = stack;
            this.item = stack.isEmpty() ? null : stack.getItem();
            this.componentsHash = stack.isEmpty() ? 0 : stack.getComponentsPatch().hashCode();
        }

        public static Frequency of(ItemStack stack) {
            if (stack.isEmpty()) return EMPTY;
            return new Frequency(stack.copyWithCount(1));
        }

        public ItemStack getStack() {
            return stack;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            return obj instanceof Frequency other && item == other.item && componentsHash == other.componentsHash
                    && (item == null || ItemStack.isSameItemSameComponents(stack, other.stack));
        }

        @Override
        public int hashCode() {
            return Objects.hash(item, componentsHash);
        }
    }
}
