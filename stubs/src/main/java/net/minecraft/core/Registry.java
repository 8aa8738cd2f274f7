// Stand-in for Minecraft's Registry: ids to values, filled in the registry phase.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class Registry<T> implements Iterable<T> {
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new LinkedHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) {
    }

    /**
     * A second value under the same id replaces the first in lookups by id here, unlike
     * Minecraft's registry, which throws on a duplicate key.
     */
    public static <T> T register(Registry<? super T> registry, ResourceLocation id, T value) {
        @SuppressWarnings("unchecked") Registry<T> typed = (Registry<T>) registry;
        typed.byId.put(id, value);
        typed.byValue.put(value, id);
        return value;
    }

    public T get(ResourceLocation id) {
        return byId.get(id);
    }

    public ResourceLocation getKey(T value) {
        return byValue.get(value);
    }

    public boolean containsKey(ResourceLocation id) {
        return byId.containsKey(id);
    }

    public Set<ResourceLocation> keySet() {
        return byId.keySet();
    }

    @Override
    public java.util.Iterator<T> iterator() {
        return byId.values().iterator();
    }
}
