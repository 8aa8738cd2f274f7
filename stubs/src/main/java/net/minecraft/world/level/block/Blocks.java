// Stand-in for Minecraft's Blocks: the blocks the mod names, each with its block item.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.common.Tags;

public final class Blocks {
    public static final Block AIR = register("air", new Block(false, 0.0F));
    public static final Block STONE = register("stone", new Block(true, 1.5F, BlockTags.BASE_STONE_OVERWORLD));
    public static final Block DEEPSLATE = register("deepslate", new Block(true, 3.0F, BlockTags.BASE_STONE_OVERWORLD));
    public static final Block TUFF = register("tuff", new Block(true, 1.5F, BlockTags.BASE_STONE_OVERWORLD));
    public static final Block COBBLESTONE = register("cobblestone", new Block(true, 2.0F));
    public static final Block COBBLED_DEEPSLATE = register("cobbled_deepslate", new Block(true, 3.5F));
    public static final Block OBSIDIAN = register("obsidian", new Block(true, 50.0F));
    public static final Block NETHERRACK = register("netherrack", new Block(true, 0.4F));
    public static final Block BLACKSTONE = register("blackstone", new Block(true, 1.5F));
    public static final Block BASALT = register("basalt", new Block(true, 1.25F));
    public static final Block END_STONE = register("end_stone", new Block(true, 3.0F));
    /**
     * Plain block: it does not hurt entities standing on it, unlike Minecraft's magma.
     */
    public static final Block MAGMA_BLOCK = register("magma_block", new Block(true, 0.5F));
    public static final Block AMETHYST_BLOCK = register("amethyst_block", new Block(true, 1.5F));
    /**
     * Plain blocks here, so sand and gravel never fall as they do in Minecraft.
     */
    public static final Block SAND = register("sand", new Block(true, 0.5F));
    public static final Block GRAVEL = register("gravel", new Block(true, 0.6F));
    public static final Block CHEST = register("chest", new ChestBlock());
    /**
     * Plain block: it cannot be lit or explode as Minecraft's TNT does.
     */
    public static final Block TNT = register("tnt", new Block(true, 0.0F));
    /**
     * Plain non-solid block: it neither spreads nor burns out as Minecraft's fire does.
     */
    public static final Block FIRE = register("fire", new Block(false, 0.0F));
    public static final Block COAL_ORE = register("coal_ore", new Block(true, 3.0F, Tags.Blocks.ORES));
    public static final Block DEEPSLATE_COAL_ORE = register("deepslate_coal_ore", new Block(true, 4.5F, Tags.Blocks.ORES));
    public static final Block IRON_ORE = register("iron_ore", new Block(true, 3.0F, Tags.Blocks.ORES));
    public static final Block DEEPSLATE_IRON_ORE = register("deepslate_iron_ore", new Block(true, 4.5F, Tags.Blocks.ORES));
    public static final Block COPPER_ORE = register("copper_ore", new Block(true, 3.0F, Tags.Blocks.ORES));
    public static final Block DEEPSLATE_COPPER_ORE = register("deepslate_copper_ore", new Block(true, 4.5F, Tags.Blocks.ORES));
    public static final Block GOLD_ORE = register("gold_ore", new Block(true, 3.0F, Tags.Blocks.ORES));
    public static final Block DEEPSLATE_GOLD_ORE = register("deepslate_gold_ore", new Block(true, 4.5F, Tags.Blocks.ORES));
    public static final Block REDSTONE_ORE = register("redstone_ore", new Block(true, 3.0F, Tags.Blocks.ORES));
    public static final Block DEEPSLATE_REDSTONE_ORE = register("deepslate_redstone_ore", new Block(true, 4.5F, Tags.Blocks.ORES));
    public static final Block EMERALD_ORE = register("emerald_ore", new Block(true, 3.0F, Tags.Blocks.ORES));
    public static final Block DEEPSLATE_EMERALD_ORE = register("deepslate_emerald_ore", new Block(true, 4.5F, Tags.Blocks.ORES));
    public static final Block LAPIS_ORE = register("lapis_ore", new Block(true, 3.0F, Tags.Blocks.ORES));
    public static final Block DEEPSLATE_LAPIS_ORE = register("deepslate_lapis_ore", new Block(true, 4.5F, Tags.Blocks.ORES));
    public static final Block DIAMOND_ORE = register("diamond_ore", new Block(true, 3.0F, Tags.Blocks.ORES));
    public static final Block DEEPSLATE_DIAMOND_ORE = register("deepslate_diamond_ore", new Block(true, 4.5F, Tags.Blocks.ORES));
    public static final Block NETHER_QUARTZ_ORE = register("nether_quartz_ore", new Block(true, 3.0F, Tags.Blocks.ORES));
    public static final Block NETHER_GOLD_ORE = register("nether_gold_ore", new Block(true, 3.0F, Tags.Blocks.ORES));
    public static final Block ANCIENT_DEBRIS = register("ancient_debris", new Block(true, 30.0F, Tags.Blocks.ORES));

    private Blocks() {
    }

    private static Block register(String name, Block block) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace(name);
        if (block != null && !name.equals("air") && !name.equals("fire")) {
            // Block items are made here; Minecraft registers them in Items.
            Registry.register(BuiltInRegistries.ITEM, id, new BlockItem(block, new Item.Properties()));
        }
        return Registry.register(BuiltInRegistries.BLOCK, id, block);
    }
}
