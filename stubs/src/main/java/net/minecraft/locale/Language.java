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

    public static Language getInstance() {
        if (instance == null) {
            instance = new Language();
            instance.load();
        }
        return instance;
    }

    public String getOrDefault(String key) {
        return texts.getOrDefault(key, key);
    }

    public boolean has(String key) {
        return texts.containsKey(key);
    }

    private void load() {
        try {
            Enumeration<URL> roots = Language.class.getClassLoader().getResources("assets");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if (!"file".equals(root.getProtocol())) {
                    continue;
                }
                java.io.File[] namespaces = new java.io.File(root.toURI()).listFiles();
                for (java.io.File ns : namespaces == null ? new java.io.File[0] : namespaces) {
                    java.io.File lang = new java.io.File(ns, "lang/en_us.json");
                    if (lang.isFile()) {
                        read(lang.toURI().toURL());
                    }
                }
            }
        } catch (Exception e) {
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
