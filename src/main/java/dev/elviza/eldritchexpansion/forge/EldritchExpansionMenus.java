/*
 * Registers the mod's menu types under the eldritch_expansion namespace. register must be given
 * the mod event bus before VOID_CACHE can be created during registration.
 */
package dev.elviza.eldritchexpansion.forge;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class EldritchExpansionMenus {
	private static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(Registries.MENU, "eldritch_expansion");
	/**
	 * The factory ignores the extra data buffer sent when the menu opens and builds the menu from
	 * the container id and inventory alone.
	 */
	public static final DeferredHolder<MenuType<?>, MenuType<VoidCacheMenu>> VOID_CACHE = MENUS.register("void_cache", () -> IMenuTypeExtension.create((containerId, inventory, data) -> new VoidCacheMenu(containerId, inventory)));

	private EldritchExpansionMenus() {
	}

	public static void register(IEventBus modEventBus) {
		MENUS.register(modEventBus);
	}
}
