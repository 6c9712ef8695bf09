package edn.lakeopossmc.simulatedhoses.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.simibubi.create.AllPartialModels;
import com.simibubi.create.content.logistics.box.PackageItem;
import com.simibubi.create.foundation.blockEntity.renderer.SmartBlockEntityRenderer;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import edn.lakeopossmc.simulatedhoses.blocks.FunnelAttachmentBlockEntity;

import java.util.List;

import net.createmod.catnip.animation.AnimationTickHolder;
import net.createmod.catnip.render.CachedBuffers;
import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

/**
 * The funnel's cup of contents: the caught items are stacked in the cup and jitter with a
 * stable per-item phase.
 */
public class FunnelAttachmentRenderer extends SmartBlockEntityRenderer<FunnelAttachmentBlockEntity> {

    /** The basin floor in funnel-local units. */
    private static final float FLOOR = -0.125F;
    /** Height step of one stacked item. */
    private static final float STACK_STEP = 0.0625F;
    /** Draw scale of the item copies. */
    private static final float SCALE = 0.7F;
    /** Drawn copies are capped so a heap of thousands reads as a pile, not poured liquid. */
    private static final int COPIES_CAP = 4;
    /** Height one drawn copy adds to the stack (small, so copies interpenetrate like spilled water). */
    private static final float COPY_STEP = 0.03125F;

    // the water jitter: two summed sines — a strong base sway plus a faster, weaker ripple — so the
    // heap rises and falls as one, never wobbling itself apart
    private static final float SHAKE_SPEED = 1.4F;
    /**
     * Peak sideways drift of the sway in block units. The two sine weights sum to 1, so the shake
     * stays within -1..1 and the drift within ±0.0375.
     */
    private static final float SHAKE_SHIFT = 0.0375F;
    /** Degrees a full lurch of the sway turns an item's spin. */
    private static final float SHAKE_TURN = 9.0F;
    /** Degrees of tilt from the slower sway. */
    private static final float DRIFT_TURN = 6.0F;
    /** Weight of the faster ripple; the base sway takes the rest (weights sum to 1). */
    private static final float DRIFT_WEIGHT = 0.3F;

    // a gently flowing pulse, phase-spread per item so nothing breathes in lockstep
    private static final float PULSE_SPEED = 0.5F;
    /**
     * Loose items swell and shrink by up to ±10% of their scale. Packages use PACKAGE_PULSE, ±4%,
     * so the larger box model stays steadier.
     */
    private static final float PULSE = 0.1F;
    private static final float PACKAGE_PULSE = 0.04F;

    public FunnelAttachmentRenderer(BlockEntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    protected void renderSafe(FunnelAttachmentBlockEntity funnel, float partialTicks,
            PoseStack poseStack, MultiBufferSource buffer, int light, int overlay) {
        // The superclass draws first, then the caught items are drawn on top of it.
        super.renderSafe(funnel, partialTicks, poseStack, buffer, light, overlay);
        List<ItemStack> caught = funnel.getCaught();
        // An empty cup returns before pushPose, so there is no pose to pop.
        if (caught.isEmpty()) return;

        ItemRenderer renderer = Minecraft.getInstance().getItemRenderer();
        poseStack.pushPose();
        // Move to the block centre first so that the facing rotation turns about the centre, not a
        // corner.
        poseStack.translate(0.5, 0.5, 0.5);
        // orient to the funnel's facing
        poseStack.mulPose(funnel.getFacing().getRotation());

        float time = AnimationTickHolder.getRenderTime(funnel.getLevel());
        // start one copy step above the floor
        float heap = FLOOR + COPY_STEP;
        for (int i = 0; i < caught.size(); i++) {
            ItemStack stack = caught.get(i);
            float angle = funnel.getCaughtAngle(i);
            // stable per-stack seed, so the jitter stays the same from frame to frame
            RandomSource rand = RandomSource.create(Float.floatToIntBits(angle) * 31L + i);

            // Each branch draws from rand in a fixed order: one value for a package, four per copy
            // for an item. Changing the number or order of draws changes every later stack's look.
            if (PackageItem.isPackage(stack)) {
                // An item with no package model adds 0 height, and the continue skips the gap step
                // as well.
                heap += renderPackage(funnel, stack, angle, rand, time, heap, poseStack, buffer, light);
                continue;
            }
            // size the spill as a *pile*: logarithmic and capped, so a large stack reads as a
            // slightly denser heap rather than countless scattered pieces
            int copies = copiesFor(stack);
            // copiesFor gives at least 1 copy, so every non-package stack is drawn and raises the
            // heap.
            for (int c = 0; c < copies; c++) {
                // Each copy's phase is fixed by the seed, so its motion is the same from frame to
                // frame.
                float phase = rand.nextFloat() * Mth.TWO_PI;
                // each copy gets its own small offset and heading off the stack's, while the
                // heap still rises and falls as one
                float dx = (rand.nextFloat() - 0.5F) * (1F / 16F);
                // Each copy is spread up to ±1/32 block off the stack centre on x and z.
                float dz = (rand.nextFloat() - 0.5F) * (1F / 16F);
                // The heading is the stack's caught angle plus a random 0–360° turn per copy.
                float heading = angle + rand.nextFloat() * 360F;
                // Every copy uses the same time terms with its own phase, so copies move alike but
                // not in lockstep.
                float shake = (1F - DRIFT_WEIGHT) * Mth.sin(time * SHAKE_SPEED + phase)
                        + DRIFT_WEIGHT * Mth.sin(time * SHAKE_SPEED * 2.3F + phase * 3F);
                float swell = 1F + PULSE * Mth.sin(time * PULSE_SPEED + phase * 0.5F);

                poseStack.pushPose();
                // The z offset uses a cosine at 1.3× the speed, so each copy traces a loop instead
                // of sliding back and forth along one line.
                poseStack.translate(dx + shake * SHAKE_SHIFT, heap, dz + Mth.cos(time * SHAKE_SPEED * 1.3F + phase) * SHAKE_SHIFT);
                poseStack.mulPose(Axis.YP.rotationDegrees(heading + shake * SHAKE_TURN));
                // The 90° turn about X lays the item flat in the cup. Only the small drift tilt
                // moves it off flat.
                poseStack.mulPose(Axis.XP.rotationDegrees(90F + Mth.sin(time * SHAKE_SPEED * 0.8F + phase * 2F) * DRIFT_TURN));
                poseStack.scale(SCALE * swell, SCALE * swell, SCALE * swell);
                // distinct seed per (stack, copy)
                renderer.renderStatic(stack, ItemDisplayContext.FIXED, light, overlay,
                        poseStack, buffer, funnel.getLevel(), i * 8 + c);
                poseStack.popPose();
                // Each copy raises the heap by 1/32. Example: a 64-item stack gives 4 copies plus
                // the gap, which is 5/32 of height.
                heap += COPY_STEP;
            }
            heap += COPY_STEP; // a gap between stacks
        }
        // Matches the pushPose taken after the empty check.
        poseStack.popPose();
    }

    /** Draw one package's model in its phased spot and return the height it adds to the stack. */
    private float renderPackage(FunnelAttachmentBlockEntity funnel, ItemStack stack, float angle,
            RandomSource rand, float time, float heap, PoseStack poseStack, MultiBufferSource buffer, int light) {
        // The item's registry key selects the package model.
        PartialModel model = AllPartialModels.PACKAGES.get(BuiltInRegistries.ITEM.getKey(stack.getItem()));
        // With no partial model for this item, nothing is drawn and the stack height does not
        // grow.
        if (model == null) return 0F;

        // This is the only value taken from rand here, matching one draw per package.
        float phase = rand.nextFloat() * Mth.TWO_PI;
        // the same sway as the drawn copies
        float shake = (1F - DRIFT_WEIGHT) * Mth.sin(time * SHAKE_SPEED + phase)
                + DRIFT_WEIGHT * Mth.sin(time * SHAKE_SPEED * 2.3F + phase * 3F);
        float size = 1F + PACKAGE_PULSE * Mth.sin(time * PULSE_SPEED + phase * 0.5F);

        poseStack.pushPose();
        poseStack.translate(shake * SHAKE_SHIFT, heap, Mth.cos(time * SHAKE_SPEED * 1.3F + phase) * SHAKE_SHIFT);
        poseStack.mulPose(Axis.YP.rotationDegrees(angle + shake * SHAKE_TURN));
        // Packages tilt only half as far as loose items, and they are not laid flat.
        poseStack.mulPose(Axis.XP.rotationDegrees(Mth.sin(time * SHAKE_SPEED * 0.8F + phase * 2F) * DRIFT_TURN * 0.5F));
        poseStack.scale(size, size, size);
        SuperByteBuffer packageBuffer = CachedBuffers.partial(model, Blocks.AIR.defaultBlockState())
                .translate(-0.5F, 0F, -0.5F); // center the model horizontally
        packageBuffer.light(light).renderInto(poseStack, buffer.getBuffer(RenderType.solid()));
        poseStack.popPose();
        // The height comes from the package itself, not from COPY_STEP, so large boxes lift the
        // items stacked above them.
        return PackageItem.getHeight(stack);
    }

    private static int copiesFor(ItemStack stack) {
        // Counts below 1 are treated as 1. Mth.log2 rounds down, giving: 1 → 1 copy, 4 → 2, 16 →
        // 3, 64 → 4 (the cap).
        return Math.min(COPIES_CAP, 1 + Mth.log2(Math.max(1, stack.getCount())) / 2);
    }
}
