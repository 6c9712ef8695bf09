/*
 * A directional kinetic block for a flexible auger connector, which faces out of the clicked face
 * and takes shaft input only from its back. When placed on the server, it offers itself to the
 * port its flange faces and queues its own sub-level assembly. On removal it drops its
 * FlexibleAugers record, unless ConnectorMagnetizing is swapping it for a variant. After a
 * sub-level move it relocates that record and remaps the dock's coupling to the new position. The
 * outline and the physics collider are separate shapes, each rotated to the current facing.
 */
package edn.lakeopossmc.simulatedhoses.blocks;

import com.simibubi.create.content.kinetics.base.DirectionalKineticBlock;
import com.simibubi.create.foundation.block.IBE;

import dev.ryanhcode.sable.api.block.BlockSubLevelAssemblyListener;
import dev.ryanhcode.sable.api.block.BlockSubLevelCollisionShape;

import edn.lakeopossmc.simulatedhoses.HoseBlockEntities;
import edn.lakeopossmc.simulatedhoses.auger.FlexibleAugers;

import net.createmod.catnip.math.VoxelShaper;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public class FlexibleAugerConnectorBlock extends DirectionalKineticBlock
    implements IBE<FlexibleAugerConnectorBlockEntity>, BlockSubLevelCollisionShape, BlockSubLevelAssemblyListener {

    // Outline: a base flange with two narrower steps stacked on it, built facing up.
    private static final VoxelShaper SHAPE = VoxelShaper.forDirectional(
        Shapes.or(
            Block.box(3, 0, 3, 13, 2, 13),  // base flange
            Block.box(3.5, 2, 3.5, 12.5, 5, 12.5),  // middle step
            Block.box(4, 5, 4, 12, 7, 12)   // top step
        ),
        Direction.UP
    );

    // Sub-level collision shape: the base flange only.
    private static final VoxelShaper COLLIDER = VoxelShaper.forDirectional(
        Block.box(3, 0, 3, 13, 2, 13),  // base flange
        Direction.UP
    );

    public FlexibleAugerConnectorBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default facing is UP, which matches the direction the shapes are built in.
        this.registerDefaultState(this.defaultBlockState().setValue(FACING, Direction.UP));
    }

    @Override
    @Nullable
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Faces out of the clicked face.
        return this.defaultBlockState().setValue(FACING, context.getClickedFace());
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Docking and assembly are server-only, so a client placement ends here.
        if (!(level instanceof ServerLevel serverLevel)) return;
        BlockEntity be = level.getBlockEntity(pos);
        // The port is offered the connector right away, while self-assembly waits a tick, so the
        // offer always comes first.
        if (be instanceof FlexibleAugerConnectorBlockEntity connector
            && level.getBlockEntity(pos.relative(connector.getFlangeDirection())) instanceof FlexibleAugerPortBlockEntity port) {
            // Offer the connector to the port its flange faces.
            port.getDocking().offer(connector);
        }
        // Assemble the connector on its own next tick, if enabled (see ConnectorSelfAssembly).
        ConnectorSelfAssembly.queue(serverLevel, pos);
    }

    @Override
    public Direction.Axis getRotationAxis(BlockState state) {
        // The connector spins about its facing axis, for example Y when facing UP or DOWN.
        return state.getValue(FACING).getAxis();
    }

    @Override
    public boolean hasShaftTowards(LevelReader world, BlockPos pos, BlockState state, Direction face) {
        // Only the back face accepts a shaft: facing UP, that is DOWN.
        return face == state.getValue(FACING).getOpposite();
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // During an in-place variant swap, only drop the old block entity.
        if (ConnectorMagnetizing.isConverting()) {
            // During a swap, this path skips the FlexibleAugers removal and the super call, so the
            // auger record survives the swap into the magnetic variant. Only the block entity is
            // removed, and only when the block itself changes.
            if (state.hasBlockEntity() && !state.is(newState.getBlock())) level.removeBlockEntity(pos);
            return;
        }
        // The connector is gone: drop its flexible auger record.
        if (!state.is(newState.getBlock()) && level instanceof ServerLevel serverLevel) {
            FlexibleAugers.get(serverLevel).removeAt(serverLevel, pos);
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Override
    public void afterMove(ServerLevel originLevel, ServerLevel resultingLevel, BlockState newState,
        BlockPos oldPos, BlockPos newPos) {
        // Carry the auger record and the docked port's coupling over to the new position.
        FlexibleAugers.get(originLevel).relocate(oldPos, newPos);
        if (resultingLevel.getBlockEntity(newPos) instanceof FlexibleAugerConnectorBlockEntity connector
            && connector.getDockPos() != null
            && resultingLevel.getBlockEntity(connector.getDockPos())
                instanceof FlexibleAugerPortBlockEntity port) {
            port.getDocking().remapCoupled(oldPos, newPos);
        }
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The full stepped outline, used for selection and the normal shape.
        return SHAPE.get(state.getValue(FACING));
    }

    // Simplified physics collider (see COLLIDER).
    @Override
    public VoxelShape getSubLevelCollisionShape(BlockGetter level, BlockState state) {
        // Only the flange collides, so physics ignores the two steps.
        return COLLIDER.get(state.getValue(FACING));
    }

    @Override
    public Class<FlexibleAugerConnectorBlockEntity> getBlockEntityClass() {
        // This class, together with the registered type below, ties the block to its
        // FlexibleAugerConnectorBlockEntity.
        return FlexibleAugerConnectorBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends FlexibleAugerConnectorBlockEntity> getBlockEntityType() {
        return HoseBlockEntities.FLEXIBLE_AUGER_CONNECTOR.get();
    }
}
