// Stand-in for Minecraft's MutableComponent: text and its arguments; a style is taken and not kept.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

public class MutableComponent implements Component {
    private final String text;
    private final Object[] args;
    private final boolean translatable;

    MutableComponent(String text, Object[] args, boolean translatable) {
        this.text = text;
        this.args = args;
        this.translatable = translatable;
    }

    /**
     * The formats are dropped and this comes back unchanged, whereas Minecraft's withStyle applies
     * them to the component's style.
     */
    public MutableComponent withStyle(ChatFormatting... formats) {
        return this;
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder();
        if (translatable) {
            Object[] shown = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                shown[i] = args[i] instanceof Component c ? c.getString() : String.valueOf(args[i]);
            }
            String format = Language.getInstance().getOrDefault(text);
            try {
                out.append(String.format(format, shown));
            } catch (java.util.IllegalFormatException e) {
                out.append(format);
            }
        } else {
            out.append(text);
        }
        return out.toString();
    }

    @Override
    public MutableComponent copy() {
        return new MutableComponent(text, args, translatable);
    }

    @Override
    public String toString() {
        return getString();
    }
}
