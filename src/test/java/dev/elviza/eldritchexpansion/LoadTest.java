/*
 * Checks, once the shared fixture has loaded the mod, that its registrations are visible: the
 * enabled spells in the mod's namespace, the void cache menu type, and the payload ids registered
 * in each direction.
 */
package dev.elviza.eldritchexpansion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.redspace.ironsspellbooks.api.registry.SpellRegistry;

import net.minecraft.core.registries.BuiltInRegistries;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.junit.jupiter.api.Test;

class LoadTest extends ModFixture {
    @Test
    void loadedModRegistersItsSpellsMenuAndPayloads() {
        // 23 matches the number of research buttons that ClientTest expects, so adding or removing
        // a spell changes both counts.
        assertEquals(23, SpellRegistry.getEnabledSpells().stream()
                .filter(spell -> spell.getSpellResource().getNamespace().equals(EldritchExpansion.MOD_ID)).count());
        assertTrue(BuiltInRegistries.MENU.containsKey(EldritchExpansion.id("void_cache")));
        assertTrue(PayloadRegistrar.TO_SERVER.containsKey(EldritchExpansion.id("learn_eldritch_spell")));
        assertTrue(PayloadRegistrar.TO_CLIENT.keySet().containsAll(java.util.List.of(
                EldritchExpansion.id("open_eldritch_research_screen"), EldritchExpansion.id("skyfall_celestial_state"))));
    }
}
