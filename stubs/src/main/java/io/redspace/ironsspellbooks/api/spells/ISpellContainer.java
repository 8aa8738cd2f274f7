// Stand-in for Iron's Spells ISpellContainer: the spells an item (a spellbook or staff) holds.
package io.redspace.ironsspellbooks.api.spells;

import io.redspace.ironsspellbooks.registries.ComponentRegistry;

import net.minecraft.world.item.ItemStack;

public interface ISpellContainer {
    SpellData getSpellAtIndex(int index);

    boolean isEmpty();

    static boolean isSpellContainer(ItemStack stack) {
        return stack != null && stack.has(ComponentRegistry.SPELL_CONTAINER);
    }

    static ISpellContainer get(ItemStack stack) {
        return stack.get(ComponentRegistry.SPELL_CONTAINER);
    }
}
