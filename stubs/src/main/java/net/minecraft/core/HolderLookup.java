// Stand-in for Minecraft's HolderLookup: registry entries as holders.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

public interface HolderLookup {
    interface Provider {
        /**
         * This reads the global built-in registries whatever the provider, unlike Minecraft, where
         * each provider answers from its own registries.
         */
        default <T> RegistryLookup<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> registryKey) {
            @SuppressWarnings("unchecked")
            Registry<T> registry = (Registry<T>) net.minecraft.core.registries.BuiltInRegistries.REGISTRY.get(registryKey);
            if (registry == null) {
                throw new IllegalStateException("Missing registry: " + registryKey.location());
            }
            return key -> {
                T value = registry.get(key.location());
                if (value == null) {
                    throw new IllegalStateException("Missing element " + key.location());
                }
                return new Holder.Reference<>(key, value);
            };
        }
    }

    interface RegistryLookup<T> {
        Holder.Reference<T> getOrThrow(ResourceKey<T> key);
    }
}
