package edn.lakeopossmc.simulatedhoses.client;

import com.simibubi.create.AllItems;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.simulated_team.simulated.index.SimKeys;
import dev.simulated_team.simulated.service.SimConfigService;
import dev.simulated_team.simulated.util.click_interactions.InteractCallback;
import dev.simulated_team.simulated.util.hold_interaction.BlockHoldInteraction;

import edn.lakeopossmc.simulatedhoses.blocks.PressureNozzleBlockEntity;
import edn.lakeopossmc.simulatedhoses.hose.HoseGrabHandler;
import edn.lakeopossmc.simulatedhoses.hose.HoseGrabPacket;
import edn.lakeopossmc.simulatedhoses.hose.NozzleJet;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;
import org.joml.AxisAngle4d;
import org.joml.Quaterniond;
import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.lwjgl.glfw.GLFW;

public class HoseGrabClientHandler extends BlockHoldInteraction {
    /**
     * Resend the hold state at least this often while it is unchanged, so the server keeps
     * the hold alive.
     */
    private static final int KEEP_ALIVE_TICKS = 5;
    /**
     * Extra reach allowed while a hold is active, on top of normal interaction range.
     */
    private static final double REACH_BUFFER = 3.0;
    /**
     * Fraction of full nozzle flow below which no recoil is applied.
     */
    private static final float RECOIL_FROM = 0.4f;
    private static final double MAX_RECOIL = 0.02;

    /**
     * Hold distance from the eye, kept within 1.5 to 4; -1 while no hold is active.
     */
    private float distance = -1;
    private int keepAlive;
    /**
     * Stays null until the player first rotates the held sub-level, and a null value is sent as
     * not rotated.
     */
    private @Nullable Quaterniond orientation;
    private boolean orientationChanged;
    private boolean carryingNozzle;
    private boolean attackHeld;
    /**
     * Consecutive ticks a nozzle has been carried, reset whenever none is carried.
     */
    private int nozzleHeldTicks;
    private boolean trigger;

    public void clientTick(final Level level, final LocalPlayer player) {
        // This only starts holds; once a hold is active, activeTick runs instead.
        if (isActive()) return;

        final Minecraft minecraft = Minecraft.getInstance();
        // A hold starts only while use is held, the player is not sneaking or using an item, no
        // screen is open, and the main hand is empty or holds an Extendo Grip.
        if (!minecraft.options.keyUse.isDown() || player.isShiftKeyDown() || player.isUsingItem()
                || minecraft.screen != null || getHandOrNull(player) == null) {
            return;
        }

        if (minecraft.hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK) {
            final BlockPos pos = hit.getBlockPos();
            // The aimed block must be grabbable and lie in a chunk that belongs to a sub-level.
            if (HoseGrabHandler.isGrabbable(level.getBlockEntity(pos))
                    && Sable.HELPER.getContaining(level, new ChunkPos(pos)) != null) {
                startHold(level, player, pos);
            }
        }
    }

    @Override
    public void startHold(final Level level, final Player player, final BlockPos pos) {
        final InteractionHand hand = getHandOrNull(player);
        if (hand == null) return;

        // Hold at the distance the player grabbed from, clamped to the allowed hold range.
        Vector3d target = Sable.HELPER.projectOutOfSubLevel(level, new Vector3d(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5));
        Vec3 eye = player.getEyePosition();
        // Example: grabbing from 6 blocks away holds at 4, and from 1 block away holds at 1.5.
        distance = Mth.clamp((float) target.distance(eye.x, eye.y, eye.z), 1.5f, 4f);

        player.swing(hand);
        super.startHold(level, player, pos);
        carryingNozzle = PressureNozzleBlockEntity.forCarried(level, pos) != null;
        nozzleHeldTicks = 0;
        // The first packet goes out immediately, so the server learns of the hold without waiting
        // for keep-alive.
        send(false);
    }

    /** Ticks an active hold; returns true when the hold should end. */
    public boolean activeTick(final Level level, final LocalPlayer player) {
        final BlockPos grabbed = getInteractionPos();
        // Returning true here tells the caller to end the hold.
        if (grabbed == null || getHandOrNull(player) == null || player.isDeadOrDying() || player.isSpectator()) {
            return true;
        }
        // The hold also ends once the block stops being grabbable or its chunk leaves the
        // sub-level.
        if (!HoseGrabHandler.isGrabbable(level.getBlockEntity(grabbed))
                || Sable.HELPER.getContaining(level, new ChunkPos(grabbed)) == null) {
            return true;
        }

        // The reach check allows an extra buffer so a hold taken at maximum range doesn't drop at once.
        Vector3d target = new Vector3d(grabbed.getX() + 0.5, grabbed.getY() + 0.5, grabbed.getZ() + 0.5);
        if (!inInteractionRange(player, target, REACH_BUFFER)) {
            return true;
        }

        final Minecraft minecraft = Minecraft.getInstance();
        final PressureNozzleBlockEntity nozzle = PressureNozzleBlockEntity.forCarried(level, grabbed);
        carryingNozzle = nozzle != null;
        // The count restarts at 0 whenever the held block is not a carried nozzle.
        nozzleHeldTicks = carryingNozzle ? nozzleHeldTicks + 1 : 0;
        if (nozzle != null) {
            recoil(level, player, nozzle);
        }

        // Only swing the arm for grabbed blocks, not for a carried nozzle.
        if (!carryingNozzle && !minecraft.gameRenderer.getMainCamera().isDetached()) {
            // Resetting swingTime each tick keeps the arm in its swing pose for the whole grab, in
            // first person only.
            player.swingTime = 0;
            player.swinging = true;
            player.swingingArm = InteractionHand.MAIN_HAND;
        }

        // A carried nozzle fires while attack is held; changes are sent right away.
        final boolean trigger = carryingNozzle && minecraft.screen == null
                && (attackHeld || minecraft.options.keyAttack.isDown());
        // A trigger change is sent at once; otherwise a packet goes out when rotation changed or
        // when the keep-alive countdown set by send reaches zero.
        if (trigger != this.trigger) {
            this.trigger = trigger;
            send(false);
        } else if (orientationChanged || --keepAlive <= 0) {
            // With nothing changing, this sends every fifth tick, because send resets keepAlive to
            // 5.
            send(false);
        }
        return false;
    }

    /**
     * Pushes the player back against the carried nozzle's spray direction once its flow exceeds
     * the recoil threshold, scaling up to the maximum recoil at full flow. The push never lifts
     * the player upward.
     */
    private static void recoil(Level level, LocalPlayer player, PressureNozzleBlockEntity nozzle) {
        // Recoil applies only while the nozzle is actually spraying.
        if (!nozzle.isSpraying()) return;
        float fraction = Mth.clamp(nozzle.getFlow() / PressureNozzleBlockEntity.FULL_FLOW, 0.0f, 1.0f);
        if (fraction <= RECOIL_FROM) return;

        // Example: at 70% flow, strength = 0.02 × 0.3 / 0.6 = 0.01.
        double strength = MAX_RECOIL * (fraction - RECOIL_FROM) / (1 - RECOIL_FROM);
        // The reaction is the jet's direction reversed and scaled by strength.
        Vec3 reaction = NozzleJet.aim(level, nozzle.getBlockPos(), nozzle.getFacing(), 0.5).direction().scale(-strength);
        // The vertical part is capped at 0, so recoil can push the player down but never up.
        player.setDeltaMovement(player.getDeltaMovement().add(reaction.x, Math.min(reaction.y, 0.0), reaction.z));
    }

    @Override
    public InteractCallback.Result onAttack(final int button, final int action, final KeyMapping source) {
        // Attack press and release are tracked only during a hold; holding the key counts as
        // pressed.
        if (isActive()) attackHeld = action != GLFW.GLFW_RELEASE;
        return super.onAttack(button, action, source);
    }

    /** The hold owns the attack button while a nozzle is carried. */
    public boolean suppressesAttack() {
        return isCarryingNozzle();
    }

    public boolean isCarryingNozzle() {
        // Also requires an interaction position, so a stale flag reads false once the hold has
        // ended.
        return carryingNozzle && getInteractionPos() != null;
    }

    /**
     * Adding partialTicks gives a smooth value for rendering between ticks.
     */
    public float getNozzleHeldTicks(float partialTicks) {
        return nozzleHeldTicks + partialTicks;
    }

    public boolean activeOnMouseMove(double deltaX, double deltaY) {
        // Rotation needs the rotate-mode key and is disabled while a nozzle is carried.
        if (!SimKeys.ROTATE_MODE.isPressed() || carryingNozzle) return false;
        final Minecraft minecraft = Minecraft.getInstance();
        final LocalPlayer player = minecraft.player;
        final BlockPos interactionPos = getInteractionPos();
        if (player == null || interactionPos == null || minecraft.level == null) return false;

        if (orientation == null) {
            final SubLevel containing = Sable.HELPER.getContaining(minecraft.level, new ChunkPos(interactionPos));
            if (containing == null) return false;
            // The first rotation starts from the sub-level's current orientation, copied so the
            // pose is not changed directly.
            orientation = new Quaterniond(containing.logicalPose().orientation());
        }

        final double rotateSensitivity = SimConfigService.INSTANCE.client().itemConfig.physicsStaffRotateSensitivity.get();
        final Vec3 playerRight = Vec3.directionFromRotation(0.0f, player.getYRot() - 90);
        // Horizontal mouse movement yaws about the orientation's own Y axis.
        orientation.rotateLocalY(Math.toRadians(deltaX) * rotateSensitivity);
        // Vertical movement pitches about the player's right-hand axis in world space; premul
        // applies it in the world frame.
        orientation.premul(new Quaterniond(new AxisAngle4d(Math.toRadians(-deltaY) * rotateSensitivity, playerRight.x, playerRight.y, playerRight.z)));
        // Renormalising keeps the quaternion at unit length after many mouse deltas.
        orientation.normalize();

        // Setting this makes the next activeTick send the new orientation.
        orientationChanged = true;
        return true;
    }

    public InteractCallback.Result onScroll(final double xDelta, final double yDelta) {
        if (!isActive()) return InteractCallback.Result.empty();
        // While a nozzle is carried, scrolling is consumed without changing the hold distance.
        if (carryingNozzle) return new InteractCallback.Result(true);

        // Example: distance 3 with one scroll step of 1 becomes 3.5; the result is clamped to 1.5
        // to 4.
        distance = Mth.clamp(distance + (float) yDelta * 0.5f, 1.5f, 4f);
        send(false);
        return new InteractCallback.Result(true);
    }

    @Override
    public void stop() {
        // The stop packet goes out before the fields are cleared, so it carries the final distance
        // and orientation.
        if (getInteractionPos() != null) send(true);
        distance = -1;
        orientation = null;
        orientationChanged = false;
        carryingNozzle = false;
        attackHeld = false;
        nozzleHeldTicks = 0;
        trigger = false;
        super.stop();
    }

    private void send(final boolean stop) {
        final BlockPos pos = getInteractionPos();
        if (pos == null) return;
        // Every send restarts the keep-alive countdown and clears the pending-rotation flag.
        keepAlive = KEEP_ALIVE_TICKS;
        orientationChanged = false;

        // The rotated flag tells the server whether the orientation is meaningful; otherwise an
        // identity quaternion is sent.
        final boolean rotated = orientation != null;
        final Quaternionf payloadOrientation = rotated
                ? new Quaternionf((float) orientation.x, (float) orientation.y, (float) orientation.z, (float) orientation.w)
                : new Quaternionf();
        // A stop packet never carries the trigger as pressed.
        PacketDistributor.sendToServer(new HoseGrabPacket(pos, distance, stop, rotated, payloadOrientation, !stop && trigger));
    }

    private static @Nullable InteractionHand getHandOrNull(final Player player) {
        final ItemStack main = player.getMainHandItem();
        // Only the main hand counts; an empty off hand is not enough.
        return isEmptyOrExtendoGrip(main) ? InteractionHand.MAIN_HAND : null;
    }

    private static boolean isEmptyOrExtendoGrip(ItemStack stack) {
        return stack.isEmpty() || AllItems.EXTENDO_GRIP.isIn(stack);
    }
}
