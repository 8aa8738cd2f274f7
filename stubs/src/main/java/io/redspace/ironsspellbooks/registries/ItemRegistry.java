// Stand-in for Iron's Spells ItemRegistry: the eldritch page (Iron's eldritch manuscript).
package io.redspace.ironsspellbooks.registries;

import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class ItemRegistry {
    private static final Item MANUSCRIPT = Registry.register(BuiltInRegistries.ITEM,
            ResourceLocation.fromNamespaceAndPath("irons_spellbooks", "eldritch_manuscript"), new Item(new Item.Properties()));
    public static final Supplier<Item> ELDRITCH_PAGE = () -> MANUSCRIPT;

    private ItemRegistry() {
    }
}
