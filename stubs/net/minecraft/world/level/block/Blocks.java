// Stand-in for Minecraft's Blocks: the vanilla blocks this mod and its libraries name, registered under minecraft:.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

public final class Blocks {
    /**
     * AIR, MUD, FARMLAND, SPONGE and WET_SPONGE are plain Block here and FIRE is BaseFireBlock, so
     * they lack the behaviour of vanilla's AirBlock, MudBlock, FarmBlock, SpongeBlock,
     * WetSpongeBlock and FireBlock.
     */
    public static final Block AIR = register("air", new Block(Properties.of().replaceable().noCollission().noLootTable().air()));
    public static final Block ANDESITE = register("andesite", new Block(Properties.of().mapColor(MapColor.STONE).strength(1.5F, 6.0F)));
    public static final Block COBBLESTONE = register("cobblestone", new Block(Properties.of().mapColor(MapColor.STONE).strength(2.0F, 6.0F)));
    public static final Block OBSIDIAN = register("obsidian", new Block(Properties.of().strength(50.0F, 1200.0F)));
    public static final Block MUD = register("mud", new Block(Properties.of().strength(0.5F)));
    public static final Block FARMLAND = register("farmland", new Block(Properties.of().strength(0.6F)));
    public static final Block SPONGE = register("sponge", new Block(Properties.of().strength(0.6F)));
    public static final Block WET_SPONGE = register("wet_sponge", new Block(Properties.of().strength(0.6F)));
    public static final Block NETHERITE_BLOCK = register("netherite_block", new Block(Properties.of().strength(50.0F, 1200.0F).sound(SoundType.NETHERITE_BLOCK)));
    public static final Block COPPER_BLOCK = register("copper_block", new WeatheringCopperFullBlock(Properties.of().mapColor(MapColor.COLOR_ORANGE).strength(3.0F, 6.0F).sound(SoundType.COPPER)));
    public static final Block EXPOSED_COPPER = register("exposed_copper", new WeatheringCopperFullBlock(Properties.ofFullCopy(COPPER_BLOCK)));
    public static final Block WEATHERED_COPPER = register("weathered_copper", new WeatheringCopperFullBlock(Properties.ofFullCopy(COPPER_BLOCK)));
    public static final Block OXIDIZED_COPPER = register("oxidized_copper", new WeatheringCopperFullBlock(Properties.ofFullCopy(COPPER_BLOCK)));
    public static final Block REDSTONE_BLOCK = register("redstone_block", new PoweredBlock(Properties.of().mapColor(MapColor.FIRE).strength(5.0F, 6.0F)));
    public static final Block WATER = register("water", new LiquidBlock(Fluids.WATER, Properties.of().mapColor(MapColor.WATER).replaceable().noCollission().strength(100.0F).pushReaction(PushReaction.DESTROY).noLootTable().liquid().sound(SoundType.EMPTY)));
    public static final Block LAVA = register("lava", new LiquidBlock(Fluids.LAVA, Properties.of().mapColor(MapColor.FIRE).lightLevel(s -> 15).replaceable().noCollission().strength(100.0F).pushReaction(PushReaction.DESTROY).noLootTable().liquid().sound(SoundType.EMPTY)));
    public static final Block WHITE_WOOL = register("white_wool", new Block(Properties.of().mapColor(MapColor.SNOW).strength(0.8F)));
    public static final Block PURPLE_WOOL = register("purple_wool", new Block(Properties.of().mapColor(MapColor.COLOR_PURPLE).strength(0.8F)));
    public static final Block WHEAT = register("wheat", new CropBlock(Properties.of().noCollission().strength(0.0F).pushReaction(PushReaction.DESTROY)));
    public static final Block FIRE = register("fire", new BaseFireBlock(Properties.of().mapColor(MapColor.FIRE).lightLevel(s -> 15).replaceable().noCollission().strength(0.0F).pushReaction(PushReaction.DESTROY)));

    private Blocks() {
    }

    private static Block register(String name, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(name), block);
    }
}
