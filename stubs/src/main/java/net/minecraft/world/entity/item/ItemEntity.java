// Stand-in for Minecraft's ItemEntity: a stack lying in the world, with a pickup delay.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;

public class ItemEntity extends Entity {
    private ItemStack item = ItemStack.EMPTY;
    private int pickupDelay;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack item) {
        this(EntityType.ITEM, level);
        setPos(x, y, z);
        this.item = item;
    }

    public ItemStack getItem() { return item; }
    public void setItem(ItemStack item) { this.item = item; }
    public void setDefaultPickUpDelay() { pickupDelay = 10; }
    public void setPickUpDelay(int ticks) { pickupDelay = ticks; }
    public boolean hasPickUpDelay() { return pickupDelay > 0; }

    /** The stand-in's items never despawn, so this changes nothing. */
    public void setUnlimitedLifetime() { }

    /** Picked up when the delay is over: what fits goes into the inventory, then ItemEntityPickupEvent.Post. */
    @Override
    public void playerTouch(Player player) {
        // Unlike NeoForge, no ItemEntityPickupEvent.Pre is posted first and no target owner is
        // checked.
        if (hasPickUpDelay() || item.isEmpty()) {
            return;
        }
        ItemStack original = item.copy();
        // The game also plays the pickup animation and counts the pickup stat, and this stub does
        // neither.
        if (player.getInventory().add(item)) {
            NeoForge.EVENT_BUS.post(new ItemEntityPickupEvent.Post(player, this, original));
            if (item.isEmpty()) {
                discard();
            }
        }
    }

    @Override
    protected double getDefaultGravity() {
        return 0.04;
    }

    @Override
    public void tick() {
        super.tick();
        if (pickupDelay > 0 && pickupDelay != 32767) {
            pickupDelay--;
        }
        if (item.isEmpty()) {
            discard();
        }
    }
}
