// Stand-in for Create's PotatoCannonProjectileType: what an item does when fired; looked up per item from a plain registry.
package com.simibubi.create.api.equipment.potatoCannon;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiPredicate;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.EntityHitResult;

public class PotatoCannonProjectileType {

    private static final Map<Item, Holder.Reference<PotatoCannonProjectileType>> BY_ITEM = new HashMap<>();

    private final float damage;
    private final float knockback;
    private final BiPredicate<ItemStack, EntityHitResult> preEntityHit;
    private final BiPredicate<ItemStack, EntityHitResult> onEntityHit;

    public PotatoCannonProjectileType(float damage, float knockback, BiPredicate<ItemStack, EntityHitResult> preEntityHit,
                                      BiPredicate<ItemStack, EntityHitResult> onEntityHit) {
        this.damage = damage;
        this.knockback = knockback;
        this.preEntityHit = preEntityHit;
        this.onEntityHit = onEntityHit;
    }

    /**
     * registryAccess is ignored and BY_ITEM is never filled here, so this always gives empty;
     * Create instead searches its data-driven projectile type registry for a type that lists the
     * item.
     */
    public static Optional<Holder.Reference<PotatoCannonProjectileType>> getTypeForItem(RegistryAccess registryAccess, Item item) {
        return Optional.ofNullable(BY_ITEM.get(item));
    }

    public float damage() {
        return damage;
    }

    public float knockback() {
        return knockback;
    }

    public boolean preEntityHit(ItemStack stack, EntityHitResult ray) {
        return preEntityHit.test(stack, ray);
    }

    public boolean onEntityHit(ItemStack stack, EntityHitResult ray) {
        return onEntityHit.test(stack, ray);
    }
}
