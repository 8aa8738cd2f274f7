// Stand-in for Minecraft's FishingHook: reeling in hands the catch to its angler through ItemFishedEvent.
package net.minecraft.world.entity.projectile;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemFishedEvent;

public class FishingHook extends Projectile {
    private final List<ItemStack> catchOnLine = new ArrayList<>();

    public FishingHook(Player player, Level level, int luck, int lureSpeed) {
        super(EntityType.FISHING_BOBBER, level);
        setOwner(player);
        setPos(player.getX(), player.getEyeY(), player.getZ());
    }

    public Player getPlayerOwner() {
        return (Player) getOwner();
    }

    /** What bit: the stand-in has no loot tables, so the catch is put on the line by whoever plays. */
    public void hook(ItemStack caught) {
        catchOnLine.add(caught);
    }

    /**
     * Reels in: the catch, after ItemFishedEvent, lands at the angler's feet. The event holds a copy of
     * the list, so what a listener adds to it is not spawned. Answers the rod damage.
     */
    public int retrieve(ItemStack rod) {
        if (catchOnLine.isEmpty()) {
            discard();
            return 0;
        }
        List<ItemStack> caught = new ArrayList<>(catchOnLine);
        ItemFishedEvent event = NeoForge.EVENT_BUS.post(new ItemFishedEvent(caught, 1, this));
        catchOnLine.clear();
        discard();
        // NeoForge answers the event's rod damage, canceled or not; here it is ignored.
        if (event.isCanceled()) {
            return 0;
        }
        Player player = getPlayerOwner();
        for (ItemStack stack : caught) {
            level.addFreshEntity(new ItemEntity(level, player.getX(), player.getY(), player.getZ(), stack));
        }
        return 1;
    }
}
