// Stand-in for Create's BacktankBlock: placed backtank; keeps air and enchantment in its block entity, picked up into the chest slot.
package com.simibubi.create.content.equipment.armor;

import com.simibubi.create.AllBlockEntityTypes;
import com.simibubi.create.AllDataComponents;
import com.simibubi.create.AllShapes;
import com.simibubi.create.content.kinetics.base.HorizontalKineticBlock;
import com.simibubi.create.foundation.block.IBE;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BacktankBlock extends HorizontalKineticBlock implements IBE<BacktankBlockEntity> {

    public BacktankBlock(Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(BlockStateProperties.WATERLOGGED, false));
    }

    /**
     * WATERLOGGED is only a state here: nothing sets it on placement or shows water from it, which
     * Create's backtank does as a waterloggable block.
     */
    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(BlockStateProperties.WATERLOGGED);
        super.createBlockStateDefinition(builder);
    }

    @Override
    public Direction.Axis getRotationAxis(BlockState state) {
        return Direction.Axis.Y;
    }

    @Override
    public boolean hasShaftTowards(LevelReader world, BlockPos pos, BlockState state, Direction face) {
        return face == Direction.DOWN;
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        return AllShapes.BACKTANK;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        if (level.isClientSide || stack == null) return;
        withBlockEntityDo(level, pos, be -> {
            be.setCapacityEnchantLevel(capacityLevel(stack));
            be.setAirLevel(stack.getOrDefault(AllDataComponents.BACKTANK_AIR, 0));
            be.setComponentPatch(stack.getComponentsPatch());
        });
    }

    private static int capacityLevel(ItemStack stack) {
        return (BacktankUtil.maxAir(stack) - BacktankUtil.maxAirWithoutEnchants()) / BacktankUtil.AIR_PER_ENCHANT;
    }

    /** An empty-handed, unsneaking player with a free chest slot picks the backtank up and wears it. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (player == null || player.isShiftKeyDown()) return InteractionResult.PASS;
        if (player.getMainHandItem().getItem() instanceof BlockItem) return InteractionResult.PASS;
        if (!player.getItemBySlot(EquipmentSlot.CHEST).isEmpty()) return InteractionResult.PASS;
        if (!level.isClientSide) {
            level.playSound(null, pos, SoundEvents.ITEM_PICKUP, SoundSource.PLAYERS, .2f,
                    1f + level.random.nextFloat());
            player.setItemSlot(EquipmentSlot.CHEST, getCloneItemStack(level, pos, state));
            level.destroyBlock(pos, false);
        }
        return InteractionResult.SUCCESS;
    }

    /** The wearable item (not the block item) with this backtank's air and components. */
    @Override
    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state) {
        Item item = asItem();
        if (item instanceof BacktankItem.BacktankBlockItem placeable) item = placeable.getActualItem();
        ItemStack stack = new ItemStack(item);
        if (level.getBlockEntity(pos) instanceof BacktankBlockEntity be) {
            stack.applyComponents(be.getComponentPatch());
            stack.set(AllDataComponents.BACKTANK_AIR, be.getAirLevel());
        }
        return stack;
    }

    @Override
    public Class<BacktankBlockEntity> getBlockEntityClass() {
        return BacktankBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends BacktankBlockEntity> getBlockEntityType() {
        return AllBlockEntityTypes.BACKTANK.get();
    }
}
