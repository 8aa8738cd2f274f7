// Stand-in for Minecraft's Language: English texts from every assets/<ns>/lang/en_us.json on the class path.
package net.minecraft.locale;

import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonParser;

public class Language {
    private static Language instance;
    private final Map<String, String> texts = new HashMap<>();

    private final java.util.Set<String> namespaces = new java.util.TreeSet<>();

    /** Loaded again whenever the registries name a namespace the texts were not read for. */
    public static Language getInstance() {
        // The class path is read again whenever the registered namespaces change, unlike
        // Minecraft, whose instance is replaced only when the client loads resources for the
        // chosen language.
        java.util.Set<String> known = new java.util.TreeSet<>(java.util.List.of("minecraft"));
        net.minecraft.core.registries.BuiltInRegistries.REGISTRY.forEach((key, registry) -> {
            known.add(key.location().getNamespace());
            registry.keySet().forEach(id -> known.add(id.getNamespace()));
        });
        if (instance == null || !instance.namespaces.equals(known)) {
            instance = new Language();
            instance.namespaces.addAll(known);
            instance.load();
        }
        return instance;
    }

    public String getOrDefault(String key) {
        return texts.getOrDefault(key, key);
    }

    /** The lang file of every namespace the registries know, from directories and jars alike. */
    private void load() {
        try {
            for (String namespace : namespaces) {
                Enumeration<URL> files = Language.class.getClassLoader().getResources("assets/" + namespace + "/lang/en_us.json");
                while (files.hasMoreElements()) {
                    read(files.nextElement());
                }
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException("language files unreadable", e);
        }
    }

    private void read(URL file) throws java.io.IOException {
        try (InputStreamReader reader = new InputStreamReader(file.openStream(), StandardCharsets.UTF_8)) {
            JsonParser.parseReader(reader).getAsJsonObject().entrySet()
                    .forEach(e -> texts.put(e.getKey(), e.getValue().getAsString()));
        }
    }
}
