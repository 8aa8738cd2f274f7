/*
 * Holds the item deferred register for the eldritch_expansion namespace, and register attaches it
 * to the mod event bus. No items are added in this class.
 */
package dev.elviza.eldritchexpansion.forge;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class EldritchExpansionItems {
	private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(Registries.ITEM, "eldritch_expansion");

	private EldritchExpansionItems() {
	}

	public static void register(IEventBus modEventBus) {
		ITEMS.register(modEventBus);
	}
}
