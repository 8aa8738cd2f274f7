// Stand-in for Minecraft's client: the local player, its level, the options and the open screen.
package net.minecraft.client;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    public LocalPlayer player;
    public ClientLevel level;
    public final Options options = new Options();
    public Screen screen;
    public final LevelRenderer levelRenderer = new LevelRenderer();

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    /** Opens a screen sized as a 427 by 240 scaled window, or closes the current one with null. */
    public void setScreen(Screen screen) {
        if (this.screen != null) {
            this.screen.removed();
        }
        this.screen = screen;
        if (screen != null) {
            // Real Minecraft passes the window's GUI-scaled width and height, not fixed numbers.
            screen.init(this, 427, 240);
        }
    }

    /** A single-player game pauses while a pause screen is open. */
    public boolean isPaused() {
        return screen != null && screen.isPauseScreen();
    }

    /** One client tick: ClientTickEvent.Pre, the screen's tick, ClientTickEvent.Post. */
    public void tick() {
        if (player != null) {
            player.syncFromServer();
        }
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        if (screen != null) {
            screen.tick();
        }
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }
}
