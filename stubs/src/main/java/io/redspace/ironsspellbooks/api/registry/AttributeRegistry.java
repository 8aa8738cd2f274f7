// Stand-in for Iron's Spells AttributeRegistry.
package io.redspace.ironsspellbooks.api.registry;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.ai.attributes.Attribute;

public final class AttributeRegistry {
    /**
     * Held directly here, while Iron's Spells registers this attribute.
     */
    public static final Holder<Attribute> SPELL_POWER = Holder.direct(new Attribute("attribute.irons_spellbooks.spell_power", 1.0, 0.0, 10.0));

    private AttributeRegistry() {
    }
}
