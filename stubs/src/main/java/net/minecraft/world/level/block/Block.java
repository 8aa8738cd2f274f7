// Stand-in for Minecraft's Block: only whether it is solid.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private final boolean solid;
    private final BlockState defaultState;

    public Block(boolean solid) {
        this.solid = solid;
        this.defaultState = new BlockState(this);
    }

    public boolean isSolid() {
        return solid;
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }
}
