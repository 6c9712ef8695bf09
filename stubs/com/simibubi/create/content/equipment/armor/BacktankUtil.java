// Stand-in for Create's BacktankUtil: air stored on backtank stacks, found on an entity's armor, and used up.
package com.simibubi.create.content.equipment.armor;

import com.simibubi.create.AllDataComponents;
import com.simibubi.create.AllEnchantments;
import com.simibubi.create.AllTags;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.core.component.DataComponents;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

public class BacktankUtil {

    /** Air of a backtank without enchantments, and what each Capacity level adds. */
    public static final int AIR_CAPACITY = 900;
    public static final int AIR_PER_ENCHANT = 300;

    public static int maxAirWithoutEnchants() {
        return AIR_CAPACITY;
    }

    public static int maxAir(int enchantLevel) {
        return AIR_CAPACITY + AIR_PER_ENCHANT * enchantLevel;
    }

    public static int maxAir(ItemStack backtank) {
        ItemEnchantments enchantments = backtank.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
        for (Object2IntMap.Entry<Holder<Enchantment>> entry : enchantments.entrySet())
            if (entry.getKey().is(AllEnchantments.CAPACITY)) return maxAir(entry.getIntValue());
        return maxAir(0);
    }

    public static int getAir(ItemStack backtank) {
        return Math.min(backtank.getOrDefault(AllDataComponents.BACKTANK_AIR, 0), maxAir(backtank));
    }

    public static boolean hasAirRemaining(ItemStack backtank) {
        return getAir(backtank) > 0;
    }

    public static void consumeAir(LivingEntity entity, ItemStack backtank, float amount) {
        int air = getAir(backtank);
        // The entity argument is ignored here; Create's version also warns a server player when
        // the air runs low or runs out.
        backtank.set(AllDataComponents.BACKTANK_AIR, Math.max(0, Mth.floor(air - amount)));
    }

    /** Worn pressurized-air sources that still hold air, fullest first. */
    public static List<ItemStack> getAllWithAir(LivingEntity entity) {
        List<ItemStack> all = new ArrayList<>();
        for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            ItemStack stack = entity.getItemBySlot(slot);
            if (AllTags.AllItemTags.PRESSURIZED_AIR_SOURCES.matches(stack) && hasAirRemaining(stack)) all.add(stack);
        }
        all.sort(Comparator.comparingInt(BacktankUtil::getAir).reversed());
        return all;
    }

    /** Takes one use's worth of air (a tank holds usesPerTank uses) from a worn backtank; false if none is left. */
    public static boolean canAbsorbDamage(LivingEntity entity, int usesPerTank) {
        if (usesPerTank == 0) return true;
        if (entity instanceof Player player && player.isCreative()) return true;
        List<ItemStack> backtanks = getAllWithAir(entity);
        if (backtanks.isEmpty()) return false;
        consumeAir(entity, backtanks.get(0), maxAirWithoutEnchants() / (float) usesPerTank);
        return true;
    }

    public static boolean isBarVisible(ItemStack stack, int usesPerTank) {
        // usesPerTank and the worn backtanks are ignored by these bar methods, so the bar only
        // shows the stack's own damage; Create's shows the client player's backtank air when one
        // is worn.
        return usesPerTank != 0 && stack.isDamaged();
    }

    public static int getBarWidth(ItemStack stack, int usesPerTank) {
        return Math.round(13.0F - stack.getDamageValue() * 13.0F / stack.getMaxDamage());
    }

    public static int getBarColor(ItemStack stack, int usesPerTank) {
        return Mth.hsvToRgb(Math.max(0.0F, 1.0F - (float) stack.getDamageValue() / stack.getMaxDamage()) / 3.0F, 1.0F, 1.0F);
    }
}
