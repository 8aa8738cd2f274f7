// Stand-in for Iron's Spells ComponentRegistry: the item component that holds spells.
package io.redspace.ironsspellbooks.registries;

import io.redspace.ironsspellbooks.api.spells.ISpellContainer;

import net.minecraft.core.component.DataComponentType;

public final class ComponentRegistry {
    public static final DataComponentType<ISpellContainer> SPELL_CONTAINER = new DataComponentType<>("irons_spellbooks:spell_container");

    private ComponentRegistry() {
    }
}
