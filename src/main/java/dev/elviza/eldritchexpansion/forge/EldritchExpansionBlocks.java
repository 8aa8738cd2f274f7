/*
 * Attaches the block deferred register for the eldritch_expansion namespace to the mod event bus
 * when register is called.
 */
package dev.elviza.eldritchexpansion.forge;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class EldritchExpansionBlocks {
	private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("eldritch_expansion");

	private EldritchExpansionBlocks() {
	}

	public static void register(IEventBus modEventBus) {
		BLOCKS.register(modEventBus);
	}
}
