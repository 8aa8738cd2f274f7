// Stand-in for Minecraft's GuiGraphics: records each textured rectangle, text and item it is asked to draw.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
    /** What was drawn, in order: "blit texture x y w h", "text ... x y", "item ... x y". */
    public final List<String> drawn = new ArrayList<>();

    public void blit(ResourceLocation texture, int x, int y, int u, int v, int width, int height) {
        drawn.add("blit " + texture + " " + x + " " + y + " " + width + " " + height);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
        drawn.add("text " + text.getString() + " " + x + " " + y);
        return x + font.width(text.getString());
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawString(font, text, x - font.width(text.getString()) / 2, y, color, true);
    }

    public void renderItem(ItemStack stack, int x, int y) {
        if (!stack.isEmpty()) {
            drawn.add("item " + stack + " " + x + " " + y);
        }
    }
}
