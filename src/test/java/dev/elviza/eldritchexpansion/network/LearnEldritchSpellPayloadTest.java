/*
 * Sends LearnEldritchSpellPayload the way the client would, then checks the fixture's player. Two
 * things are read back: whether the spell is in the synced learned set, and how many eldritch
 * pages remain in the hand the payload names. Refused requests change neither. A newly learned
 * spell costs one page, except in creative mode, and a repeat costs none.
 */
package dev.elviza.eldritchexpansion.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.elviza.eldritchexpansion.ModFixture;

import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.registries.ItemRegistry;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

class LearnEldritchSpellPayloadTest extends ModFixture {
    /**
     * Reads the learned flag for a spell id from the player's synced magic data.
     */
    private boolean learned(String spellId) {
        return MagicData.getPlayerMagicData(player).getSyncedData().isSpellLearned(SpellRegistry.getSpell(spellId));
    }

    private void send(InteractionHand hand, String spellId) {
        PacketDistributor.sendToServer(new LearnEldritchSpellPayload(hand, spellId));
    }

    @Test
    void learningFromAPageSentByTheClientUsesOnePage() {
        // Two pages sit in the main hand, and learning skyfall leaves one.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ItemRegistry.ELDRITCH_PAGE.get(), 2));

        send(InteractionHand.MAIN_HAND, "eldritch_expansion:skyfall");

        assertTrue(learned("eldritch_expansion:skyfall"));
        assertEquals(1, player.getMainHandItem().getCount());
    }

    @Test
    void refusedRequestsChangeNothingAndCreativeKeepsThePage() {
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ItemRegistry.ELDRITCH_PAGE.get(), 1));

        // The page is in the main hand, so an off-hand request is refused, and an unknown id is
        // refused as well. Neither learns gravehook nor uses the page.
        send(InteractionHand.OFF_HAND, "eldritch_expansion:gravehook");
        send(InteractionHand.MAIN_HAND, "eldritch_expansion:no_such_spell");
        assertFalse(learned("eldritch_expansion:gravehook"));
        assertEquals(1, player.getMainHandItem().getCount());

        // The first valid request uses the only page. A second request for the same spell leaves
        // the new page untouched.
        send(InteractionHand.MAIN_HAND, "eldritch_expansion:gravehook");
        assertTrue(player.getMainHandItem().isEmpty(), "one page for the lesson");
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ItemRegistry.ELDRITCH_PAGE.get(), 1));
        send(InteractionHand.MAIN_HAND, "eldritch_expansion:gravehook");
        assertEquals(1, player.getMainHandItem().getCount(), "none for the repeat");

        // In creative mode the spell is learned and the page count stays at 1.
        player.setGameMode(GameType.CREATIVE);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ItemRegistry.ELDRITCH_PAGE.get(), 1));
        send(InteractionHand.MAIN_HAND, "eldritch_expansion:skyfall");
        assertTrue(learned("eldritch_expansion:skyfall"));
        assertEquals(1, player.getMainHandItem().getCount());
    }
}
