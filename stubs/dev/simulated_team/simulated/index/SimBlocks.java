// Stand-in for Simulated's block index: its auger shaft, registered with its block entity type and stress impact at the host's start.
package dev.simulated_team.simulated.index;

import com.simibubi.create.api.stress.BlockStressValues;

import dev.simulated_team.simulated.content.blocks.auger_shaft.AugerShaftBlock;
import dev.simulated_team.simulated.content.blocks.auger_shaft.AugerShaftBlockEntity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class SimBlocks {
    public static AugerShaftBlock AUGER_SHAFT;
    public static BlockEntityType<AugerShaftBlockEntity> AUGER_SHAFT_BLOCK_ENTITY;

    private SimBlocks() {
    }

    /** What Simulated registers for its auger shaft when it loads. */
    public static void register() {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("simulated", "auger_shaft");
        AUGER_SHAFT = Registry.register(BuiltInRegistries.BLOCK, id, new AugerShaftBlock(BlockBehaviour.Properties.of(), () -> AUGER_SHAFT_BLOCK_ENTITY));
        AUGER_SHAFT_BLOCK_ENTITY = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, id,
                BlockEntityType.Builder.<AugerShaftBlockEntity>of((pos, state) -> new AugerShaftBlockEntity(AUGER_SHAFT_BLOCK_ENTITY, pos, state), AUGER_SHAFT).build(null));
        BlockStressValues.IMPACTS.register(AUGER_SHAFT, () -> 4.0);
    }
}
