// Stand-in for Minecraft's Block: solid or not, how hard to break, its tags; it drops its own item.
package net.minecraft.world.level.block;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class Block implements ItemLike {
    private final boolean solid;
    private final float destroySpeed;
    private final Set<TagKey<Block>> tags;
    private final BlockState defaultState;

    @SafeVarargs
    public Block(boolean solid, float destroySpeed, TagKey<Block>... tags) {
        this.solid = solid;
        this.destroySpeed = destroySpeed;
        this.tags = Set.of(tags);
        this.defaultState = new BlockState(this);
    }

    public boolean isSolid() { return solid; }
    public float getDestroySpeed() { return destroySpeed; }
    public boolean isIn(TagKey<Block> tag) { return tags.contains(tag); }
    public BlockState defaultBlockState() { return defaultState; }

    @Override
    public Item asItem() {
        return BuiltInRegistries.ITEM.get(BuiltInRegistries.BLOCK.getKey(this));
    }

    public static int getId(BlockState state) {
        // Indexes the block's key in the registry key set; Minecraft's getId numbers block states
        // through its state registry.
        return BuiltInRegistries.BLOCK.keySet().stream().toList().indexOf(BuiltInRegistries.BLOCK.getKey(state.getBlock()));
    }

    public void playerDestroy(Level level, Player player, BlockPos pos, BlockState state, BlockEntity blockEntity, ItemStack tool) {
        // Only drops; Minecraft's version also awards the mined stat and adds food exhaustion.
        dropResources(state, level, pos, blockEntity, player, tool);
    }

    /** The block's item at its centre; an ore drops one more per Fortune level, at random. */
    public static void dropResources(BlockState state, Level level, BlockPos pos, BlockEntity blockEntity, Entity breaker, ItemStack tool) {
        if (!(level instanceof ServerLevel) || state.getBlock().asItem() == null) {
            return;
        }
        // Minecraft uses loot tables; here the drop is always the block's own item, at the centre.
        int count = 1;
        if (state.is(net.neoforged.neoforge.common.Tags.Blocks.ORES)) {
            count += level.random.nextInt(EnchantmentHelper.getItemEnchantmentLevel(level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(Enchantments.FORTUNE), tool) + 1);
        }
        level.addFreshEntity(new ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, new ItemStack(state.getBlock().asItem(), count)));
    }
}
