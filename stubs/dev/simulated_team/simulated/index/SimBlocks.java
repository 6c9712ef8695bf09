// Stand-in for Simulated's block index: its auger shaft (block entity type, stress impact) and redstone magnet item, registered at the host's start.
package dev.simulated_team.simulated.index;

import com.simibubi.create.api.stress.BlockStressValues;

import dev.simulated_team.simulated.content.blocks.auger_shaft.AugerShaftBlock;
import dev.simulated_team.simulated.content.blocks.auger_shaft.AugerShaftBlockEntity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class SimBlocks {
    public static AugerShaftBlock AUGER_SHAFT;
    public static BlockEntityType<AugerShaftBlockEntity> AUGER_SHAFT_BLOCK_ENTITY;

    private SimBlocks() {
    }

    /** What Simulated registers for its auger shaft and magnet when it loads. */
    public static void register() {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("simulated", "auger_shaft");
        AUGER_SHAFT = Registry.register(BuiltInRegistries.BLOCK, id, new AugerShaftBlock(BlockBehaviour.Properties.of(), () -> AUGER_SHAFT_BLOCK_ENTITY));
        AUGER_SHAFT_BLOCK_ENTITY = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, id,
                BlockEntityType.Builder.<AugerShaftBlockEntity>of((pos, state) -> new AugerShaftBlockEntity(AUGER_SHAFT_BLOCK_ENTITY, pos, state), AUGER_SHAFT).build(null));
        BlockStressValues.IMPACTS.register(AUGER_SHAFT, () -> 4.0);
        Registry.register(BuiltInRegistries.ITEM, ResourceLocation.fromNamespaceAndPath("simulated", "redstone_magnet"), new Item(new Item.Properties()));
    }
}
