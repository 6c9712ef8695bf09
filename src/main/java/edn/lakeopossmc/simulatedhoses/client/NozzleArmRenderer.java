package edn.lakeopossmc.simulatedhoses.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.neoforged.neoforge.client.event.RenderHandEvent;

/**
 * First-person grip pose for the empty main hand while the nozzle is carried. Drawn by re-issuing
 * the hand through vanilla's own {@code PlayerRenderer#renderRightHand}/{@code renderLeftHand}
 * after a custom transform.
 */
public final class NozzleArmRenderer {
  /** Offsets and pitch of the reach toward the nozzle. */
  private static final float REACH_IN = -0.06f;
  private static final float REACH_UP = 0.005f;
  private static final float REACH_OUT = -0.05f;
  private static final float REACH_TILT = 5f;
  private static final float REACH_YAW = 10f;
  /** Peak swing fraction of the grab. */
  private static final float GRAB_REACH = 1f / 6f;
  private static final float GRIP = 0f;

  /** The grab eases out over {@code GRAB_TICKS}, then settles back over {@code SETTLE_TICKS}. */
  private static final float GRAB_TICKS = 3f;
  private static final float SETTLE_TICKS = 5f;

  /**
   * Draws the gripping arm in place of the empty main hand while the nozzle is carried, cancelling
   * the event so vanilla's hand is not drawn as well.
   */
  public static void render(RenderHandEvent event, boolean holding, float heldTicks) {
    if (!holding) return;
    if (event.getHand() != InteractionHand.MAIN_HAND || !event.getItemStack().isEmpty()) return;

    Minecraft mc = Minecraft.getInstance();
    LocalPlayer player = mc.player;
    if (player == null || player.isInvisible()) return;
    if (!(mc.getEntityRenderDispatcher().getRenderer(player) instanceof PlayerRenderer renderer)) return;
    // The event is cancelled only after every check has passed, so vanilla still draws the hand
    // whenever this renderer can't.
    event.setCanceled(true);

    boolean right = player.getMainArm() == HumanoidArm.RIGHT;
    // s mirrors the sideways offsets and the yaw and roll for a left main arm.
    float s = right ? 1f : -1f;
    float equip = event.getEquipProgress();
    float reach = grabSwing(heldTicks);
    PoseStack poseStack = event.getPoseStack();
    poseStack.pushPose();
    poseStack.translate(s * -REACH_IN, REACH_UP, -REACH_OUT);
    poseStack.mulPose(Axis.XP.rotationDegrees(REACH_TILT));
    // The grab swing, shaped like vanilla's arm swing.
    float grab = (float) Math.sqrt(reach);
    float sx = -0.3f * Mth.sin(grab * Mth.PI);
    float sy = 0.4f * Mth.sin(grab * Mth.TWO_PI);
    float sz = -0.4f * Mth.sin(reach * Mth.PI);
    // Equip progress lowers the arm further while the hand is being equipped.
    poseStack.translate(s * (sx + 0.64000005f), sy - 0.6f + equip * -0.6f, sz - 0.71999997f);
    poseStack.mulPose(Axis.YP.rotationDegrees(s * 55f));
    poseStack.mulPose(Axis.YP.rotationDegrees(s * Mth.sin(grab * Mth.PI) * 70f));
    poseStack.mulPose(Axis.ZP.rotationDegrees(s * Mth.sin(reach * reach * Mth.PI) * -20f));
    poseStack.translate(s * -1f, 3.6f, 3.5f);
    poseStack.mulPose(Axis.ZP.rotationDegrees(s * 120f));
    poseStack.mulPose(Axis.XP.rotationDegrees(200f));
    poseStack.mulPose(Axis.YP.rotationDegrees(s * -135f));
    poseStack.translate(s * 5.6f, 0f, 0f);
    if (right) {
      renderer.renderRightHand(poseStack, event.getMultiBufferSource(), event.getPackedLight(), player);
    } else {
      renderer.renderLeftHand(poseStack, event.getMultiBufferSource(), event.getPackedLight(), player);
    }
    poseStack.popPose();
  }

  /** Swing fraction for the given hold time: eases out to {@code GRAB_REACH}, then smoothsteps
   *  back to rest. */
  private static float grabSwing(float heldTicks) {
    if (heldTicks < GRAB_TICKS) {
      float g = heldTicks / GRAB_TICKS;
      // Ease-out: halfway through the grab window (heldTicks 1.5) the reach is 0.75 * GRAB_REACH =
      // 0.125.
      return GRAB_REACH * (1f - (1f - g) * (1f - g));
    }
    float g = Mth.clamp((heldTicks - GRAB_TICKS) / SETTLE_TICKS, 0f, 1f);
    // Smoothstep back to rest, which is reached at heldTicks GRAB_TICKS + SETTLE_TICKS = 8.
    g = g * g * (3f - 2f * g);
    return Mth.lerp(g, GRAB_REACH, 0f);
  }

  private NozzleArmRenderer() {}
}
