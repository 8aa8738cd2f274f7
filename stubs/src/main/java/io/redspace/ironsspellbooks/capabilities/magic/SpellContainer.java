// Stand-in for Iron's Spells SpellContainer: spells by slot.
package io.redspace.ironsspellbooks.capabilities.magic;

import java.util.Arrays;

import io.redspace.ironsspellbooks.api.spells.ISpellContainer;
import io.redspace.ironsspellbooks.api.spells.SpellData;

public class SpellContainer implements ISpellContainer {
    private final SpellData[] slots;

    public SpellContainer(SpellData... slots) {
        this.slots = slots;
    }

    @Override
    public SpellData getSpellAtIndex(int index) {
        return index >= 0 && index < slots.length && slots[index] != null ? slots[index] : SpellData.EMPTY;
    }

    @Override
    public boolean isEmpty() {
        return Arrays.stream(slots).allMatch(s -> s == null || s == SpellData.EMPTY);
    }
}
