// Stand-in for Minecraft's Enchantments: the keys of the enchantments the mod uses, registered here.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class Enchantments {
    public static final ResourceKey<Enchantment> FORTUNE = register("fortune");

    private Enchantments() {
    }

    private static ResourceKey<Enchantment> register(String name) {
        ResourceKey<Enchantment> key = ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.withDefaultNamespace(name));
        // The game only makes the key; the enchantment comes from data into each world's registry.
        Registry.register(BuiltInRegistries.registry(Registries.ENCHANTMENT), key.location(), new Enchantment());
        return key;
    }
}
