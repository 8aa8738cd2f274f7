// Stand-in for NeoForge's BlockEvent: BreakEvent comes before a player breaks a block; cancelling keeps it.
package net.neoforged.neoforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class BlockEvent extends Event {
    private final BlockPos pos;

    /**
     * Level and state are dropped, so there is no getLevel or getState as NeoForge's BlockEvent
     * has.
     */
    protected BlockEvent(Level level, BlockPos pos, BlockState state) {
        this.pos = pos;
    }

    public BlockPos getPos() { return pos; }

    public static class BreakEvent extends BlockEvent implements ICancellableEvent {
        private final Player player;

        public BreakEvent(Level level, BlockPos pos, BlockState state, Player player) {
            super(level, pos, state);
            this.player = player;
        }

        public Player getPlayer() { return player; }
    }
}
