// Stand-in for Minecraft's MenuScreens: the screen factory each menu type opens with.
package net.minecraft.client.gui.screens;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public final class MenuScreens {
    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();

    private MenuScreens() {
    }

    public static <M extends AbstractContainerMenu, U extends Screen> void register(MenuType<? extends M> type, ScreenConstructor<M, U> factory) {
        SCREENS.put(type, factory);
    }

    /** What the client does when the server opens a menu: the menu type's screen over a new client menu. */
    @SuppressWarnings("unchecked")
    public static <T extends AbstractContainerMenu> T create(MenuType<T> type, Minecraft minecraft, int containerId, Component title) {
        ScreenConstructor<T, ?> factory = (ScreenConstructor<T, ?>) SCREENS.get(type);
        // Real MenuScreens logs a warning for an unregistered type; here null comes back silently.
        if (factory == null) {
            return null;
        }
        T menu = type.create(containerId, minecraft.player.getInventory());
        Screen screen = factory.create(menu, minecraft.player.getInventory(), title);
        minecraft.player.containerMenu = menu;
        minecraft.setScreen(screen);
        return menu;
    }

    /** The screen type is bounded by Screen alone here, which lets a lambda factory infer it. */
    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen> {
        U create(T menu, Inventory inventory, Component title);
    }
}
