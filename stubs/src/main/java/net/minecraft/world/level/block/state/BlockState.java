// Stand-in for Minecraft's BlockState: a block with no properties; no fluids exist here.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    private final Block block;

    public BlockState(Block block) {
        this.block = block;
    }

    public Block getBlock() { return block; }
    public boolean is(Block other) { return block == other; }
    public boolean is(TagKey<Block> tag) { return block.isIn(tag); }
    public boolean isAir() { return block == Blocks.AIR; }
    public boolean blocksMotion() { return block.isSolid(); }
    public boolean liquid() { return false; }
    public boolean hasBlockEntity() { return block instanceof net.minecraft.world.level.block.EntityBlock; }
    public boolean isRandomlyTicking() { return false; }
    public FluidState getFluidState() { return FluidState.EMPTY; }
    /** Fire stands only on a solid block. */
    public boolean canSurvive(Level level, BlockPos pos) {
        // Any non-solid block, air too, needs a motion-blocking block below; in Minecraft each
        // block sets this and air always survives.
        return !block.isSolid() ? level.getBlockState(pos.below()).blocksMotion() : true;
    }

    public float getDestroySpeed(Level level, BlockPos pos) { return block.getDestroySpeed(); }
    public boolean isFaceSturdy(Level level, BlockPos pos, Direction face) { return block.isSolid(); }
    public VoxelShape getCollisionShape(Level level, BlockPos pos) { return block.isSolid() ? Shapes.block() : Shapes.empty(); }

    /**
     * Does nothing, unlike Minecraft's per-block random ticks.
     */
    public void randomTick(net.minecraft.server.level.ServerLevel level, BlockPos pos, net.minecraft.util.RandomSource random) {
    }
}
