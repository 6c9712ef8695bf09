package edn.lakeopossmc.simulatedhoses.items;

import com.simibubi.create.content.equipment.armor.BacktankUtil;
import com.simibubi.create.foundation.item.CustomArmPoseItem;
import com.simibubi.create.infrastructure.config.AllConfigs;

import edn.lakeopossmc.simulatedhoses.HoseDataComponents;
import edn.lakeopossmc.simulatedhoses.hose.NozzleClouds;
import edn.lakeopossmc.simulatedhoses.hose.NozzleConsumingEffects;
import edn.lakeopossmc.simulatedhoses.hose.NozzleDyeing;
import edn.lakeopossmc.simulatedhoses.hose.NozzleGrowth;
import edn.lakeopossmc.simulatedhoses.hose.NozzleJet;
import edn.lakeopossmc.simulatedhoses.hose.NozzleProcessing;
import edn.lakeopossmc.simulatedhoses.hose.NozzleSprayEffects;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.SlotAccess;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickAction;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.SimpleFluidContent;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidHandlerItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Water gun.
 * <p>
 * Carries a fluid tank and sprays its contents while use is held, wearing down
 * its durability unless a backtank absorbs the damage.
 */
public class SuperSoakerItem extends Item implements CustomArmPoseItem {

    /** mB - eight buckets. */
    public static final int CAPACITY = 8000;
    public static final int DURABILITY = 100;

    /** Flow passed to the nozzle effects. */
    public static final int FLOW = Math.round(125f);
    /**
     * 125 / 250 = 0.5. This is the jet strength given to NozzleJet.trace.
     */
    public static final float FRACTION = FLOW / 250f;

    /** mB drained from each held soaker per tick. */
    public static final int DRAIN = 25;

    private static final double PUSH = .75;
    /** Durability is used once every this many ticks. */
    private static final int TICKS_PER_USE = 4;

    /** Where the nozzle is, relative to the eye, before look and arm side are applied. */
    private static final Vec3 BARREL = new Vec3(.75, -.15, 1.5);
    /** Small offset added to the look direction, mirrored by arm side. */
    private static final Vec3 AIM_CORRECTION = new Vec3(-.05, 0, 0);

    /** Long enough to never expire - use stops itself once the tanks are empty. */
    private static final int USE_DURATION = 72000;

    /** Per-shooter, per-hand effect progress; entries go away with their entity. */
    private static final Map<LivingEntity, Progress[]> PROGRESS = new WeakHashMap<>();

    /**
     * These accumulators carry partial effect progress between ticks for one barrel.
     */
    private static final class Progress {
        private final NozzleProcessing.BlockProgress spout = new NozzleProcessing.BlockProgress();
        private final NozzleClouds.Progress clouds = new NozzleClouds.Progress();
        private final NozzleConsumingEffects.Progress consuming = new NozzleConsumingEffects.Progress();
        private final NozzleGrowth.Progress growth = new NozzleGrowth.Progress();
    }

    public SuperSoakerItem(final Properties properties) {
        super(properties);
    }

    public static FluidHandlerItemStack tank(final ItemStack stack) {
        // This handler reads and writes SOAKER_FLUID on the given stack, so drains and fills
        // change that stack directly.
        return new FluidHandlerItemStack(HoseDataComponents.SOAKER_FLUID, stack, CAPACITY);
    }

    public static FluidStack getFluid(final ItemStack stack) {
        // A copy is returned, so changing the result never changes the stored component.
        return stack.getOrDefault(HoseDataComponents.SOAKER_FLUID, SimpleFluidContent.EMPTY).copy();
    }

    @Override
    public boolean overrideOtherStackedOnMe(
        final ItemStack self, final ItemStack carried, final Slot slot,
        final ClickAction action, final Player player, final SlotAccess access
    ) {
        // This lets the player pour a carried fluid item into the soaker in an inventory slot.
        return FluidDeposits.pour(self, tank(self), carried, action, player, access);
    }

    @Override
    public void appendHoverText(
        final ItemStack stack, final TooltipContext context,
        final List<Component> tooltip, final TooltipFlag flag
    ) {
        final FluidStack fluid = getFluid(stack);
        if (fluid.isEmpty()) {
            tooltip.add(Component.translatable("item.simulatedhoses.super_soaker.empty")
                .withStyle(ChatFormatting.GRAY));
            return;
        }

        tooltip.add(Component.translatable(
            "item.simulatedhoses.super_soaker.contents",
            fluid.getHoverName(), fluid.getAmount(), CAPACITY
        ).withStyle(ChatFormatting.GRAY));
    }

    @Override
    public InteractionResultHolder<ItemStack> use(final Level level, final Player player, final InteractionHand hand) {
        final ItemStack stack = player.getItemInHand(hand);
        // An empty soaker never starts use, so onUseTick only runs after the gun has fluid.
        if (getFluid(stack).isEmpty()) {
            return InteractionResultHolder.fail(stack);
        }

        player.startUsingItem(hand);
        return InteractionResultHolder.consume(stack);
    }

    /**
     * This runs on both sides. The stop check comes before the server guard so the client also
     * stops using the item.
     */
    @Override
    public void onUseTick(final Level level, final LivingEntity shooter, final ItemStack stack, final int remainingUseDuration) {
        // Stop as soon as neither hand holds a soaker with fluid left.
        boolean fired = false;
        for (final InteractionHand hand : InteractionHand.values()) {
            final ItemStack weapon = shooter.getItemInHand(hand);
            // Use continues while either hand has fluid, even if the hand that started it is
            // empty.
            fired |= weapon.getItem() instanceof SuperSoakerItem && !getFluid(weapon).isEmpty();
        }
        if (!fired) {
            shooter.stopUsingItem();
            return;
        }

        if (!(level instanceof final ServerLevel serverLevel)) {
            return;
        }

        final int elapsed = getUseDuration(stack, shooter) - remainingUseDuration;
        final boolean creative = shooter instanceof Player player && player.getAbilities().instabuild;

        // Every hand holding a soaker fires.
        for (final InteractionHand hand : InteractionHand.values()) {
            final ItemStack weapon = shooter.getItemInHand(hand);
            if (!(weapon.getItem() instanceof SuperSoakerItem)) {
                continue;
            }

            // Creative players only simulate the drain
            final FluidStack drained = tank(weapon).drain(
                DRAIN, creative ? IFluidHandler.FluidAction.SIMULATE : IFluidHandler.FluidAction.EXECUTE
            );
            // A dry soaker in one hand is skipped while the other hand keeps firing.
            if (drained.isEmpty()) {
                continue;
            }
            spray(serverLevel, shooter, hand, drained);

            // A backtank absorbs the wear when it can
            if (!creative && elapsed % TICKS_PER_USE == 0 && !BacktankUtil.canAbsorbDamage(shooter, maxUses())) {
                weapon.hurtAndBreak(1, shooter, LivingEntity.getSlotForHand(hand));
            }
        }
    }

    /** Traces one barrel down the crosshair and applies what the fluid does. */
    private static void spray(final ServerLevel level, final LivingEntity shooter, final InteractionHand hand, final FluidStack drained) {
        // When nothing is hit, the fluid has already been drained and is lost.
        final NozzleJet.Impact impact = NozzleJet.trace(level, aim(shooter, hand), FRACTION, shooter);
        if (impact == null) {
            return;
        }

        // The effects take the amount actually drained as their flow.
        final FluidStack fluid = drained.copyWithAmount(1);
        final int flow = drained.getAmount();
        final Player player = shooter instanceof final Player p ? p : null;
        final Progress[] all = PROGRESS.computeIfAbsent(shooter, s -> new Progress[]{new Progress(), new Progress()});
        final Progress progress = all[hand.ordinal()];

        NozzleSprayEffects.apply(level, impact, fluid);
        NozzleSprayEffects.push(impact, PUSH);
        NozzleProcessing.apply(level, impact, fluid, flow, progress.spout);
        NozzleClouds.apply(level, impact, fluid, flow, player, progress.clouds);
        NozzleConsumingEffects.apply(level, impact, fluid, flow, progress.consuming);
        NozzleGrowth.apply(level, impact, fluid, flow, player, progress.growth);
        // Dyeing gets the constant FLOW (125), not the drained amount.
        NozzleDyeing.apply(level, impact, fluid, FLOW);
    }

    /** Eye to crosshair, offset down the barrel and by which arm holds the gun. */
    public static NozzleJet.Aim aim(final LivingEntity shooter, final InteractionHand hand) {
        final boolean mainHandActive = hand == InteractionHand.MAIN_HAND;

        final Vec3 eye = shooter.getEyePosition();
        final Vec3 barrel = barrelOffset(shooter, mainHandActive, BARREL);
        final Vec3 correction = barrelOffset(shooter, mainHandActive, AIM_CORRECTION);
        return NozzleJet.aimAlong(eye.add(barrel), shooter.getLookAngle().add(correction));
    }

    /** Rotates a right-hand offset by the shooter's look, mirrored for the other arm. */
    private static Vec3 barrelOffset(final LivingEntity shooter, final boolean mainHandActive, final Vec3 rightHandForward) {
        // Degrees are converted to radians and negated for Vec3 rotation; yRot 90 becomes about
        // -1.571.
        final float yRot = (float) (shooter.getYRot() / -180.0 * Math.PI);
        final float xRot = (float) (shooter.getXRot() / -180.0 * Math.PI);

        // The result is -1 when the firing hand is on the right arm. So BARREL x of .75 becomes
        // -.75 for a right-arm shot, and stays .75 for the left arm.
        final int left = mainHandActive == (shooter.getMainArm() == HumanoidArm.RIGHT) ? -1 : 1;
        return new Vec3(left * rightHandForward.x, rightHandForward.y, rightHandForward.z)
            .xRot(xRot).yRot(yRot);
    }

    @Override
    public int getUseDuration(final ItemStack stack, final LivingEntity entity) {
        return USE_DURATION;
    }

    @Override
    public UseAnim getUseAnimation(final ItemStack stack) {
        return UseAnim.NONE;
    }

    private static int maxUses() {
        // Wear shares Create's potato cannon shot count setting. This also sets how the durability
        // bar is drawn.
        return AllConfigs.server().equipment.maxPotatoCannonShots.get();
    }

    @Override
    public boolean isBarVisible(final ItemStack stack) {
        return BacktankUtil.isBarVisible(stack, maxUses());
    }

    @Override
    public int getBarWidth(final ItemStack stack) {
        return BacktankUtil.getBarWidth(stack, maxUses());
    }

    @Override
    public int getBarColor(final ItemStack stack) {
        return BacktankUtil.getBarColor(stack, maxUses());
    }

    @Override
    public int getEnchantmentValue() {
        return 1;
    }

    @Override
    public boolean canAttackBlock(final BlockState state, final Level level, final BlockPos pos, final Player player) {
        // Holding the soaker never breaks blocks on left-click.
        return false;
    }

    @Override
    public boolean onEntitySwing(final ItemStack stack, final LivingEntity entity, final InteractionHand hand) {
        // Cancels the normal swing.
        return true;
    }

    /**
     * Only re-equip when the slot or the item changes, not when the stored
     * fluid changes while firing.
     */
    @Override
    public boolean shouldCauseReequipAnimation(final ItemStack oldStack, final ItemStack newStack, final boolean slotChanged) {
        // SOAKER_FLUID changes every tick while firing, which would otherwise replay the equip
        // animation constantly.
        return slotChanged || newStack.getItem() != oldStack.getItem();
    }

    /** Held like a crossbow, but only while idle - swinging takes precedence. */
    @Override
    public @Nullable HumanoidModel.ArmPose getArmPose(final ItemStack stack, final AbstractClientPlayer player, final InteractionHand hand) {
        return player.swinging ? null : HumanoidModel.ArmPose.CROSSBOW_HOLD;
    }
}
