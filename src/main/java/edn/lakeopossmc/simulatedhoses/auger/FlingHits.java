package edn.lakeopossmc.simulatedhoses.auger;

import com.simibubi.create.api.equipment.potatoCannon.PotatoCannonProjectileType;
import com.simibubi.create.content.kinetics.fan.processing.AllFanProcessingTypes;

import dev.ryanhcode.sable.mixinterface.block_properties.BlockStateExtension;
import dev.ryanhcode.sable.physics.config.block_properties.PhysicsBlockPropertyTypes;

import edn.lakeopossmc.simulatedhoses.SimulatedHosesMod;
import edn.lakeopossmc.simulatedhoses.fluids.PlantFoodCoating;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.AbstractSkeleton;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.monster.piglin.AbstractPiglin;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/// What a flung item does to whatever it hits: damage scaled by the shaft's speed, plus the
/// side effects chosen by the item's `flung/` tags.
public final class FlingHits {

    /// Below this rpm a thrown thing does no damage.
    public static final float HARMFUL_RPM = 72f;
    /// At and above this rpm a throw delivers its full blow.
    public static final float FULL_RPM = 256f;

    /// The share of the full blow the slowest harmful throw still delivers, ramped up to full by
    /// [`#FULL_RPM`].
    private static final float SLOWEST_SHARE = 0.5f;

    /// Full-speed hearts for something without mass.
    private static final float WEIGHTLESS_HEARTS = 1f;

    /// Full-speed hearts at [`#VERY_HEAVY_MASS`], where the curve in [`#fullSpeedHearts`] changes
    /// shape.
    private static final float VERY_HEAVY_HEARTS = 3.5f;

    /// Full-speed hearts at [`#ABSURD_MASS`] and above.
    private static final float ABSURD_HEARTS = 5f;

    /// The mass at which [`#VERY_HEAVY_HEARTS`] is reached.
    private static final double VERY_HEAVY_MASS = 4.0;

    /// The mass at which [`#ABSURD_HEARTS`] is reached.
    private static final double ABSURD_MASS = 64.0;

    /// Extra hearts for items tagged [`#SHARP`].
    private static final float SHARP_HEARTS = 1f;

    /// Extra hearts per level of Thorns.
    private static final float THORNS_HEARTS = 1f;

    /// How many feedings' worth of growth one hit gives a baby mob.
    private static final int MATURE_FEEDINGS = 4;

    public static final TagKey<Item> DISPENSER_FIRED = tag("dispenser_fired");
    /// Never does damage, however fast it's thrown.
    public static final TagKey<Item> HARMLESS = tag("harmless");
    /// Adds [`#SHARP_HEARTS`] to the blow.
    public static final TagKey<Item> SHARP = tag("sharp");
    public static final TagKey<Item> FREEZES_BRIEFLY = tag("freezes_briefly");
    public static final TagKey<Item> FREEZES = tag("freezes");
    public static final TagKey<Item> FREEZES_LONG = tag("freezes_long");
    public static final TagKey<Item> HAUNTS = tag("haunts");
    public static final TagKey<Item> DOUSES = tag("douses");
    public static final TagKey<Item> BOUNCES = tag("bounces");
    public static final TagKey<Item> TELEPORTS = tag("teleports");
    /// Strips the target of every status effect it carries.
    public static final TagKey<Item> CLEANSES = tag("cleanses");
    /// Dyes an unsheared sheep with the item's dye colour.
    public static final TagKey<Item> DYES = tag("dyes");
    /// Put on the head of a target that shows armour, if that slot is empty.
    public static final TagKey<Item> HATS = tag("hats");
    /// Put into the target's matching armour slot, if that slot is empty.
    public static final TagKey<Item> EQUIPS = tag("equips");
    /// Ages a baby mob up.
    public static final TagKey<Item> MATURES = tag("matures");
    /// Coats the target in plant food.
    public static final TagKey<Item> GOOPS = tag("goops");
    /// Spawn eggs that [`#hatch`] never hatches.
    public static final TagKey<Item> NEVER_HATCHES = tag("never_hatches");
    public static final TagKey<Item> IGNITES_BRIEFLY = tag("ignites_briefly");
    public static final TagKey<Item> IGNITES = tag("ignites");
    public static final TagKey<Item> IGNITES_LONG = tag("ignites_long");

    private static TagKey<Item> tag(String name) {
        return TagKey.create(Registries.ITEM, SimulatedHosesMod.asResource("flung/" + name));
    }

    /// Status effects given by tag, with their duration in ticks and amplifier.
    private static final List<Effect> EFFECTS = List.of(
            new Effect(tag("slows"), MobEffects.MOVEMENT_SLOWDOWN, 40, 0),
            new Effect(tag("slows_strongly"), MobEffects.MOVEMENT_SLOWDOWN, 60, 1),
            new Effect(tag("slows_severely"), MobEffects.MOVEMENT_SLOWDOWN, 80, 3),
            new Effect(tag("withers"), MobEffects.WITHER, 100, 0),
            new Effect(tag("blinds"), MobEffects.BLINDNESS, 40, 0),
            new Effect(tag("glows"), MobEffects.GLOWING, 200, 0),
            new Effect(tag("poisons"), MobEffects.POISON, 60, 0),
            new Effect(tag("starves"), MobEffects.HUNGER, 100, 0),
            new Effect(tag("weakens"), MobEffects.WEAKNESS, 100, 0),
            new Effect(tag("nauseates"), MobEffects.CONFUSION, 100, 0),
            new Effect(tag("levitates"), MobEffects.LEVITATION, 40, 0),
            new Effect(tag("darkens"), MobEffects.DARKNESS, 100, 0));

    private record Effect(TagKey<Item> tag, Holder<MobEffect> effect, int ticks, int amplifier) {
    }

    private FlingHits() {
    }

    /// What share of the full blow a throw at `rpm` delivers: 0 below [`#HARMFUL_RPM`], then
    /// ramping from [`#SLOWEST_SHARE`] up to 1 at [`#FULL_RPM`].
    public static float speedShare(float rpm)
    {
        // Only the speed counts, not the turning direction, so -100 rpm gives the same share as
        // 100 rpm.
        float abs = Math.abs(rpm);
        if (abs < HARMFUL_RPM) return 0f;
        // Linear from HARMFUL_RPM to FULL_RPM and capped at 1. For example, 164 rpm gives (164 -
        // 72) / 184 = 0.5, so a share of 0.75, and anything at or over 256 rpm gives 1.
        float over = Math.min(1f, (abs - HARMFUL_RPM) / (FULL_RPM - HARMFUL_RPM));
        return SLOWEST_SHARE + (1f - SLOWEST_SHARE) * over;
    }

    /// The damage a flung item deals at the given speed share. Potato cannon ammo ramps from at
    /// most 2 at the slowest harmful share up to its own cannon damage; anything else hits by
    /// mass, sharpness and Thorns.
    public static float damage(ItemStack stack, float speedShare, @Nullable PotatoCannonProjectileType potato)
    {
        // This is checked before the potato branch, so the harmless tag wins even over cannon ammo
        // damage.
        if (stack.is(HARMLESS)) return 0f;
        if (potato != null)
        {
            float full = potato.damage();
            // Maps the share range SLOWEST_SHARE..1 onto 0..1, and the clamp holds anything
            // outside it to the ends. Ammo with cannon damage 5 deals 2 at share 0.5, 3.5 at 0.75
            // and 5 at 1, while ammo with damage of 2 or less always deals its own damage.
            float over = (speedShare - SLOWEST_SHARE) / (1f - SLOWEST_SHARE);
            return Mth.lerp(Mth.clamp(over, 0f, 1f), Math.min(2f, full), full);
        }
        float hearts = fullSpeedHearts(massOf(stack));
        if (stack.is(SHARP)) hearts += SHARP_HEARTS;
        hearts += thornsLevel(stack) * THORNS_HEARTS;
        // Hearts become health at two per heart: a weightless, unsharpened item at share 0.75
        // deals 1 × 2 × 0.75 = 1.5.
        return hearts * 2f * speedShare;
    }

    /// What a full-speed hit by something of `mass` costs, in hearts. Up to [`#VERY_HEAVY_MASS`]
    /// it rises logarithmically from [`#WEIGHTLESS_HEARTS`] to [`#VERY_HEAVY_HEARTS`]; beyond it
    /// it rises with the log of the mass up to [`#ABSURD_HEARTS`] at [`#ABSURD_MASS`].
    static float fullSpeedHearts(double mass)
    {
        // This also covers non-block items, which massOf reports as 0.
        if (mass <= 0) return WEIGHTLESS_HEARTS;
        if (mass <= VERY_HEAVY_MASS)
        {
            // log1p maps mass 0 to 0 and VERY_HEAVY_MASS to 1, so the curve starts at
            // WEIGHTLESS_HEARTS. Mass 1 gives ln 2 / ln 5 ≈ 0.43, about 2.08 hearts.
            double scale = Math.log1p(mass) / Math.log1p(VERY_HEAVY_MASS);
            return WEIGHTLESS_HEARTS + (VERY_HEAVY_HEARTS - WEIGHTLESS_HEARTS) * (float) scale;
        }
        // This is 0 at VERY_HEAVY_MASS, so both branches give 3.5 hearts there, and 1 at
        // ABSURD_MASS. Mass 16 gives ln 4 / ln 16 = 0.5, which is 4.25 hearts, and the min caps
        // anything heavier at 5.
        double beyond = Math.log(mass / VERY_HEAVY_MASS) / Math.log(ABSURD_MASS / VERY_HEAVY_MASS);
        return Mth.lerp((float) Math.min(1, beyond), VERY_HEAVY_HEARTS, ABSURD_HEARTS);
    }

    /// The Sable physics mass of a block item's default state: 0 for anything that isn't a block,
    /// 1 when the mass can't be read.
    static double massOf(ItemStack stack)
    {
        if (!(stack.getItem() instanceof BlockItem blockItem)) return 0;
        try
        {
            // Any failure in the casts or the property lookup lands in the catch and counts as
            // mass 1.
            Supplier<?> type = (Supplier<?>) PhysicsBlockPropertyTypes.MASS;
            Object mass = ((BlockStateExtension) blockItem.getBlock().defaultBlockState())
                    .sable$getProperty((PhysicsBlockPropertyTypes.PhysicsBlockPropertyType) type.get());
            return mass instanceof Double d ? d : 1;
        }
        catch (Throwable ignored)
        {
            return 1;
        }
    }

    /// Applies the side effects the stack's tags call for to `target`. Returns how many of the
    /// stack were used up (equipped or fed to a baby).
    public static int applyEffects(ItemStack stack, LivingEntity target)
    {
        // Must only be called on the server side, since the cast fails for a client level.
        ServerLevel level = (ServerLevel) target.level();
        int used = 0;

        // Cleanse first, so the effects below still land.
        if (stack.is(CLEANSES))
        {
            target.removeAllEffects();
        }

        // Hold the target past the freeze threshold for the chosen time.
        int frozen = stack.is(FREEZES_LONG) ? 160 : stack.is(FREEZES) ? 80 : stack.is(FREEZES_BRIEFLY) ? 40 : 0;
        // With several freeze tags, the longest one wins.
        if (frozen > 0 && target.canFreeze())
        {
            // Out of powder snow, frozen ticks fall by two per game tick, so doubling keeps the
            // target past the threshold for about `frozen` ticks. The max never shortens a deeper
            // freeze already in place.
            target.setTicksFrozen(Math.max(target.getTicksFrozen(),
                    target.getTicksRequiredToFreeze() + frozen * 2));
        }

        // Seconds on fire.
        int fire = stack.is(IGNITES_LONG) ? 8 : stack.is(IGNITES) ? 4 : stack.is(IGNITES_BRIEFLY) ? 2 : 0;
        // With several ignite tags, the longest one wins.
        if (fire > 0)
        {
            target.igniteForSeconds(fire);
        }

        // Same effect as a haunting fan, with soul particles and sound.
        if (stack.is(HAUNTS))
        {
            AllFanProcessingTypes.HAUNTING.affectEntity(target, level);
            level.sendParticles(ParticleTypes.SOUL,
                    target.getX(), target.getY(0.5), target.getZ(), 6, 0.3, 0.4, 0.3, 0.02);
            level.playSound(null, target.getX(), target.getY(), target.getZ(),
                    SoundEvents.SOUL_ESCAPE.value(), SoundSource.NEUTRAL, 1.0f, 0.8f + level.random.nextFloat() * 0.4f);
        }

        if (stack.is(GOOPS))
        {
            PlantFoodCoating.coat(target);
        }

        // Water puts out fire and hurts targets sensitive to it.
        if (stack.is(DOUSES) || isWaterBottle(stack))
        {
            douse(level, target);
        }

        if (stack.is(BOUNCES))
        {
            target.setDeltaMovement(target.getDeltaMovement().add(0, 0.9, 0));
            // Flags the new velocity to be sent to clients, so a player is actually pushed upward.
            target.hurtMarked = true;
            level.playSound(null, target.getX(), target.getY(), target.getZ(),
                    SoundEvents.SLIME_JUMP, SoundSource.NEUTRAL, 1f, 1f);
        }

        if (stack.is(TELEPORTS))
        {
            teleport(level, target);
        }

        // Dye an unsheared sheep with the item's colour.
        if (stack.is(DYES) && target instanceof Sheep sheep && !sheep.isSheared())
        {
            // An item with no dye colour gives null and leaves the sheep alone, and a sheep that
            // already has this colour gets no sound.
            DyeColor colour = DyeColor.getColor(stack);
            if (colour != null && sheep.getColor() != colour)
            {
                sheep.setColor(colour);
                level.playSound(null, sheep.getX(), sheep.getY(), sheep.getZ(),
                        SoundEvents.DYE_USE, SoundSource.NEUTRAL, 1f, 1f);
            }
        }

        // Equip one of the item into an empty armour slot; Thorns items are never worn.
        if ((stack.is(HATS) || stack.is(EQUIPS)) && thornsLevel(stack) == 0 && showsArmour(target))
        {
            // Hats always go on the head, whatever the item is. Other items go to the slot they
            // would naturally be worn in, and only an armour slot is accepted, never the hands or
            // body.
            EquipmentSlot slot = stack.is(HATS) ? EquipmentSlot.HEAD : target.getEquipmentSlotForItem(stack);
            if (slot.getType() == EquipmentSlot.Type.HUMANOID_ARMOR && target.getItemBySlot(slot).isEmpty())
            {
                target.setItemSlot(slot, stack.copyWithCount(1));
                // A chance above 1 makes the mob always drop the piece on death, undamaged.
                if (target instanceof Mob mob) mob.setDropChance(slot, 2.0f);
                used++;
            }
        }

        // Age a baby up by several feedings' worth.
        if (stack.is(MATURES) && target instanceof AgeableMob baby && baby.isBaby())
        {
            // A baby's age is negative and counts up to 0, so -getAge() is the time it still has
            // left as a baby. The growth from one feeding is then multiplied by MATURE_FEEDINGS.
            baby.ageUp(AgeableMob.getSpeedUpSecondsWhenFeeding(-baby.getAge()) * MATURE_FEEDINGS, true);
            level.sendParticles(ParticleTypes.HAPPY_VILLAGER,
                    baby.getX(), baby.getY(0.5), baby.getZ(), 8, 0.4, 0.4, 0.4, 0.0);
            // Equipping and maturing in the same hit still use up a single item, so the result is
            // never more than 1.
            used = Math.max(used, 1);
        }

        // Every matching tag applies, in list order, so one item can give several effects.
        for (Effect effect : EFFECTS)
        {
            if (stack.is(effect.tag()))
            {
                target.addEffect(new MobEffectInstance(effect.effect(), effect.ticks(), effect.amplifier()));
            }
        }
        return used;
    }

    /// Entities that visibly wear armour.
    private static boolean showsArmour(LivingEntity target)
    {
        return target instanceof Player || target instanceof ArmorStand
                || target instanceof Zombie || target instanceof AbstractSkeleton
                || target instanceof AbstractPiglin;
    }

    /// The stack's Thorns level, or 0.
    private static int thornsLevel(ItemStack stack)
    {
        ItemEnchantments enchantments = stack.getEnchantments();
        for (Holder<Enchantment> enchantment : enchantments.keySet())
        {
            // Returns the level of the first Thorns entry found.
            if (enchantment.is(Enchantments.THORNS)) return enchantments.getLevel(enchantment);
        }
        return 0;
    }

    private static boolean isWaterBottle(ItemStack stack)
    {
        PotionContents contents = stack.get(DataComponents.POTION_CONTENTS);
        // Matches only a plain drinkable water bottle, because splash and lingering bottles are
        // different items.
        return stack.is(Items.POTION) && contents != null && contents.is(Potions.WATER);
    }

    private static void douse(ServerLevel level, LivingEntity target)
    {
        target.clearFire();
        if (target.isSensitiveToWater())
        {
            // The drown damage is 2 health, which is one heart.
            target.hurt(level.damageSources().drown(), 2f);
        }
        level.sendParticles(ParticleTypes.SPLASH,
                target.getX(), target.getY(0.6), target.getZ(), 20, 0.3, 0.3, 0.3, 0.1);
        level.playSound(null, target.getX(), target.getY(), target.getZ(),
                SoundEvents.GENERIC_SPLASH, SoundSource.NEUTRAL, 0.8f, 1f);
    }

    /// Up to 16 tries to teleport the target somewhere nearby, like a chorus fruit; it may fail
    /// and stay put.
    private static void teleport(ServerLevel level, LivingEntity target)
    {
        double fromX = target.getX();
        double fromY = target.getY();
        double fromZ = target.getZ();

        for (int attempt = 0; attempt < 16; attempt++)
        {
            double x = fromX + (level.random.nextDouble() - 0.5) * 16;
            // Height is kept inside the level's logical build range. x and z are not clamped and
            // land up to 8 blocks away on either side.
            double y = Mth.clamp(fromY + (level.random.nextInt(16) - 8), level.getMinBuildHeight(),
                    level.getMinBuildHeight() + level.getLogicalHeight() - 1);
            double z = fromZ + (level.random.nextDouble() - 0.5) * 16;
            // A riding target is dismounted first, as chorus fruit does.
            if (target.isPassenger()) target.stopRiding();
            // Returns false when no safe landing spot is found, and the next try then picks a new
            // point.
            if (target.randomTeleport(x, y, z, true))
            {
                // The sound plays at both the departure spot and the arrival spot.
                level.playSound(null, fromX, fromY, fromZ, SoundEvents.CHORUS_FRUIT_TELEPORT, SoundSource.NEUTRAL, 1f, 1f);
                level.playSound(null, target.getX(), target.getY(), target.getZ(),
                        SoundEvents.CHORUS_FRUIT_TELEPORT, SoundSource.NEUTRAL, 1f, 1f);
                return;
            }
        }
    }

    /// Spawns one mob per spawn egg in the stack at `at`, unless the egg is tagged
    /// [`#NEVER_HATCHES`]. Returns whether anything spawned.
    public static boolean hatch(ServerLevel level, ItemStack stack, Vec3 at)
    {
        // Anything other than a spawn egg, or an egg tagged never to hatch, spawns nothing.
        if (!(stack.getItem() instanceof SpawnEggItem egg) || stack.is(NEVER_HATCHES)) return false;
        EntityType<?> type = egg.getType(stack);
        BlockPos pos = BlockPos.containing(at);
        boolean hatched = false;
        // One spawn is tried per item in the stack, so three eggs try three mobs. A failed spawn
        // adds nothing.
        for (int i = 0; i < stack.getCount(); i++)
        {
            // Spawned the way a dispenser spawns from an egg.
            hatched |= type.spawn(level, stack, null, pos, MobSpawnType.DISPENSER, true, false) != null;
        }
        if (hatched)
        {
            // One placement event covers the whole batch, at the block position.
            level.gameEvent(null, GameEvent.ENTITY_PLACE, pos);
        }
        return hatched;
    }
}
