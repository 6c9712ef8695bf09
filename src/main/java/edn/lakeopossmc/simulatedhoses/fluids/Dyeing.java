package edn.lakeopossmc.simulatedhoses.fluids;

import edn.lakeopossmc.simulatedhoses.HoseDataComponents;
import edn.lakeopossmc.simulatedhoses.HoseItems;
import edn.lakeopossmc.simulatedhoses.compat.HoseDyeing;
import edn.lakeopossmc.simulatedhoses.mixin.CatCollarAccessor;
import edn.lakeopossmc.simulatedhoses.mixin.WolfCollarAccessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Cat;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Shulker;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Paint fluids dyeing the world: blocks recolour within their family, unsheared
 * sheep, tamed wolf and cat collars and shulkers take the new colour, and
 * armour/items re-tint or recolour according to the stack identity.
 *
 * <p>Family transmutation uses the colour-token prefix (white_wool → red_wool)
 * and copies every BlockState property that both blocks share.
 */
public final class Dyeing {
    /**
     * Suffixes that follow a colour prefix in a block path, e.g. "red_stained_glass_pane" joins
     * "stained_glass_pane". The suffix must match a whole entry exactly, so "wall_banner" is
     * listed apart from "banner".
     */
    private static final Set<String> FAMILIES = Set.of(
        "wool", "carpet", "terracotta", "glazed_terracotta",
        "concrete", "concrete_powder", "stained_glass", "stained_glass_pane",
        "shulker_box", "candle", "candle_cake", "banner", "wall_banner", "bed");
    /**
     * Uncoloured blocks enter a family here by full id. They are only put in familyOf and never in
     * family, so they can be dyed into a colour but no colour leads back to them.
     */
    private static final Map<String, String> PLAIN = Map.of(
        "minecraft:terracotta", "terracotta",
        "minecraft:glass", "stained_glass",
        "minecraft:glass_pane", "stained_glass_pane",
        "minecraft:shulker_box", "shulker_box",
        "minecraft:candle", "candle",
        "minecraft:candle_cake", "candle_cake");
    /**
     * Entities are sampled for paint contact every fifth tick.
     */
    private static final int CONTACT_INTERVAL = 5;
    /**
     * Built once on first use. buildFamilies treats a non-null familyOf as "both maps ready",
     * which is why family is assigned first.
     */
    private static @Nullable Map<Block, String> familyOf;
    private static @Nullable Map<String, Map<DyeColor, Block>> family;

    private Dyeing() {}

    /** Recolour the block at {@code pos} (and its other half, for beds and
     *  doors). A block entity that {@link HoseDyeing} can dye is dyed in place;
     *  otherwise the block is swapped for the same family's block in the new
     *  colour, keeping its shared properties and block entity data. */
    public static void dyeBlock(ServerLevel level, BlockPos pos, DyeColor color) {
        BlockState state = level.getBlockState(pos);
        BlockEntity be = level.getBlockEntity(pos);
        // A block entity that dyes in place wins, and the block is not swapped.
        if (be != null && HoseDyeing.dyeBlockEntity(be, color)) return;
        Block to = recolored(state.getBlock(), color);
        // Null means the block is in no family, or its family has no block in that colour. The
        // same block means it already has that colour.
        if (to == null || to == state.getBlock()) return;
        List<BlockPos> parts = new ArrayList<>(2);
        parts.add(pos);
        BlockPos other = otherPart(state, pos);
        // The other half is only swapped when it is the same block, so an unrelated neighbour at
        // that spot is left alone.
        if (other != null && level.getBlockState(other).is(state.getBlock())) parts.add(other);
        // swap both halves first, THEN update their neighbours
        List<BlockState> placed = new ArrayList<>(parts.size());
        for (BlockPos part : parts) placed.add(swap(level, part, level.getBlockState(part), to));
        for (int i = 0; i < parts.size(); i++) {
            BlockPos part = parts.get(i);
            placed.get(i).updateNeighbourShapes(level, part, 3); // both halves are already swapped, so neighbours see the new blocks
            level.blockUpdated(part, to);
        }
    }

    /**
     * Builds the new colour's state with every property the two blocks share. The state is
     * returned so the caller can run the shape updates once all halves are placed.
     */
    private static BlockState swap(ServerLevel level, BlockPos pos, BlockState state, Block to) {
        BlockState transmuted = to.defaultBlockState();
        for (Property<?> property : state.getProperties()) {
            // setValue rejects a property the target block lacks, so only shared properties are
            // copied.
            if (transmuted.hasProperty(property)) transmuted = copy(state, transmuted, property);
        }
        BlockEntity be = level.getBlockEntity(pos);
        // block entity data is saved before the swap and loaded into the new block entity
        CompoundTag preserved = be != null ? be.saveWithoutMetadata(level.registryAccess()) : null;
        level.setBlock(pos, transmuted, 18); // UPDATE_CLIENTS | UPDATE_KNOWN_SHAPE — the caller owns the shape update and the final blockUpdated
        // Data is only restored when the new block also has a block entity; otherwise it is
        // dropped.
        if (preserved != null && level.getBlockEntity(pos) instanceof BlockEntity moved) {
            moved.loadWithComponents(preserved, level.registryAccess());
            moved.setChanged();
        }
        return transmuted;
    }

    /** The other half of a two-block item (bed head/foot, door upper/lower). */
    private static @Nullable BlockPos otherPart(BlockState state, BlockPos pos) {
        if (state.hasProperty(BlockStateProperties.BED_PART)
            && state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
            Direction facing = state.getValue(BlockStateProperties.HORIZONTAL_FACING);
            // Seen from the foot, the head lies in the facing direction. Seen from the head, the
            // foot lies opposite it.
            return pos.relative(state.getValue(BlockStateProperties.BED_PART) == BedPart.FOOT ? facing : facing.getOpposite());
        }
        if (state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)) {
            return state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.LOWER ? pos.above() : pos.below();
        }
        return null;
    }

    /**
     * Binding T lets the value read from one state be written to the other without an unchecked
     * cast.
     */
    private static <T extends Comparable<T>> BlockState copy(BlockState from, BlockState to, Property<T> property) {
        return to.setValue(property, from.getValue(property));
    }

    private static @Nullable Block recolored(Block block, DyeColor color) {
        buildFamilies();
        String name = familyOf.get(block);
        if (name == null) return null;
        return family.getOrDefault(name, Map.of()).get(color);
    }

    private static synchronized void buildFamilies() {
        if (familyOf != null) return;
        Map<Block, String> blocks = new HashMap<>();
        Map<String, Map<DyeColor, Block>> families = new HashMap<>();
        // try longer colour names first
        List<DyeColor> colors = Arrays.stream(DyeColor.values())
            .sorted(Comparator.comparingInt((DyeColor c) -> c.getName().length()).reversed())
            .toList();
        for (Block block : BuiltInRegistries.BLOCK) {
            ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
            // Plain blocks match on the full id including namespace, so only the listed vanilla
            // ids qualify.
            String plain = PLAIN.get(id.toString());
            if (plain != null) {
                blocks.put(block, plain);
                continue;
            }
            for (DyeColor color : colors) {
                String prefix = color.getName() + "_";
                // Only the path is checked, so a block from any namespace named like "red_wool"
                // joins the family too.
                if (!id.getPath().startsWith(prefix)) continue;
                String rest = id.getPath().substring(prefix.length());
                // The first colour prefix that matches decides, so each block belongs to at most
                // one colour.
                if (!FAMILIES.contains(rest)) break; // not a dyeable family — leave the block alone
                blocks.put(block, rest);
                // putIfAbsent keeps the first block in registry order as the target when several
                // blocks share a family and colour.
                families.computeIfAbsent(rest, r -> new EnumMap<>(DyeColor.class)).putIfAbsent(color, block);
                break;
            }
        }
        family = families;
        familyOf = blocks;
    }

    /** Dye a disc of blocks within {@code radius} of {@code hit} in the plane
     *  of {@code face}, the layer one step out along {@code face}, and the
     *  entities in that area. */
    public static void dyePatch(ServerLevel level, BlockPos hit, Direction face, int radius, DyeColor color) {
        Direction.Axis axis = face.getAxis();
        // For radius 2 the limit is 6: (2,1) gives 5 and is kept, (2,2) gives 8 and is skipped.
        // Radius 0 dyes only the hit block.
        int limit = radius * radius + radius; // r² + r rounds the disc's edge
        for (int a = -radius; a <= radius; a++) {
            for (int b = -radius; b <= radius; b++) {
                if (a * a + b * b > limit) continue;
                // a and b run over the two axes lying in the face's plane.
                BlockPos pos = switch (axis) {
                    case X -> hit.offset(0, a, b);
                    case Y -> hit.offset(a, 0, b);
                    case Z -> hit.offset(a, b, 0);
                };
                dyeBlock(level, pos, color);
                dyeBlock(level, pos.relative(face), color);
            }
        }
        // A unit box around the hit block, grown 1 along the face axis and radius + 0.5 across it,
        // then shifted one block out along the face. For radius 2 it spans 6 blocks across and 3
        // deep.
        AABB area = new AABB(hit).inflate(
            axis == Direction.Axis.X ? 1 : radius + 0.5,
            axis == Direction.Axis.Y ? 1 : radius + 0.5,
            axis == Direction.Axis.Z ? 1 : radius + 0.5
        ).move(face.getStepX(), face.getStepY(), face.getStepZ());
        for (Entity entity : level.getEntities((Entity) null, area, e -> !e.isSpectator())) dyeEntity(entity, color);
    }

    /** Dye every block face touching {@code pos}. */
    public static void dyeTouching(ServerLevel level, BlockPos pos, DyeColor color) {
        for (Direction direction : Direction.values()) dyeBlock(level, pos.relative(direction), color);
    }

    /** Dye a living thing or a dropped item in place. Covers sheep, tamed wolf
     *  and cat collars, shulkers, dropped items and worn armour. */
    public static void dyeEntity(Entity entity, DyeColor color) {
        // Only one body recolour applies per call, chosen in this order. Each branch skips
        // entities already in the colour. Worn armour is handled below for every living entity,
        // sheep included.
        if (entity instanceof Sheep sheep && !sheep.isSheared() && sheep.getColor() != color) {
            sheep.setColor(color);
        } else if (entity instanceof Wolf wolf && wolf.isTame() && wolf.getCollarColor() != color) {
            ((WolfCollarAccessor) wolf).simulatedhoses$setCollarColor(color);
        } else if (entity instanceof Cat cat && cat.isTame() && cat.getCollarColor() != color) {
            ((CatCollarAccessor) cat).simulatedhoses$setCollarColor(color);
        } else if (entity instanceof Shulker shulker && shulker.getVariant().orElse(null) != color) {
            shulker.setVariant(Optional.of(color));
        } else if (entity instanceof ItemEntity item) {
            ItemStack stack = dyeStack(item.getItem(), color);
            // The identity check depends on dyeStack returning the same instance when nothing
            // changed.
            if (stack != item.getItem()) item.setItem(stack);
        }
        if (entity instanceof LivingEntity living) {
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                if (!slot.isArmor()) continue;
                ItemStack armor = living.getItemBySlot(slot);
                ItemStack dyed = dyeStack(armor, color);
                if (dyed != armor) living.setItemSlot(slot, dyed);
            }
        }
    }

    /** Recolour by stack identity: dyeable gear re-tints, the super soaker and
     *  copper fluid backtank take a colour component, block items step over to
     *  the new colour family. Returns the same stack when nothing changes,
     *  otherwise a recoloured copy. */
    public static ItemStack dyeStack(ItemStack stack, DyeColor color) {
        if (stack.isEmpty()) return stack;
        if (stack.is(ItemTags.DYEABLE)) {
            // The mask keeps only the 24 colour bits, dropping the alpha byte of the diffuse
            // colour.
            int rgb = color.getTextureDiffuseColor() & 0xFFFFFF;
            DyedItemColor current = stack.get(DataComponents.DYED_COLOR);
            if (current != null && current.rgb() == rgb) return stack;
            ItemStack dyed = stack.copy();
            // An existing tooltip setting is kept. A stack dyed for the first time shows it.
            dyed.set(DataComponents.DYED_COLOR, new DyedItemColor(rgb, current == null || current.showInTooltip()));
            return dyed;
        }
        // modded items: only recoloured when HoseDyeing reports its mod loaded
        if (HoseDyeing.isLoaded() && stack.is(HoseItems.SUPER_SOAKER.get())) return recolor(stack, HoseDataComponents.SOAKER_COLOR.get(), color);
        if (HoseDyeing.isLoaded() && stack.is(HoseItems.COPPER_FLUID_BACKTANK.get())) return recolor(stack, HoseDataComponents.BACKTANK_COLOR.get(), color);
        if (stack.getItem() instanceof BlockItem item) {
            Block to = recolored(item.getBlock(), color);
            // transmuteCopy keeps the count and components on the new item. Nothing changes when
            // the new block maps to the same item.
            if (to != null && to != item.getBlock() && to.asItem() != item) return stack.transmuteCopy(to.asItem(), stack.getCount());
        }
        return stack;
    }

    /** Colour-component stamp on a copy; a stack already in that colour is
     *  returned as is. */
    private static ItemStack recolor(ItemStack stack, DataComponentType<DyeColor> component, DyeColor color) {
        if (stack.get(component) == color) return stack;
        ItemStack dyed = stack.copy();
        dyed.set(component, color);
        return dyed;
    }

    public static void onEntityTick(EntityTickEvent.Post event) {
        Entity entity = event.getEntity();
        Level level = entity.level();
        // Dyeing runs on the server only.
        if (level.isClientSide) return;
        // stagger contact reads by entity id so each entity is sampled once per interval
        if ((entity.tickCount + entity.getId()) % CONTACT_INTERVAL != 0) return;
        DyeColor color = colorAt(level, entity.blockPosition());
        // The feet are checked first, then the eyes, so contact counts when only the head is in
        // paint.
        if (color == null) color = colorAt(level, BlockPos.containing(entity.getEyePosition()));
        if (color != null) dyeEntity(entity, color);
    }

    private static @Nullable DyeColor colorAt(Level level, BlockPos pos) {
        FluidState state = level.getFluidState(pos);
        return state.isEmpty() ? null : PaintColors.of(state.getType());
    }
}
