// Stand-in for Iron's Spells SpellRegistry: the spell registry the mod's DeferredRegister fills.
package io.redspace.ironsspellbooks.api.registry;

import java.util.ArrayList;
import java.util.List;

import io.redspace.ironsspellbooks.api.config.DefaultConfig;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastType;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class SpellRegistry {
    public static final ResourceKey<Registry<AbstractSpell>> SPELL_REGISTRY_KEY =
            ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("irons_spellbooks", "spells"));
    public static final Registry<AbstractSpell> REGISTRY = BuiltInRegistries.registry(SPELL_REGISTRY_KEY);
    private static final AbstractSpell NONE = new AbstractSpell() {
        private final ResourceLocation id = ResourceLocation.fromNamespaceAndPath("irons_spellbooks", "none");

        @Override public ResourceLocation getSpellResource() { return id; }
        @Override public DefaultConfig getDefaultConfig() { return new DefaultConfig(); }
        @Override public CastType getCastType() { return CastType.NONE; }
    };

    private SpellRegistry() {
    }

    public static AbstractSpell none() {
        return NONE;
    }

    /** The spell with that id, or none() when there is no such spell. */
    public static AbstractSpell getSpell(String id) {
        ResourceLocation location = ResourceLocation.tryParse(id);
        return location == null ? NONE : getSpell(location);
    }

    public static AbstractSpell getSpell(ResourceLocation id) {
        AbstractSpell spell = REGISTRY.get(id);
        return spell == null ? NONE : spell;
    }

    /**
     * Returns every registered spell, while Iron's Spells leaves out the ones its config disables.
     */
    public static List<AbstractSpell> getEnabledSpells() {
        List<AbstractSpell> spells = new ArrayList<>();
        REGISTRY.forEach(spells::add);
        return spells;
    }
}
