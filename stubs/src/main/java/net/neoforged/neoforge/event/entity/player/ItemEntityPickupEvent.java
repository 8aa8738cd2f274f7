// Stand-in for NeoForge's ItemEntityPickupEvent: Post follows a player picking up an item entity.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;

public abstract class ItemEntityPickupEvent extends Event {
    private final Player player;

    /**
     * The item entity is dropped, so there is no getItemEntity as NeoForge's event has.
     */
    protected ItemEntityPickupEvent(Player player, ItemEntity item) {
        this.player = player;
    }

    public Player getPlayer() { return player; }

    public static class Post extends ItemEntityPickupEvent {
        public Post(Player player, ItemEntity item, ItemStack originalStack) {
            super(player, item);
        }
    }
}
