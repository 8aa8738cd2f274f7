package dev.elviza.eldritchexpansion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.elviza.eldritchexpansion.client.EldritchResearchScreen;

import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.registries.ItemRegistry;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.junit.jupiter.api.Test;

class LoadTest extends ModFixture {
    @Test
    void loadedModRegistersItsSpellsMenuPayloadsAndListenersOnBothSides() {
        assertEquals(23, SpellRegistry.getEnabledSpells().stream()
                .filter(spell -> spell.getSpellResource().getNamespace().equals(EldritchExpansion.MOD_ID)).count());
        assertTrue(BuiltInRegistries.MENU.containsKey(EldritchExpansion.id("void_cache")));
        assertTrue(PayloadRegistrar.TO_SERVER.containsKey(EldritchExpansion.id("learn_eldritch_spell")));
        assertTrue(PayloadRegistrar.TO_CLIENT.keySet().containsAll(java.util.List.of(
                EldritchExpansion.id("open_eldritch_research_screen"), EldritchExpansion.id("skyfall_celestial_state"))));

        // A game-bus event on the server reaches the runtime manager, whose payload reaches the
        // client's receiver.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ItemRegistry.ELDRITCH_PAGE.get()));
        player.gameMode.useItem(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND);
        assertInstanceOf(EldritchResearchScreen.class, Minecraft.getInstance().screen);
    }
}
