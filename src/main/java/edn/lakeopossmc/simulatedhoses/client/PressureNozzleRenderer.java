package edn.lakeopossmc.simulatedhoses.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.simibubi.create.foundation.blockEntity.renderer.SafeBlockEntityRenderer;

import edn.lakeopossmc.simulatedhoses.blocks.PressureNozzleBlock;
import edn.lakeopossmc.simulatedhoses.blocks.PressureNozzleBlockEntity;

import net.createmod.catnip.render.CachedBuffers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Quaternionf;

/**
 * Renders the Pressure Nozzle: cog + nozzle + tip as separate parts. Each piece is built
 * from its dyed model and rotated by the block's {@code FACING}; the cog spins by
 * {@link PressureNozzleBlockEntity#getCogAngle}, while the nozzle and tip slide along the
 * facing axis by {@link PressureNozzleBlockEntity#getNozzleOffset} and
 * {@link PressureNozzleBlockEntity#getTipOffset} (in pixels).
 */
public class PressureNozzleRenderer extends SafeBlockEntityRenderer<PressureNozzleBlockEntity> {

	public PressureNozzleRenderer(BlockEntityRendererProvider.Context context) {
	}

	@Override
	protected void renderSafe(PressureNozzleBlockEntity be, float partialTicks, PoseStack ms,
							  MultiBufferSource buffer, int light, int overlay) {
		BlockState state = be.getBlockState();
		Direction facing = state.getValue(PressureNozzleBlock.FACING);
		Quaternionf facingRotation = modelRotation(facing);
		// All three parts share this one cutout-mipped buffer.
		VertexConsumer vb = buffer.getBuffer(RenderType.cutoutMipped());

		// The cog spins about the facing axis.
		HoseDyedParts.dye(CachedBuffers.partial(HosePartialModels.PRESSURE_NOZZLE_COG, state),
						be, HoseDyedParts.PRESSURE_NOZZLE)
				.rotateCentered(facingRotation)
				.rotateCentered((float) Math.toRadians(be.getCogAngle(partialTicks)), Direction.SOUTH)
				.light(light)
				.renderInto(ms, vb);

		HoseDyedParts.dye(CachedBuffers.partial(HosePartialModels.PRESSURE_NOZZLE_NOZZLE, state),
						be, HoseDyedParts.PRESSURE_NOZZLE)
				.rotateCentered(facingRotation)
				.translate(0.0f, 0.0f, -be.getNozzleOffset(partialTicks) / 16.0f)
				.light(light)
				.renderInto(ms, vb);

		HoseDyedParts.dye(CachedBuffers.partial(HosePartialModels.PRESSURE_NOZZLE_TIP, state),
						be, HoseDyedParts.PRESSURE_NOZZLE)
				.rotateCentered(facingRotation)
				.translate(0.0f, 0.0f, -be.getTipOffset(partialTicks) / 16.0f)
				.light(light)
				.renderInto(ms, vb);
	}

	/** Model rotation for the given facing, as x/y degrees in the manner of a block-state variant. */
	private static Quaternionf modelRotation(Direction d) {
		// X is 270 or 90 only for DOWN and UP. Horizontal facings get 0.
		float rx = switch (d) {
			case DOWN -> 270;
			case UP -> 90;
			default -> 0;
		};
		// Yaw applies only to horizontal facings. For example, EAST gives 270, and DOWN and UP
		// keep 0.
		float ry = switch (d) {
			case SOUTH -> 0;
			case WEST -> 90;
			case NORTH -> 180;
			case EAST -> 270;
			default -> 0;
		};
		// YXZ order applies the yaw before the pitch, and both angles are negated.
		return new Quaternionf().rotationYXZ(
				(float) Math.toRadians(-ry), (float) Math.toRadians(-rx), 0);
	}
}
