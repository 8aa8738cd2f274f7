// Stand-in for Iron's Spells SyncedSpellData: the spells a player has learned.
package io.redspace.ironsspellbooks.capabilities.magic;

import java.util.HashSet;
import java.util.Set;

import io.redspace.ironsspellbooks.api.spells.AbstractSpell;

import net.minecraft.resources.ResourceLocation;

public class SyncedSpellData {
    private final Set<ResourceLocation> learnedSpells = new HashSet<>();

    public boolean isSpellLearned(AbstractSpell spell) {
        return learnedSpells.contains(spell.getSpellResource());
    }

    public void learnSpell(AbstractSpell spell) {
        learnedSpells.add(spell.getSpellResource());
    }
}
