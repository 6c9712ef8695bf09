package edn.lakeopossmc.simulatedhoses.hose;

import edn.lakeopossmc.simulatedhoses.HoseFluids;
import edn.lakeopossmc.simulatedhoses.fluids.PlantFoodCoating;

import java.util.Comparator;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BoneMealItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.fluids.FluidStack;

import org.jetbrains.annotations.Nullable;

/** Plant food sprayed from a nozzle: coats living entities it hits and bone-meals the nearest growable block near the impact, using tree fertilizer on saplings. */
public final class NozzleGrowth {

    private static final int BONE_MEAL_COST = 100;
    private static final int TREE_FERTILIZER_COST = 250;
    private static final int USE_COOLDOWN = 4;
    /** Search radius around the impact point for a growable block. */
    private static final double REACH = 0.6;

    private static final ResourceLocation TREE_FERTILIZER = ResourceLocation.fromNamespaceAndPath("create", "tree_fertilizer");

    public static final class Progress {
        private int banked;
        private long lastUse = -1;
    }

    /**
     * Banks flow while plant food hits a block; any other fluid, or a hit without a block, resets the bank.
     */
    public static void apply(final ServerLevel level, final NozzleJet.Impact impact, final FluidStack fluid, final int flow, @Nullable final Player carrier, final Progress progress) {
        // Coating happens on every entity hit, before the bank is checked.
        if (fluid.is(HoseFluids.PLANT_FOOD.get()) && impact.entity() instanceof LivingEntity living) {
            PlantFoodCoating.coat(living);
        }
        // An entity hit with no block resets the bank even though it still coats.
        if (!fluid.is(HoseFluids.PLANT_FOOD.get()) || impact.block() == null) {
            progress.banked = 0;
            return;
        }
        // Capped at the sapling cost, so the bank holds at most one tree fertilizer use.
        progress.banked = Math.min(progress.banked + flow, TREE_FERTILIZER_COST);
        // 4-tick cooldown; lastUse of -1 means never used.
        if (progress.lastUse >= 0 && level.getGameTime() - progress.lastUse < USE_COOLDOWN) {
            return;
        }
        final BlockPos target = findTarget(level, impact.point(), impact.block());
        if (target == null) {
            return;
        }
        final BlockState state = level.getBlockState(target);
        final boolean sapling = state.is(BlockTags.SAPLINGS);
        final int cost = sapling ? TREE_FERTILIZER_COST : BONE_MEAL_COST;
        // Flow keeps banking while waiting, up to the cap.
        if (progress.banked < cost) {
            return;
        }
        final Item item = sapling
            ? BuiltInRegistries.ITEM.getOptional(TREE_FERTILIZER).orElse(Items.BONE_MEAL)
            : Items.BONE_MEAL;
        final BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(target), impact.block().getDirection(), target, false);
        if (use(level, item, target, hit, carrier)) {
            // A failed use keeps the bank and starts no cooldown, so it is retried next call.
            progress.banked -= cost;
            progress.lastUse = level.getGameTime();
        }
    }

    private static boolean use(final ServerLevel level, final Item item, final BlockPos target, final BlockHitResult hit, @Nullable final Player carrier) {
        // Without a player, plain bone meal is applied directly; otherwise the item is used on the block.
        if (carrier == null && item == Items.BONE_MEAL) {
            if (!BoneMealItem.growCrop(new ItemStack(item), level, target)) {
                return false;
            }
            level.levelEvent(1505, target, 15); // bone meal particles and sound
            return true;
        }
        // Success means the use consumed the action.
        return item.useOn(new UseOnContext(level, carrier, InteractionHand.MAIN_HAND, new ItemStack(item), hit)).consumesAction();
    }

    /** Prefers growable blocks without collision, then the one closest to the impact point. */
    @Nullable
    private static BlockPos findTarget(final ServerLevel level, final Vec3 point, final BlockHitResult block) {
        // Reaches 0.6 each way, covering the hit block and neighbours the point lies close to.
        final AABB area = new AABB(point, point).inflate(REACH);
        final Optional<BlockPos> found = BlockPos.betweenClosedStream(area)
            .map(BlockPos::immutable)
            .filter(pos -> canGrow(level, pos))
            .min(Comparator.<BlockPos>comparingInt(p -> level.getBlockState(p).getCollisionShape(level, p).isEmpty() ? 0 : 1)
                .thenComparingDouble(p -> Vec3.atCenterOf(p).distanceToSqr(point)));
        return found.orElse(null);
    }

    /**
     * Same eligibility test as bone meal: the block must be bonemealable and a valid target right now.
     */
    private static boolean canGrow(final ServerLevel level, final BlockPos pos) {
        final BlockState state = level.getBlockState(pos);
        return state.getBlock() instanceof BonemealableBlock plant && plant.isValidBonemealTarget(level, pos, state);
    }

    private NozzleGrowth() {
    }

}
