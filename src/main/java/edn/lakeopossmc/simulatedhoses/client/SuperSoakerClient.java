package edn.lakeopossmc.simulatedhoses.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.foundation.item.render.SimpleCustomRenderer;

import edn.lakeopossmc.simulatedhoses.HoseFluids;
import edn.lakeopossmc.simulatedhoses.HoseItems;
import edn.lakeopossmc.simulatedhoses.fluids.PlantFoodSounds;
import edn.lakeopossmc.simulatedhoses.hose.NozzleJet;
import edn.lakeopossmc.simulatedhoses.hose.NozzleProcessing;
import edn.lakeopossmc.simulatedhoses.hose.SpraySource;
import edn.lakeopossmc.simulatedhoses.items.SuperSoakerItem;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.fluids.FluidStack;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * Super Soaker client side: the item renderer registration, a static tick,
 * and per-player spray and animation state.
 */
public final class SuperSoakerClient {

    public static void registerExtensions(RegisterClientExtensionsEvent event) {
        event.registerItem(
            SimpleCustomRenderer.create(HoseItems.SUPER_SOAKER.get(), new SuperSoakerItemRenderer()),
            HoseItems.SUPER_SOAKER.get());
    }

    public static final SuperSoakerRenderHandler RENDER_HANDLER = new SuperSoakerRenderHandler();

    /** Chance per tick that a plant food hit plays its squish. */
    private static final float LANDING_SQUISH_CHANCE = 0.1f;

    private SuperSoakerClient() {
    }

    /** Spray and animation state of every player in the client level. */
    private static final Map<Player, Soaker> SOAKERS = new WeakHashMap<>();

    /**
     * Set while the world draws. See {@link #onRenderStage}.
     */
    private static boolean inLevel;

    /**
     * Ticks the hand animation and every player's soaker while a level is loaded and not paused.
     */
    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        // While paused, the animations and sprays freeze.
        if (mc.level == null || mc.isPaused())
            return;
        RENDER_HANDLER.tick();

        // Runs before re-adding, so a removed player or one from a previous level starts again
        // with fresh state.
        SOAKERS.keySet().removeIf(player -> player.isRemoved() || player.level() != mc.level);
        for (Player player : mc.level.players())
            SOAKERS.computeIfAbsent(player, Soaker::new).tick();
    }

    /** A started spray kicks the hand animation like a potato cannon shot. */
    private static void kick(InteractionHand hand, Vec3 tip) {
        RENDER_HANDLER.dontAnimateItem(hand);
        RENDER_HANDLER.shoot(hand, tip);
    }

    // === World draw flow ===

    /** Tracks whether the level itself is being drawn, between the sky and the end of the level. */
    public static void onRenderStage(RenderLevelStageEvent event) {
        // tipDrawn ignores draws outside this window, so only item draws made during the world
        // pass record a tip.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY)
            inLevel = true;
        else if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL)
            inLevel = false;
    }

    public static boolean isInLevel() {
        return inLevel;
    }

    public static void clientReset() {
        SOAKERS.clear();
    }

    // === Animation lookup ===

    /**
     * The animation state for a soaker in hand, matched by stack identity
     * against every tracked player.
     */
    public static @Nullable Animation animationFor(ItemStack stack, ItemDisplayContext context) {
        // Stacks are compared by reference, not content, so two identical soakers still resolve to
        // their own hand.
        for (Soaker soaker : SOAKERS.values()) {
            if (soaker.player.getMainHandItem() == stack)
                return soaker.mainHand;
            if (soaker.player.getOffhandItem() == stack)
                return soaker.offHand;
        }

        // In first person, fall back to the local player's hand that the
        // display context stands for.
        Player player = Minecraft.getInstance().player;
        Soaker local = player != null ? SOAKERS.get(player) : null;
        if (local != null && context.firstPerson()) {
            boolean rightHand = context == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND;
            // The display context names a screen side, not a hand. With a left main arm,
            // FIRST_PERSON_RIGHT_HAND is the off hand.
            return rightHand == (player.getMainArm() == HumanoidArm.RIGHT) ? local.mainHand : local.offHand;
        }

        return null;
    }

    /**
     * The player holding a soaker stack, or the local player in first person.
     */
    public static @Nullable Player holderOf(ItemStack stack, ItemDisplayContext context) {
        for (Soaker soaker : SOAKERS.values()) {
            if (soaker.player.getMainHandItem() == stack || soaker.player.getOffhandItem() == stack)
                return soaker.player;
        }

        // In first person this returns the local player even when the stack is in no tracked hand.
        return context.firstPerson() ? Minecraft.getInstance().player : null;
    }

    // === Drawn tip tracking ===

    /**
     * The nozzle tip in model space: pixel (8, 8.5, 0), centered on the model.
     */
    private static final Vector3f TIP = new Vector3f(8f, 8.5f, 0f).div(16f).sub(0.5f, 0.5f, 0.5f);

    /** A drawn tip older than this is stale. */
    private static final long TIP_FRESH_TICKS = 2;

    /**
     * Records where the nozzle tip was drawn in third person, relative to
     * the holder's position, so the spray can start there.
     */
    public static void tipDrawn(ItemStack stack, ItemDisplayContext context, PoseStack ms) {
        if (context != ItemDisplayContext.THIRD_PERSON_LEFT_HAND
            && context != ItemDisplayContext.THIRD_PERSON_RIGHT_HAND)
            return;
        if (!isInLevel())
            return;
        for (Soaker soaker : SOAKERS.values()) {
            // 0 is the main hand and 1 the off hand, matching the InteractionHand ordinal that
            // aim() reads back.
            int hand = soaker.player.getMainHandItem() == stack ? 0
                : soaker.player.getOffhandItem() == stack ? 1 : -1;
            if (hand < 0)
                continue;

            Minecraft mc = Minecraft.getInstance();
            // A copy is needed because JOML's transformPosition writes into the vector it is
            // given.
            Vector3f drawn = ms.last().pose().transformPosition(new Vector3f(TIP));
            // The pose is relative to the camera, so adding the camera position gives world
            // coordinates.
            Vec3 world = mc.gameRenderer.getMainCamera().getPosition()
                .add(drawn.x, drawn.y, drawn.z);

            // Stored relative to the player's interpolated position.
            float partialTick = mc.getTimer().getGameTimeDeltaPartialTick(true);
            // Stored relative to the player so the point follows the holder until the next tick
            // reads it.
            soaker.drawnTip[hand] = world.subtract(soaker.player.getPosition(partialTick));
            soaker.drawnAt[hand] = soaker.player.level().getGameTime();
            // Only the first tracked player holding this stack is updated.
            return;
        }
    }

    /**
     * One player's soaker state: an animation and a {@link SpraySource} per hand,
     * and the last drawn tip of each hand.
     */
    private static final class Soaker {
        private final Player player;
        private final Animation mainHand = new Animation();
        private final Animation offHand = new Animation();
        private final Hand[] hands = { new Hand(this, InteractionHand.MAIN_HAND), new Hand(this, InteractionHand.OFF_HAND) };
        /** Per hand, the drawn tip relative to the player, and the game time it was drawn. */
        private final net.minecraft.world.phys.Vec3[] drawnTip = new net.minecraft.world.phys.Vec3[2];
        private final long[] drawnAt = new long[2];

        private Soaker(Player player) {
            this.player = player;
        }

        private void tick() {
            // Using is checked once per player; a hand then sprays only if it holds a soaker with
            // fluid.
            boolean using = player.isUsingItem() && player.getUseItem().getItem() instanceof SuperSoakerItem;
            for (Hand hand : hands) {
                ItemStack held = player.getItemInHand(hand.hand);
                hand.fluid = using && held.getItem() instanceof SuperSoakerItem ? SuperSoakerItem.getFluid(held) : FluidStack.EMPTY;
                // Must be read before spraying is updated, so the value is true only on the first
                // tick of a spray.
                boolean started = !hand.spraying && !hand.fluid.isEmpty();
                hand.spraying = !hand.fluid.isEmpty();
                // Kick only on the tick the spray starts, and only for the local player.
                if (started && player == Minecraft.getInstance().player)
                    kick(hand.hand, SuperSoakerItem.aim(player, hand.hand).start());
            }
            // The animations follow this tick's spraying flags.
            mainHand.tick(hands[0].spraying);
            offHand.tick(hands[1].spraying);
            for (Hand hand : hands) {
                if (hand.spraying)
                    hand.spray();
                // Runs every tick, spraying or not, so lastAmount stays current.
                hand.dripWhileFlowing();
            }
        }
    }

    /** One hand: the spray source, plus the client-side effects of its jet. */
    private static final class Hand implements SpraySource {
        private final Soaker soaker;
        private final InteractionHand hand;
        private FluidStack fluid = FluidStack.EMPTY;
        private boolean spraying;
        /** The soaker's fluid amount last tick, to notice refills. */
        private int lastAmount;

        private Hand(Soaker soaker, InteractionHand hand) {
            this.soaker = soaker;
            this.hand = hand;
        }

        /**
         * Drips from the backtank hose while the soaker is being refilled or sprays.
         */
        private void dripWhileFlowing() {
            Player player = soaker.player;
            ItemStack held = player.getItemInHand(hand);
            FluidStack inSoaker = held.getItem() instanceof SuperSoakerItem
                ? SuperSoakerItem.getFluid(held) : FluidStack.EMPTY;
            // lastAmount starts at 0, so a soaker that already holds fluid counts as fed on its
            // first tick.
            boolean fed = inSoaker.getAmount() > lastAmount;
            lastAmount = inSoaker.getAmount();
            if ((fed || spraying) && BacktankHoseRenderer.hasHose(player))
                BacktankHoseRenderer.drip(player.level(), player, hand, inSoaker);
        }

        private void spray() {
            Level level = getLevel();
            NozzleJet.Aim aim = aim();
            NozzleSpray.tick(level, aim, fluid, SuperSoakerItem.FLOW, 250f);
            NozzleSpraySound.tick(this);
            NozzleJet.Impact impact = NozzleJet.trace(level, aim, SuperSoakerItem.FRACTION, soaker.player);
            if (impact != null) {
                NozzleProcessing.spawnParticles(level, impact, fluid);
                // Plant food occasionally squishes where it lands.
                if (fluid.is(HoseFluids.PLANT_FOOD.get()) && level.random.nextFloat() < LANDING_SQUISH_CHANCE)
                    PlantFoodSounds.squishLocal(level, impact.point(), 0.5f + SuperSoakerItem.FRACTION * 0.3f);
            }
        }

        // === SpraySource ===

        @Override
        public Level getLevel() {
            return soaker.player.level();
        }

        @Override
        public boolean isRemoved() {
            return soaker.player.isRemoved();
        }

        @Override
        public boolean isSpraying() {
            return spraying;
        }

        @Override
        public FluidStack getSprayFluid() {
            return fluid;
        }

        @Override
        public float getSprayFraction() {
            return SuperSoakerItem.FRACTION;
        }

        @Override
        public net.minecraft.world.phys.Vec3 getSprayTip() {
            return aim().start();
        }

        private NozzleJet.Aim aim() {
            Player player = soaker.player;
            NozzleJet.Aim aim = SuperSoakerItem.aim(player, this.hand);
            Minecraft mc = Minecraft.getInstance();
            // Tips are recorded only in third person, so the local first-person view uses the
            // computed aim.
            if (player == mc.player && mc.options.getCameraType().isFirstPerson())
                return aim;

            // Otherwise start from the tip the renderer last drew, if it is fresh,
            // keeping the aim's direction.
            int hand = this.hand.ordinal();
            net.minecraft.world.phys.Vec3 tip = soaker.drawnTip[hand];
            // A tip drawn at game time 100 is used through 102. Older tips, or none at all, fall
            // back to the computed aim.
            if (tip != null && player.level().getGameTime() - soaker.drawnAt[hand] <= TIP_FRESH_TICKS)
                return NozzleJet.aimAlong(player.position().add(tip), aim.direction());
            return aim;
        }

        @Override
        public SoundSource getSpraySoundSource() {
            return SoundSource.PLAYERS;
        }
    }

    /**
     * Per-hand item animation: the cog's spin and the rubber and tip
     * offsets, eased toward their targets each tick.
     */
    public static final class Animation {
        private static final float PRESS_SCALE = 0.5f;

        private float spin;
        private float spinPrevious;
        private float spinSpeed;
        private float rubber;
        private float rubberPrevious;
        private float tip;
        private float tipPrevious;

        private void tick(boolean spraying) {
            float fraction = SuperSoakerItem.FRACTION;

            // The target runs from 3 degrees a tick at fraction 0 to 40 at 1. The speed closes 15%
            // of the gap each tick, then snaps to zero near rest so it settles.
            float spinTarget = spraying ? Mth.lerp(fraction, 3f, 40f) : 0f;
            spinSpeed += (spinTarget - spinSpeed) * 0.15f;
            if (spinTarget == 0f && Math.abs(spinSpeed) < 0.01f)
                spinSpeed = 0f;
            spinPrevious = spin;
            spin += spinSpeed;
            // Both values wrap together, so interpolating between them never sweeps back a full
            // turn.
            if (spin >= 360f) {
                spin -= 360f;
                spinPrevious -= 360f;
            }

            rubberPrevious = rubber;
            tipPrevious = tip;
            float rubberTarget = spraying ? PRESS_SCALE : 0f;
            // Rubber aims for 0.5 pixels. The tip aims for (1 + lerp(f, 1, 2)) * 0.5, so 1.0 at
            // fraction 0 and 1.5 at 1. Both close 45% of the gap each tick.
            float tipTarget = spraying ? (1f + Mth.lerp(fraction, 1f, 2f)) * PRESS_SCALE : 0f;
            rubber += (rubberTarget - rubber) * 0.45f;
            tip += (tipTarget - tip) * 0.45f;
        }

        /**
         * These three blend last tick's and this tick's values by the partial tick.
         */
        public float getSpin(float partialTicks) {
            return Mth.lerp(partialTicks, spinPrevious, spin);
        }

        public float getRubber(float partialTicks) {
            return Mth.lerp(partialTicks, rubberPrevious, rubber);
        }

        public float getTip(float partialTicks) {
            return Mth.lerp(partialTicks, tipPrevious, tip);
        }
    }
}
