// Stand-in for Minecraft's BlockTags.
package net.minecraft.tags;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    public static final TagKey<Block> BASE_STONE_OVERWORLD = of("base_stone_overworld");
    public static final TagKey<Block> LOGS = of("logs");
    public static final TagKey<Block> PLANKS = of("planks");

    private BlockTags() {
    }

    private static TagKey<Block> of(String name) {
        return new TagKey<>(ResourceLocation.withDefaultNamespace(name));
    }
}
