/*
 * Client-side hooks: binds the void cache menu to its screen, opens the research screen when the
 * matching payload arrives, and on every client tick prunes sit-animation trackers and drops a
 * lingering sprint for non-creative flying players moving at the ascension flight speed.
 */
package dev.elviza.eldritchexpansion.client;

import dev.elviza.eldritchexpansion.forge.EldritchExpansionMenus;
import dev.elviza.eldritchexpansion.forge.VoidCacheMenu;
import dev.elviza.eldritchexpansion.network.OpenEldritchResearchScreenPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

public final class EldritchExpansionClient {
    private EldritchExpansionClient() {
    }

    /**
     * Opening a VOID_CACHE menu on the client then builds a VoidCacheScreen for it.
     */
    public static void registerMenuScreens(RegisterMenuScreensEvent event) {
        event.register(
                EldritchExpansionMenus.VOID_CACHE.get(),
                (menu, inventory, title) -> new VoidCacheScreen((VoidCacheMenu) menu, inventory, title)
        );
    }

    /**
     * The screen gets an empty title and the hand carried in the payload; with no local player the
     * payload is ignored.
     */
    public static void handleOpenEldritchResearchScreen(OpenEldritchResearchScreenPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) {
            return;
        }
        minecraft.setScreen(new EldritchResearchScreen(Component.empty(), payload.hand()));
    }

    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // Runs before the player and pause checks so stale trackers are cleared even with no
        // player or while paused.
        HumanoidThrallSitClient.cleanupTrackers();
        LocalPlayer player = minecraft.player;
        if (player == null || minecraft.isPaused()) {
            return;
        }
        // Only players granted flight outside creative and spectator modes go on to the sprint
        // check.
        if (!player.getAbilities().mayfly || player.isCreative() || player.isSpectator()) {
            return;
        }
        // Acts only at the ascension flying speed of 0.025 within a small float tolerance; any
        // other speed skips the sprint reset.
        if (Math.abs(player.getAbilities().getFlyingSpeed() - 0.025F) > 0.0001F) {
            return;
        }
        // Clears sprinting while flying as soon as the sprint key is released, so sprint does not
        // persist once the key is let go.
        if (player.getAbilities().flying && player.isSprinting() && !minecraft.options.keySprint.isDown()) {
            player.setSprinting(false);
        }
    }
}
