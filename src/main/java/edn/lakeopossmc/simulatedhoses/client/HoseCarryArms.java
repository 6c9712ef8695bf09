package edn.lakeopossmc.simulatedhoses.client;

import edn.lakeopossmc.simulatedhoses.hose.HoseCarryPose;
import edn.lakeopossmc.simulatedhoses.items.SuperSoakerItem;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;

/** Client arm poses for carrying hoses (state from {@link HoseCarryPose}) and for two held super soakers. */
public final class HoseCarryArms {

    // carrying connectors: both arms held forward, angled toward each other
    private static final float CONNECTOR_DROP = (float) Math.toRadians(8);
    private static final float CONNECTOR_INWARD = (float) Math.toRadians(14);

    // two-hand nozzle grip: main arm turned slightly outward, off arm dropped further and swung
    // across toward the main side
    private static final float NOZZLE_MAIN_DROP = (float) Math.toRadians(10);
    private static final float NOZZLE_MAIN_OUTWARD = (float) Math.toRadians(6);
    private static final float NOZZLE_OFF_DROP = (float) Math.toRadians(18);
    private static final float NOZZLE_OFF_INWARD = (float) Math.toRadians(38);

    // dual wield: both arms aimed along the view, each turned a little inward
    private static final float DUAL_SOAKER_INWARD = (float) Math.toRadians(10);

    /** Override the arm rotations after vanilla/animation set them. */
    public static void pose(Player player, HumanoidModel<?> model) {
        // Null means no hose is carried. True means a nozzle and false means connectors.
        Boolean nozzle = HoseCarryPose.carryingNozzle(player.getUUID());
        if (nozzle == null) { dualSoakers(player, model); return; }

        // arms follow the head's pitch and yaw
        float base = model.head.xRot - Mth.HALF_PI;
        float yaw = model.head.yRot;
        if (!nozzle) {
            // connectors: both arms angled inward from the shoulders
            aim(model.rightArm, base + CONNECTOR_DROP, yaw - CONNECTOR_INWARD);
            aim(model.leftArm, base + CONNECTOR_DROP, yaw + CONNECTOR_INWARD);
        } else {
            // two-hand grip, mirrored for the main arm's side
            boolean mainRight = player.getMainArm() == HumanoidArm.RIGHT;
            ModelPart main = mainRight ? model.rightArm : model.leftArm;
            ModelPart off = mainRight ? model.leftArm : model.rightArm;
            // The sign mirrors the grip for a left main arm, so the off arm always swings toward
            // the main side.
            float side = mainRight ? 1 : -1;
            aim(main, base + NOZZLE_MAIN_DROP, yaw + side * NOZZLE_MAIN_OUTWARD);
            aim(off, base + NOZZLE_OFF_DROP, yaw + side * NOZZLE_OFF_INWARD);
        }
    }

    /** Aim both arms for two soakers held together — skipped while the player is swinging. */
    private static void dualSoakers(Player player, HumanoidModel<?> model) {
        if (!(player.getMainHandItem().getItem() instanceof SuperSoakerItem)
                || !(player.getOffhandItem().getItem() instanceof SuperSoakerItem)
                || player.swinging) return;
        float base = model.head.xRot - Mth.HALF_PI;
        float yaw = model.head.yRot;
        aim(model.rightArm, base, yaw - DUAL_SOAKER_INWARD);
        aim(model.leftArm, base, yaw + DUAL_SOAKER_INWARD);
    }

    private static void aim(ModelPart arm, float xRot, float yRot) {
        arm.xRot = xRot;
        arm.yRot = yRot;
        // Clears any roll left by the earlier animation, so only the two set angles apply.
        arm.zRot = 0;
    }

    private HoseCarryArms() {}
}
