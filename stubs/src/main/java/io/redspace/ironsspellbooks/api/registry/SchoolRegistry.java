// Stand-in for Iron's Spells SchoolRegistry: the school ids.
package io.redspace.ironsspellbooks.api.registry;

import net.minecraft.resources.ResourceLocation;

public final class SchoolRegistry {
    public static final ResourceLocation ELDRITCH_RESOURCE = ResourceLocation.fromNamespaceAndPath("irons_spellbooks", "eldritch");

    private SchoolRegistry() {
    }
}
