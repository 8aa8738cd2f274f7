// Stand-in for NeoForge's ItemFishedEvent: the loot a reeled-in hook brings, before it is handed out; it holds a copy of the list.
package net.neoforged.neoforge.event.entity.player;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.ICancellableEvent;

public class ItemFishedEvent extends PlayerEvent implements ICancellableEvent {
    private final List<ItemStack> stacks;

    /**
     * Rod damage and hook are dropped; NeoForge keeps them.
     */
    public ItemFishedEvent(List<ItemStack> stacks, int rodDamage, FishingHook hook) {
        super(hook.getPlayerOwner());
        this.stacks = new ArrayList<>(stacks);
    }

    public List<ItemStack> getDrops() { return stacks; }
}
