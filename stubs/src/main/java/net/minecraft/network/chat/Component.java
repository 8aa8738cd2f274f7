// Stand-in for Minecraft's chat Component: literal or translatable text with arguments.
package net.minecraft.network.chat;

public interface Component {
    /** The text as a player reads it, translated through the loaded language. */
    String getString();

    MutableComponent copy();

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(key, args, true);
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(text, new Object[0], false);
    }

    static MutableComponent empty() {
        return literal("");
    }
}
