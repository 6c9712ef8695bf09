// Stand-in for Create's PotatoCannonProjectileType: what an item does when fired; looked up per item from a plain registry.
package com.simibubi.create.api.equipment.potatoCannon;

import com.simibubi.create.Create;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiPredicate;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.EntityHitResult;

public class PotatoCannonProjectileType {

    public static final ResourceKey<Registry<PotatoCannonProjectileType>> REGISTRY_KEY =
            ResourceKey.createRegistryKey(Create.asResource("potato_projectile_type"));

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

    public static void register(ResourceLocation id, PotatoCannonProjectileType type, Item... items) {
        Holder.Reference<PotatoCannonProjectileType> holder = new Holder.Reference<>(ResourceKey.create(REGISTRY_KEY, id), type);
        for (Item item : items) BY_ITEM.put(item, holder);
    }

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
