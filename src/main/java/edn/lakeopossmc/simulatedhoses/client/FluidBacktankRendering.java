/*
 * Renders Create backtanks that carry fluid in three settings: placed blocks through
 * BlockRenderer, items through ItemRenderer, which registerExtensions attaches, and the chest slot
 * through renderWornDyed. Each one recolours the shaft, cogs or body through HoseDyedParts with a
 * dye colour taken from the block entity or stack. Blocks and items then pass their tank contents
 * to renderTanks. renderTanks turns the pose to the facing and hands box bounds in model pixels to
 * WindowFluidRenderer for a window and a chamber section. Tank 1 uses x bounds reflected to the
 * other side of the model.
 */
package edn.lakeopossmc.simulatedhoses.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.simibubi.create.content.equipment.armor.BacktankBlock;
import com.simibubi.create.content.equipment.armor.BacktankBlockEntity;
import com.simibubi.create.content.equipment.armor.BacktankItem;
import com.simibubi.create.content.equipment.armor.BacktankRenderer;
import com.simibubi.create.foundation.item.render.CustomRenderedItemModel;
import com.simibubi.create.foundation.item.render.CustomRenderedItemModelRenderer;
import com.simibubi.create.foundation.item.render.PartialItemModelRenderer;
import com.simibubi.create.foundation.item.render.SimpleCustomRenderer;

import edn.lakeopossmc.simulatedhoses.HoseItems;
import edn.lakeopossmc.simulatedhoses.backtank.FluidBacktankBlockEntity;
import edn.lakeopossmc.simulatedhoses.backtank.FluidBacktankItem;

import java.util.EnumSet;
import java.util.Set;
import java.util.function.IntFunction;

import net.createmod.catnip.animation.AnimationTickHolder;
import net.createmod.catnip.math.AngleHelper;
import net.createmod.catnip.render.CachedBuffers;
import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * Renders fluid backtanks: the dyed block, item and worn models plus the fluid in each tank,
 * drawn through {@link WindowFluidRenderer}.
 */
public final class FluidBacktankRendering {

    /** Gap kept between the fluid and the surrounding model, in pixels. */
    private static final float INSET = 0.02f;

    /** Fluid x bounds of the window and chamber parts, in model pixels. */
    private static final float WINDOW_X0 = 1.02f, CHAMBER_X0 = 2f, CHAMBER_X1 = 3.88f;
    /** Fluid vertical span, in model pixels. */
    private static final float Y0 = 2.02f, Y1 = 9.98f;
    /** Window fluid z span, in model pixels. */
    private static final float WINDOW_Z0 = 6.395f, WINDOW_Z1 = 9.605f;
    /** Chamber fluid z span, in model pixels. */
    private static final float CHAMBER_Z0 = 6.02f, CHAMBER_Z1 = 9.98f;

    /** Faces drawn for the window and chamber parts; the side where the two parts meet is skipped. */
    private static final Set<Direction> WINDOW_FACES = EnumSet.complementOf(EnumSet.of(Direction.EAST));
    /**
     * The window spans x 1.02 to 2 and the chamber spans x 2 to 3.88, so they share the plane x =
     * 2, which is the east face of the window and the west face of the chamber.
     */
    private static final Set<Direction> CHAMBER_FACES = EnumSet.complementOf(EnumSet.of(Direction.WEST));

    /** The same face sets for the mirrored tank on the other side. */
    private static final Set<Direction> MIRRORED_WINDOW_FACES = EnumSet.complementOf(EnumSet.of(Direction.WEST));
    private static final Set<Direction> MIRRORED_CHAMBER_FACES = EnumSet.complementOf(EnumSet.of(Direction.EAST));

    /** Minimum fluid height passed to {@link WindowFluidRenderer}. */
    private static final float MIN_HEIGHT = 0.5f;

    /** Texture tile size passed to {@link WindowFluidRenderer}. */
    private static final float TILE = 8;

    /**
     * Only static helpers and nested renderers; never instantiated.
     */
    private FluidBacktankRendering() {}

    /** Renders the fluid of every tank; tank 1 is drawn mirrored on the other side. */
    public static void renderTanks(IntFunction<FluidStack> fluids, int tankCount, int capacity,
                                   Direction facing, PoseStack ms, MultiBufferSource buffer, int light) {
        // Index 1 is the only mirrored tank, so a one-tank backtank draws only the unmirrored pair
        // of boxes.
        for (int tank = 0; tank < tankCount; tank++) {
            renderFluid(fluids.apply(tank), capacity, facing, tank == 1, ms, buffer, light);
        }
    }

    /**
     * Renders one tank's fluid, turned to {@code facing}. The window and chamber parts are
     * mirrored along x when {@code mirrored} is set.
     */
    public static void renderFluid(FluidStack fluid, int capacity, Direction facing, boolean mirrored,
                                   PoseStack ms, MultiBufferSource buffer, int light) {
        // Empty tanks return before the push, so the pose stack is left untouched.
        if (fluid.isEmpty()) return;
        ms.pushPose();
        // The turn is about the block centre: the origin moves to (0.5, 0.5, 0.5), rotates, and
        // moves back, so the model turns in place.
        ms.translate(0.5f, 0.5f, 0.5f);
        ms.mulPose(Axis.YP.rotationDegrees(-modelTurn(facing)));
        ms.translate(-0.5f, -0.5f, -0.5f);
        if (mirrored) {
            // The mirrored bounds are the unmirrored ones reflected as x → 16 − x with the ends
            // swapped. The window 1.02..2 becomes 14..14.98, and the chamber 2..3.88 becomes
            // 12.12..14, with the skipped faces swapped east and west to match.
            WindowFluidRenderer.render(fluid, capacity, 14, Y0, WINDOW_Z0, 14.98f, Y1,
                    WINDOW_Z1, MIN_HEIGHT, TILE, MIRRORED_WINDOW_FACES, ms, buffer, light);
            WindowFluidRenderer.render(fluid, capacity, 12.12f, Y0, CHAMBER_Z0, 14, Y1,
                    CHAMBER_Z1, MIN_HEIGHT, TILE, MIRRORED_CHAMBER_FACES, ms, buffer, light);
        } else {
            WindowFluidRenderer.render(fluid, capacity, WINDOW_X0, Y0, WINDOW_Z0, CHAMBER_X0, Y1, WINDOW_Z1,
                    MIN_HEIGHT, TILE, WINDOW_FACES, ms, buffer, light);
            WindowFluidRenderer.render(fluid, capacity, CHAMBER_X0, Y0, CHAMBER_Z0, CHAMBER_X1, Y1, CHAMBER_Z1,
                    MIN_HEIGHT, TILE, CHAMBER_FACES, ms, buffer, light);
        }
        // Pops the pose pushed above so that later parts and tanks start from the caller's pose.
        ms.popPose();
    }

    /** The Y rotation, in degrees, that turns the north-facing model toward {@code facing}. */
    private static float modelTurn(Direction facing) {
        // NORTH and both vertical directions fall to the default, so they add no turn.
        return switch (facing) {
            case EAST -> 90;
            case SOUTH -> 180;
            case WEST -> 270;
            default -> 0;
        };
    }

    /** A placed backtank with dyed shaft and cogs, plus the fluid of its tanks. */
    public static class BlockRenderer extends BacktankRenderer {
        public BlockRenderer(BlockEntityRendererProvider.Context context) {
            super(context);
        }

        @Override
        protected void renderSafe(BacktankBlockEntity be, float partialTicks, PoseStack ms,
                                  MultiBufferSource buffer, int light, int overlay) {
            BlockState state = be.getBlockState();
            // One colour is read here and applied to both the shaft and the cogs.
            DyeColor color = HoseDyedParts.backtankColor(be);
            SuperByteBuffer shaft = HoseDyedParts.dyeBacktank(
                    CachedBuffers.partial(getShaftModel(state), state), color);
            renderRotatingBuffer(be, shaft, ms, buffer.getBuffer(getRenderType(be, state)), light);

            SuperByteBuffer cogs = HoseDyedParts.dyeBacktank(
                    CachedBuffers.partial(getCogsModel(state), state), color);
            // Cogs are turned to 180 degrees plus the facing's horizontal angle about the block
            // centre. They are then spun about the east axis through the pivot (0, 6.5/16, 11/16),
            // by moving to it, rotating and moving back. The angle is speed / 4 times render time,
            // taken % 360 before conversion to radians; a negative speed keeps a negative
            // remainder.
            cogs.center()
                    .rotateYDegrees(180 + AngleHelper.horizontalAngle(state.getValue(BacktankBlock.HORIZONTAL_FACING)))
                    .uncenter()
                    .translate(0, 6.5f / 16, 11f / 16)
                    .rotate(AngleHelper.rad(be.getSpeed() / 4 * AnimationTickHolder.getRenderTime(be.getLevel()) % 360),
                            Direction.EAST)
                    .translate(0, -6.5f / 16, -11f / 16)
                    .light(light)
                    .renderInto(ms, buffer.getBuffer(RenderType.solid()));

            // Plain Create backtank block entities get only the dyed shaft and cogs; fluid is
            // drawn only for FluidBacktankBlockEntity.
            if (be instanceof FluidBacktankBlockEntity tanks) {
                renderTanks(tanks::getFluid, tanks.tankCount(), tanks.getCapacity(),
                        be.getBlockState().getValue(BacktankBlock.HORIZONTAL_FACING), ms, buffer, light);
            }
        }
    }

    /**
     * Attaches a fresh ItemRenderer to each of the three fluid backtank items listed.
     */
    public static void registerExtensions(RegisterClientExtensionsEvent event) {
        for (Item item : new Item[]{
                HoseItems.COPPER_FLUID_BACKTANK.get(),
                HoseItems.NETHERITE_FLUID_BACKTANK.get(),
                HoseItems.NETHERITE_DUAL_FLUID_BACKTANK.get()}) {
            event.registerItem(SimpleCustomRenderer.create(item, new ItemRenderer()), item);
        }
    }

    /** Renders the dyed item model and the fluid of its tanks. */
    private static final class ItemRenderer extends CustomRenderedItemModelRenderer {
        @Override
        protected void render(ItemStack stack, CustomRenderedItemModel model, PartialItemModelRenderer renderer,
                              ItemDisplayContext transformType, PoseStack ms, MultiBufferSource buffer,
                              int light, int overlay) {
            // The original item model is drawn with the stack's dye colour before the fluid goes
            // over it.
            renderer.render(HoseDyedParts.dyeBacktank(model.getOriginalModel(), HoseDyedParts.backtankColor(stack)), light);
            ms.pushPose();
            // Shifts the origin back half a block on each axis before drawing the fluid. NORTH is
            // passed so modelTurn adds no turn, and the item's own display transform alone orients
            // the tanks.
            ms.translate(-0.5f, -0.5f, -0.5f);
            renderTanks(tank -> FluidBacktankItem.getFluid(stack, tank), FluidBacktankItem.tankCount(stack),
                    FluidBacktankItem.capacity(stack), Direction.NORTH, ms, buffer, light);
            ms.popPose();
        }
    }

    /**
     * Renders a dyed backtank worn in the chest slot onto the humanoid body. Returns whether
     * anything was drawn.
     */
    public static boolean renderWornDyed(PoseStack ms, MultiBufferSource buffer, int light,
                                         LivingEntity entity, EntityModel<?> parent) {
        ItemStack worn = entity.getItemBySlot(EquipmentSlot.CHEST);
        DyeColor color = HoseDyedParts.backtankColor(worn);
        // Returns false without drawing when the stack has no dye colour, the chest item is not a
        // BacktankItem, or the parent model is not humanoid.
        if (color == null || !(worn.getItem() instanceof BacktankItem item) || !(parent instanceof HumanoidModel<?> model)) {
            return false;
        }
        VertexConsumer vc = net.minecraft.client.renderer.entity.ItemRenderer.getFoilBuffer(buffer,
                Sheets.cutoutBlockSheet(), false, worn.hasFoil());
        // The state only selects the body, shaft and cog models; facing south sets their
        // orientation.
        BlockState state = item.getBlock().defaultBlockState().setValue(BacktankBlock.HORIZONTAL_FACING, Direction.SOUTH);
        SuperByteBuffer body = HoseDyedParts.dyedBacktankBody(state, color);
        SuperByteBuffer nob = HoseDyedParts.dyeBacktank(
                CachedBuffers.partial(BacktankRenderer.getShaftModel(state), state), color);
        SuperByteBuffer cogs = HoseDyedParts.dyeBacktank(
                CachedBuffers.partial(BacktankRenderer.getCogsModel(state), state), color);
        ms.pushPose();
        // Follows the body part's transform so the tank moves with the torso. The translate then
        // places the block model on the back, and the scale flips Y and Z into the body's model
        // space.
        model.body.translateAndRotate(ms);
        ms.translate(-0.5f, 10f / 16, 1f);
        ms.scale(1, -1, -1);
        body.disableDiffuse().light(light).renderInto(ms, vc);
        // The shaft part is lowered by 3 pixels.
        nob.disableDiffuse().translate(0, -3f / 16, 0).light(light).renderInto(ms, vc);
        cogs.center()
                .rotateYDegrees(180)
                .uncenter()
                .translate(0, 6.5f / 16, 11f / 16)
                .rotate(AngleHelper.rad(2 * AnimationTickHolder.getRenderTime(entity.level()) % 360), Direction.EAST)
                .translate(0, -6.5f / 16, -11f / 16)
                .disableDiffuse()
                .light(light)
                .renderInto(ms, vc);
        ms.popPose();
        return true;
    }
}
