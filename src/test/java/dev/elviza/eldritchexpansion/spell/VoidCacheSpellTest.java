/*
 * Checks that casting void_cache at level 1 gathers the loose items dropped near the player into a
 * VoidCacheMenu, merging equal items up to a full stack and leaving the distant gunpowder in the
 * world. It then checks that the same contents show again when the spell is cast after the menu is
 * closed and 101 ticks pass.
 */
package dev.elviza.eldritchexpansion.spell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.elviza.eldritchexpansion.ModFixture;
import dev.elviza.eldritchexpansion.forge.VoidCacheMenu;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

class VoidCacheSpellTest extends ModFixture {
    /**
     * Drops the stack as a loose item at height 64 and z 0.5, so the drops differ only in x.
     */
    private ItemEntity drop(ItemStack stack, double x) {
        ItemEntity item = new ItemEntity(level, x, 64, 0.5, stack);
        level.addFreshEntity(item);
        return item;
    }

    @Test
    void castAbsorbsNearbyItemsIntoTheCacheWhichKeepsItsContents() {
        drop(new ItemStack(Items.BONE, 10), 3.5);
        drop(new ItemStack(Items.BONE, 60), -3.5);
        drop(new ItemStack(Items.STRING, 5), 6.5);
        ItemEntity far = drop(new ItemStack(Items.GUNPOWDER, 2), 20.5);

        assertTrue(cast("void_cache", 1));
        VoidCacheMenu menu = assertInstanceOf(VoidCacheMenu.class, player.containerMenu);
        // 10 + 60 bones make 70: slot 0 is filled to 64, the remaining 6 go to slot 1, and the
        // string comes after them in slot 2.
        assertEquals(64, menu.getSlot(0).getItem().getCount(), "the second bone stack tops up the first slot");
        assertEquals(6, menu.getSlot(1).getItem().getCount());
        assertTrue(menu.getSlot(2).getItem().is(Items.STRING));
        // Only the gunpowder entity is left within 30 blocks of the player's box, so the absorbed
        // drops must have been removed from the world, not copied.
        assertEquals(java.util.List.of(far), level.getEntitiesOfClass(ItemEntity.class, player.getBoundingBox().inflate(30)));

        player.closeContainer();
        tick(101);
        assertTrue(cast("void_cache", 1));
        VoidCacheMenu reopened = assertInstanceOf(VoidCacheMenu.class, player.containerMenu);
        assertEquals(64, reopened.getSlot(0).getItem().getCount());
        assertTrue(reopened.getSlot(2).getItem().is(Items.STRING));
    }
}
