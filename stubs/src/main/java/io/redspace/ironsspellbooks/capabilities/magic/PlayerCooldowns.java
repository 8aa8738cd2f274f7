// Stand-in for Iron's Spells PlayerCooldowns: ticks left per spell.
package io.redspace.ironsspellbooks.capabilities.magic;

import java.util.HashMap;
import java.util.Map;

import io.redspace.ironsspellbooks.api.spells.AbstractSpell;

public class PlayerCooldowns {
    private final Map<String, Integer> remaining = new HashMap<>();

    public void addCooldown(AbstractSpell spell, int ticks) {
        remaining.put(spell.getSpellId(), ticks);
    }

    public boolean isOnCooldown(AbstractSpell spell) {
        return remaining.getOrDefault(spell.getSpellId(), 0) > 0;
    }

    public int getCooldownRemaining(AbstractSpell spell) {
        return remaining.getOrDefault(spell.getSpellId(), 0);
    }

    public void tick(int ticks) {
        remaining.replaceAll((id, left) -> left - ticks);
        remaining.values().removeIf(left -> left <= 0);
    }
}
