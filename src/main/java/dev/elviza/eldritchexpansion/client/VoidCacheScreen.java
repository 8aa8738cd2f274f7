package dev.elviza.eldritchexpansion.client;

import dev.elviza.eldritchexpansion.forge.VoidCacheMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

/**
 * The void cache's screen: its 54 slots over the player's inventory, drawn on the vanilla large
 * chest background, whose layout the menu shares.
 */
public class VoidCacheScreen extends AbstractContainerScreen<VoidCacheMenu> {
    private static final ResourceLocation CONTAINER_BACKGROUND = ResourceLocation.withDefaultNamespace("textures/gui/container/generic_54.png");
    private static final int ROWS = 6;

    public VoidCacheScreen(VoidCacheMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // 114 covers the title band, inventory and hotbar; with 6 rows of 18 the screen is 222
        // high.
        this.imageHeight = 114 + ROWS * 18;
        // The inventory label sits 94 above the bottom edge: 128 here.
        this.inventoryLabelY = this.imageHeight - 94;
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        // Tooltips are drawn last so they cover the slots beneath them.
        this.renderTooltip(guiGraphics, mouseX, mouseY);
    }

    /**
     * The cache rows come from the top of the texture and the inventory part from its bottom, as
     * the vanilla chest screen draws them.
     */
    @Override
    protected void renderBg(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
        int x = (this.width - this.imageWidth) / 2;
        int y = (this.height - this.imageHeight) / 2;
        // The title band and the 6 cache rows: 6 * 18 + 17 = 125 pixels from the top of the
        // texture.
        guiGraphics.blit(CONTAINER_BACKGROUND, x, y, 0, 0, this.imageWidth, ROWS * 18 + 17);
        // The inventory and hotbar part is taken from texture row 126, 96 high, and placed right
        // under the cache rows.
        guiGraphics.blit(CONTAINER_BACKGROUND, x, y + ROWS * 18 + 17, 0, 126, this.imageWidth, 96);
    }
}
