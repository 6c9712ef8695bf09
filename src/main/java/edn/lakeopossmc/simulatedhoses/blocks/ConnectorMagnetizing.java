package edn.lakeopossmc.simulatedhoses.blocks;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import edn.lakeopossmc.simulatedhoses.HoseBlocks;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Right-clicking a hose connector or flexible auger connector with a redstone magnet swaps
 * it, in place, for its magnetic variant, consuming the magnet outside creative.
 */
public final class ConnectorMagnetizing {

    private static final ResourceLocation MAGNET_ID =
        ResourceLocation.fromNamespaceAndPath("simulated", "redstone_magnet");

    /**
     * Kinetic state removed from the saved block entity data before it is loaded into the
     * new variant.
     */
    private static final List<String> KINETIC_KEYS =
        List.of("Speed", "Source", "Network", "Sequence", "NeedsSpeedUpdate");

    /** True only across {@link #replaceInPlace}'s own swap. */
    private static boolean converting;

    private ConnectorMagnetizing() {}

    /** True while a connector is being swapped in place. */
    public static boolean isConverting() {
        return converting;
    }

    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // Another handler already took this click.
        if (event.isCanceled()) return;

        ItemStack held = event.getItemStack();
        // The magnet is looked up by id on each click.
        if (held.isEmpty() || !held.is(BuiltInRegistries.ITEM.get(MAGNET_ID))) return;

        Level level = event.getLevel();
        BlockPos pos = event.getPos();
        BlockState state = level.getBlockState(pos);
        Block magnetic = magneticVariant(state);
        // Magnetic variants map to null, so clicking an already magnetic connector falls through
        // to normal handling.
        if (magnetic == null) return; // not a plain connector

        // Own the click so the magnet is not used or placed as well.
        event.setCancellationResult(InteractionResult.SUCCESS);
        event.setCanceled(true);
        if (level.isClientSide()) return;

        replaceInPlace(level, pos, state, magnetic);
        // A null player sends the sound to everyone nearby, including the clicker, whose client
        // returned before this point.
        level.playSound(null, pos, SoundEvents.COPPER_BREAK, SoundSource.PLAYERS, 1.0f, 1.0f);

        Player player = event.getEntity();
        if (!player.hasInfiniteMaterials()) held.shrink(1);
    }

    /** The magnetic variant of a hose connector or flexible auger connector, else null. */
    private static @Nullable Block magneticVariant(BlockState state) {
        if (state.is(HoseBlocks.HOSE_CONNECTOR.get())) {
            return HoseBlocks.MAGNETIC_HOSE_CONNECTOR.get();
        }
        if (state.is(HoseBlocks.FLEXIBLE_AUGER_CONNECTOR.get())) {
            return HoseBlocks.MAGNETIC_AUGER_CONNECTOR.get();
        }
        return null;
    }

    /**
     * Swaps a connector for the given variant in place, keeping the block state properties
     * both share and the block entity's saved data, minus the kinetic keys.
     */
    public static void replaceInPlace(Level level, BlockPos pos, BlockState state, Block magnetic) {
        BlockEntity old = level.getBlockEntity(pos);
        // The data is saved without the id and position, so it can be loaded into the new
        // variant's block entity.
        CompoundTag data = old != null ? old.saveWithoutMetadata(level.registryAccess()) : null;
        if (data != null) {
            // Kinetic state is stripped so the new block entity does not load the old block's
            // network and speed.
            KINETIC_KEYS.forEach(data::remove);
        }

        // Lets the old block skip its usual removal handling during the swap.
        converting = true;
        // The finally block clears the flag even if setBlock throws. If it stayed set, every later
        // connector removal would skip its cleanup.
        try {
            level.setBlock(pos, copyProperties(state, magnetic.defaultBlockState()), Block.UPDATE_ALL);
        } finally {
            converting = false;
        }

        // The new block entity exists only after setBlock, so the saved data can only be loaded
        // here.
        BlockEntity fresh = level.getBlockEntity(pos);
        if (data != null && fresh != null) {
            fresh.loadWithComponents(data, level.registryAccess());
            fresh.setChanged();
            if (fresh instanceof SmartBlockEntity smart) smart.sendData();
        }
    }

    /** Carries every property both blocks share, so facing survives the swap. */
    private static BlockState copyProperties(BlockState from, BlockState to) {
        // Properties the target lacks are dropped. Target-only properties keep their defaults.
        for (Property<?> property : from.getProperties()) {
            if (to.hasProperty(property)) to = copyProperty(from, to, property);
        }
        return to;
    }

    private static <T extends Comparable<T>> BlockState copyProperty(BlockState from, BlockState to, Property<T> property) {
        return to.setValue(property, from.getValue(property));
    }
}
