// Stand-in for Iron's Spells SyncedSpellData: a player's learned spells, the same object the client reads (its sync is instant here).
package io.redspace.ironsspellbooks.capabilities.magic;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import io.redspace.ironsspellbooks.api.spells.AbstractSpell;

import net.minecraft.resources.ResourceLocation;

public class SyncedSpellData {
    private static final Map<UUID, SyncedSpellData> BY_PLAYER = new HashMap<>();
    private final Set<ResourceLocation> learnedSpells = new HashSet<>();

    public static SyncedSpellData of(UUID playerId) {
        return BY_PLAYER.computeIfAbsent(playerId, id -> new SyncedSpellData());
    }

    public boolean isSpellLearned(AbstractSpell spell) {
        return learnedSpells.contains(spell.getSpellResource());
    }

    public void learnSpell(AbstractSpell spell) {
        learnedSpells.add(spell.getSpellResource());
    }
}
