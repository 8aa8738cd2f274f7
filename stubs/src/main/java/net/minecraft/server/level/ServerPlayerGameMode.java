// Stand-in for Minecraft's ServerPlayerGameMode: a player breaking a block and using an item.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

public class ServerPlayerGameMode {
    private final ServerPlayer player;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    /**
     * BlockEvent.BreakEvent first; unless cancelled the block breaks, drops its item for a
     * survival player, and a damageable tool in the main hand wears by one.
     */
    public boolean destroyBlock(BlockPos pos) {
        Level level = player.level();
        BlockState state = level.getBlockState(pos);
        if (state.isAir() || NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, player)).isCanceled()) {
            return false;
        }
        boolean destroyed = level.destroyBlock(pos, !player.isCreative(), player);
        ItemStack tool = player.getMainHandItem();
        if (destroyed && !player.isCreative() && tool.isDamageableItem()) {
            // Always one point here; in Minecraft, Unbreaking can spare the tool this wear.
            tool.setDamageValue(tool.getDamageValue() + 1);
            if (tool.getDamageValue() >= tool.getMaxDamage()) {
                tool.shrink(1);
            }
        }
        return destroyed;
    }

    /** A right-click with an item: PlayerInteractEvent.RightClickItem decides; nothing else happens here. */
    public InteractionResult useItem(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand) {
        PlayerInteractEvent.RightClickItem event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, hand));
        return event.isCanceled() ? event.getCancellationResult() : InteractionResult.PASS;
    }

    /** A right-click on a block: PlayerInteractEvent.RightClickBlock decides; nothing else happens here. */
    public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        PlayerInteractEvent.RightClickBlock event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, hand, hit.getBlockPos(), hit));
        return event.isCanceled() ? event.getCancellationResult() : InteractionResult.PASS;
    }
}
