package edn.lakeopossmc.simulatedhoses.backtank;

import com.simibubi.create.AllShapes;
import com.simibubi.create.content.equipment.armor.BacktankBlock;
import com.simibubi.create.content.equipment.armor.BacktankBlockEntity;
import com.simibubi.create.content.equipment.armor.BacktankItem;

import edn.lakeopossmc.simulatedhoses.HoseBlockEntities;
import edn.lakeopossmc.simulatedhoses.HoseDataComponents;
import edn.lakeopossmc.simulatedhoses.compat.HoseDyeing;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.SimpleFluidContent;

/**
 * A backtank block holding up to two fluids instead of air. Reuses Create's backtank logic,
 * swapping in the fluid block entity and adding one box to its shape per tank.
 * <p>
 * The shapes are computed at construction for each horizontal facing.
 */
public class FluidBacktankBlock extends BacktankBlock {

    // One (x0, z0, x1, z1) box per tank, authored in the north facing.
    private static final float[][] TANK_BOXES = {
            {1, 6, 5, 10},
            {11, 6, 15, 10},
    };

    /**
     * One precomputed shape per horizontal facing, built once in the constructor.
     */
    private final Map<Direction, VoxelShape> shapes = new EnumMap<>(Direction.class);
    private final int tankCount;
    // The plain backtank block this one stands in for, supplied lazily.
    private final Supplier<? extends Block> plain;

    /**
     * tankCount must not exceed the boxes in TANK_BOXES (two), or building the shapes throws.
     */
    public FluidBacktankBlock(BlockBehaviour.Properties properties, int tankCount, Supplier<? extends Block> plain) {
        super(properties);
        this.tankCount = tankCount;
        this.plain = plain;
        // Only horizontal facings are built. getShape reads HORIZONTAL_FACING, so a lookup always
        // finds an entry.
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            VoxelShape shape = AllShapes.BACKTANK;

            for (int i = 0; i < tankCount; i++) {
                shape = Shapes.or(shape, turned(TANK_BOXES[i], direction));
            }

            shapes.put(direction, shape);
        }
    }

    /** A box authored in the north facing, turned in quarter steps to the placement direction. */
    private static VoxelShape turned(float[] box, Direction direction) {
        float x0 = box[0], z0 = box[1], x1 = box[2], z1 = box[3];

        // 2D data values run south 0, west 1, north 2, east 3. So north, the authored facing, gets
        // 0 turns, east 1, south 2 and west 3.
        for (int rotations = 0; rotations < (direction.get2DDataValue() + 2) % 4; rotations++) {
            // One quarter turn: the +X face becomes the +Z face.
            float nx0 = 16 - z0;
            float nz0 = x0;
            float nx1 = 16 - z1;
            float nz1 = x1;
            x0 = nx0;
            z0 = nz0;
            x1 = nx1;
            z1 = nz1;
        }

        // A turn can swap the corners, so min and max put them back in order. The first box turned
        // once: x0 = 16 - 6 = 10, x1 = 16 - 10 = 6, z0 = 1, z1 = 5, which gives x 6..10 and z
        // 1..5. Height is always 1..11 pixels.
        return Block.box(Math.min(x0, x1), 1, Math.min(z0, z1), Math.max(x0, x1), 11, Math.max(z0, z1));
    }

    public int tankCount() {
        return tankCount;
    }

    public Block plain() {
        // Resolved on every call, so the plain block only has to exist by the time this is asked.
        return plain.get();
    }

    // Shares the plain backtank's name.
    @Override
    public String getDescriptionId() {
        return plain.get().getDescriptionId();
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext ctx) {
        return shapes.get(state.getValue(HORIZONTAL_FACING));
    }

    @Override
    public BlockEntityType<? extends BacktankBlockEntity> getBlockEntityType() {
        // This makes placed blocks carry the fluid block entity rather than Create's air one.
        return HoseBlockEntities.FLUID_BACKTANK.get();
    }

    /** Restores the filled fluids, the chosen feed tank and the colour, carried on the item as components. */
    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Restored on the server only. A null stack restores nothing.
        if (level.isClientSide || stack == null) return;
        // Any other block entity at the spot gets nothing restored.
        if (!(level.getBlockEntity(pos) instanceof FluidBacktankBlockEntity core)) return;

        // Both stored tanks are set, even on a single-tank block.
        for (int tank = 0; tank < FluidBacktankBlockEntity.TANKS; tank++) {
            core.setFluid(tank, FluidBacktankItem.getFluid(stack, tank));
        }

        // A missing feed means both (2), matching the sparse storage. setFeedTank wraps any value
        // into 0..2.
        core.setFeedTank(stack.getOrDefault(HoseDataComponents.BACKTANK_FEED, FluidBacktankItem.PULL_BOTH));

        DyeColor color = stack.get(HoseDataComponents.BACKTANK_COLOR);
        // Without a colour component, the block entity's colour is left unchanged.
        if (color != null) HoseDyeing.setBacktankColor(core, color);

        // Fluids, feed and colour now live in the block entity, so drop them from the
        // component patch.
        core.setComponentPatch(core.getComponentPatch().forget(type ->
                type == HoseDataComponents.BACKTANK_FLUID.get()
                        || type == HoseDataComponents.BACKTANK_SECOND_FLUID.get()
                        || type == HoseDataComponents.BACKTANK_FEED.get()
                        || type == HoseDataComponents.BACKTANK_COLOR.get()));
    }

    /** Retains the installed fluids and feed tank when the block is pick-blocked. */
    @Override
    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state) {
        ItemStack stack = super.getCloneItemStack(level, pos, state);
        if (level.getBlockEntity(pos) instanceof FluidBacktankBlockEntity core) {
            withFluids(stack, core);
        }
        return stack;
    }

    /** Retains the installed fluids and feed tank when broken in survival. */
    @Override
    public List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        List<ItemStack> drops = super.getDrops(state, params);
        // Without a block entity in the loot parameters, the drops come back plain.
        if (params.getOptionalParameter(LootContextParams.BLOCK_ENTITY) instanceof FluidBacktankBlockEntity core) {
            for (ItemStack stack : drops) {
                // Only backtank items among the drops receive the stored data.
                if (stack.getItem() instanceof BacktankItem) withFluids(stack, core);
            }
        }
        return drops;
    }

    /**
     * Every tank slot is either written or removed, so no stale fluid from the base stack
     * survives. Empty tanks, feed 2 and no colour all leave no component.
     */
    private static void withFluids(ItemStack stack, FluidBacktankBlockEntity core) {
        for (int tank = 0; tank < FluidBacktankBlockEntity.TANKS; tank++) {
            FluidStack held = core.getFluid(tank);
            if (held.isEmpty()) stack.remove(FluidBacktankItem.component(tank));
            else stack.set(FluidBacktankItem.component(tank), SimpleFluidContent.copyOf(held));
        }

        // Stored sparsely, like the fluids.
        if (core.getFeedTank() == FluidBacktankItem.PULL_BOTH) stack.remove(HoseDataComponents.BACKTANK_FEED);
        else stack.set(HoseDataComponents.BACKTANK_FEED, core.getFeedTank());

        DyeColor color = HoseDyeing.backtankColor(core);
        if (color == null) stack.remove(HoseDataComponents.BACKTANK_COLOR);
        else stack.set(HoseDataComponents.BACKTANK_COLOR, color);
    }
}
