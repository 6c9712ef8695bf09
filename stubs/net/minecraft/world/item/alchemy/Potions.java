// Stand-in for Minecraft's Potions: only the members this mod calls.
package net.minecraft.world.item.alchemy;

import net.minecraft.core.Holder;

public final class Potions {
    public static final Holder<Potion> WATER = Holder.direct(new Potion());

    private Potions() {
    }
}
